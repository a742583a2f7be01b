/*
 * Wraps another RecyclerView adapter and places header views before its rows and footer views
 * after them. Every position is its own view type, so onCreateViewHolder gets the position back as
 * viewType and uses it to pick a header view, a holder from the wrapped adapter or a footer view.
 * onBindViewHolder shifts positions by the header count before delegating, and header and footer
 * holders are never bound. addHeader and removeHeader skip duplicates and absent views, and they
 * refresh the whole list.
 */
package app.folder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 头部和底部适配器包装类
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter {
    /** 被包装的适配器 */
    public RecyclerView.Adapter wrappedAdapter;
    /** 头部视图集合 */
    public ArrayList headers;
    /** 底部视图集合 */
    public ArrayList footers;

    /**
     * 构造函数
     *
     * @param paramAdapter     被包装的适配器
     */
    public HeaderFooterAdapter(RecyclerView.Adapter paramAdapter) {
        this.wrappedAdapter = paramAdapter;
        this.headers = new ArrayList();
        this.footers = new ArrayList();
    }

    /**
     * RecyclerView.ViewHolder is abstract, so header and footer views are wrapped in an empty
     * anonymous subclass.
     */
    public final RecyclerView.ViewHolder createStaticViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    /**
     * 添加头部视图
     *
     * @param paramView 头部视图
     */
    public void addHeader(View paramView) {
        if (!this.headers.contains(paramView)) {
            this.headers.add(paramView);
            notifyDataSetChanged();
        }
    }

    @Override
    /**
     * 获取数据项数量
     */
    public int getItemCount() {
        return this.wrappedAdapter.getItemCount() + this.headers.size() + this.footers.size();
    }

    /**
     * 获取底部视图数量
     *
     * @return 底部视图数量
     */
    public int getFooterCount() {
        return this.footers.size();
    }

    /**
     * 获取头部视图数量
     *
     * @return 头部视图数量
     */
    public int getHeaderCount() {
        return this.headers.size();
    }

    @Override
    /**
     * 获取指定位置的视图类型
     */
    public int getItemViewType(int paramInt) {
        // Returning the position makes every row a distinct type, so holders are not shared
        // between positions; e.g. with 2 headers and 5 items, type 4 maps to wrapped item 2.
        return paramInt;
    }

    /**
     * 移除头部视图
     *
     * @param paramView 要移除的头部视图
     */
    public void removeHeader(View paramView) {
        if (this.headers.contains(paramView)) {
            this.headers.remove(paramView);
            notifyDataSetChanged();
        }
    }

    @Override
    /**
     * 绑定数据到ViewHolder
     */
    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        int i = getHeaderCount();
        if (paramInt < i) {
            return;
        }
        int j = paramInt - i;
        // Positions past the wrapped rows are footers and are left unbound.
        if (this.wrappedAdapter != null && j < this.wrappedAdapter.getItemCount()) {
            this.wrappedAdapter.onBindViewHolder(paramViewHolder, j);
        }
    }

    @Override
    /**
     * 创建ViewHolder
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int i = getHeaderCount();
        if (viewType < i) {
            return createStaticViewHolder((View) this.headers.get(viewType));
        }
        int j = viewType - i;
        int k = 0;
        if (this.wrappedAdapter != null) {
            k = this.wrappedAdapter.getItemCount();
            if (j < k) {
                return this.wrappedAdapter.onCreateViewHolder(parent, this.wrappedAdapter.getItemViewType(j));
            }
        }
        // The remaining types are footers: with 2 headers and 5 items, type 8 gives j = 6 and
        // footer index 6 - 5 = 1.
        return createStaticViewHolder((View) this.footers.get(j - k));
    }
}

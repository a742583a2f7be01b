/*
 * Binds a list of PageResult entries into RecyclerView rows, each showing the entry's getUrl()
 * text, a count from getPageSize() and up to three cover images taken from getItems(). bindFolder
 * drops empty paths and hides every cover card. It then picks a layout by how many paths remain:
 * three cards for three or more, two cards for two, the single card for one, and the placeholder
 * card for none. loadCover and loadNextCover share per-holder state (coverPaths, loadedIndexes),
 * so a failed image hands its view to the next untried path. updatePlaceholder shows the
 * placeholder once every card has been hidden, and clicks go to an optional OnFolderClickListener.
 */
package app.folder;

import app.image.ImageDisplayOptions;
import app.history.PageResult;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.wbtrans.usapp.omni.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 文件夹列表适配器
 */
public class FolderAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose elements are cast to PageResult in bindFolder; the caller's list is kept by
     * reference, so its later changes show up on the next count or bind.
     */
    public final ArrayList folders;
    public final Context context;
    /** 图片加载器 */
    public final com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /** 点击事件监听器 */
    public OnFolderClickListener listener;

    /**
     * 构造函数
     *
     * @param paramContext         上下文
     * @param paramArrayList       文件夹数据列表
     * @param paramImageLoader     图片加载器
     */
    public FolderAdapter(Context paramContext, ArrayList<PageResult> paramArrayList, com.nostra13.universalimageloader.core.ImageLoader paramImageLoader) {
        this.context = paramContext;
        this.folders = paramArrayList;
        this.imageLoader = paramImageLoader;
    }

    @Override
    /**
     * 获取数据项数量
     */
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return this.folders != null ? this.folders.size() : 0;
    }

    /**
     * 绑定文件夹数据到ViewHolder
     *
     * @param paramFolderViewHolder 文件夹视图持有者
     * @param paramInt              位置索引
     */
    public void bindFolder(FolderViewHolder paramFolderViewHolder, int paramInt) {
        PageResult folder = (PageResult) this.folders.get(paramInt);

        // setSelected(true) puts the title in the selected state, which a marquee-ellipsized
        // TextView needs before it scrolls.
        paramFolderViewHolder.folderName.setText(folder.getUrl());
        paramFolderViewHolder.folderName.setSelected(true);
        // The count is the page size followed by the suffix 部, e.g. 12 becomes "12部".
        paramFolderViewHolder.folderCount.setText(folder.getPageSize() + "部");

        final ArrayList coverPaths = folder.getItems();
        // Null and empty strings are dropped, so the indexes used by loadCover refer to this
        // filtered list and not to getItems(); e.g. [a, "", b] becomes [a, b] and gets the
        // two-card layout.
        ArrayList validPaths = new ArrayList();
        if (coverPaths != null) {
            for (String path : (ArrayList<String>) coverPaths) {
                if (!TextUtils.isEmpty(path)) {
                    validPaths.add(path);
                }
            }
        }

        CardView cover1 = paramFolderViewHolder.cover1Card;
        CardView cover2 = paramFolderViewHolder.cover2Card;
        CardView cover3 = paramFolderViewHolder.cover3Card;
        CardView single = paramFolderViewHolder.singleCoverCard;
        CardView placeholder = paramFolderViewHolder.placeholderCard;

        // Holders are recycled, so every card is hidden first; otherwise cards left visible by a
        // folder previously bound to this holder would remain.
        cover1.setVisibility(View.GONE);
        cover2.setVisibility(View.GONE);
        cover3.setVisibility(View.GONE);
        single.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);

        // A fresh list and set replace the holder's state; the cancel callback in loadCover
        // compares coverPaths by identity to tell whether the holder has since been rebound.
        paramFolderViewHolder.coverPaths = validPaths;
        paramFolderViewHolder.loadedIndexes = new HashSet();
        paramFolderViewHolder.folder = folder;

        // With more than three valid paths, only indexes 0 to 2 are loaded at first and the rest
        // are spares that loadNextCover uses when one of them fails; with three or fewer, a
        // failure has no spare and that card ends up hidden.
        int validSize = validPaths.size();
        if (validSize >= 3) {
            cover1.setVisibility(View.VISIBLE);
            cover2.setVisibility(View.VISIBLE);
            cover3.setVisibility(View.VISIBLE);
            loadCover(0, paramFolderViewHolder.cover1, cover1, paramFolderViewHolder);
            loadCover(1, paramFolderViewHolder.cover2, cover2, paramFolderViewHolder);
            loadCover(2, paramFolderViewHolder.cover3, cover3, paramFolderViewHolder);
        } else if (validSize == 2) {
            cover1.setVisibility(View.VISIBLE);
            cover2.setVisibility(View.VISIBLE);
            loadCover(0, paramFolderViewHolder.cover1, cover1, paramFolderViewHolder);
            loadCover(1, paramFolderViewHolder.cover2, cover2, paramFolderViewHolder);
        } else if (validSize == 1) {
            single.setVisibility(View.VISIBLE);
            loadCover(0, paramFolderViewHolder.singleCover, single, paramFolderViewHolder);
        } else {
            // With no valid paths, only the placeholder shows, labelled with the same getUrl()
            // text as the title.
            placeholder.setVisibility(View.VISIBLE);
            paramFolderViewHolder.placeholderName.setText(folder.getUrl());
        }

        // Listeners are replaced on each bind and capture this bind's folder, so a recycled row
        // reports the folder it currently shows.
        paramFolderViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                FolderAdapter.this.onItemClick(folder, paramAnonymousView);
            }
        });
        paramFolderViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View paramAnonymousView) {
                return FolderAdapter.this.onItemLongClick(folder, paramAnonymousView);
            }
        });
    }

    /**
     * 加载封面图片
     *
     * @param imageIndex        图片索引
     * @param imageView         图片视图
     * @param cardView          卡片视图
     * @param folderViewHolder  文件夹视图持有者
     */
    public final void loadCover(final int imageIndex, final ImageView imageView, final CardView cardView, FolderViewHolder folderViewHolder) {
        // The index is marked as used before the bounds check, so loadNextCover never picks it
        // again, even if it is out of range.
        folderViewHolder.loadedIndexes.add(imageIndex);
        // An index past the list hides this card and may reveal the placeholder; bindFolder and
        // loadNextCover only pass indexes below the list size.
        if (imageIndex >= folderViewHolder.coverPaths.size()) {
            cardView.setVisibility(View.GONE);
            updatePlaceholder(folderViewHolder);
            return;
        }

        String imageUrl = (String) folderViewHolder.coverPaths.get(imageIndex);
        // Holds the list bound at request time, so a late cancel can be matched against the
        // holder's current list.
        final ArrayList boundPaths = folderViewHolder.coverPaths;
        // Cancel, failure and an empty bitmap all fall back to the next unused path for this same
        // view and card. A good bitmap needs no extra work here. A cancel that arrives after the
        // holder was bound to another folder is ignored.
        imageLoader.displayImage(imageUrl, imageView,
                ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String paramAnonymousString, View paramAnonymousView) {
                        if (folderViewHolder.coverPaths == boundPaths) {
                            FolderAdapter.this.loadNextCover(imageView, cardView, folderViewHolder);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String paramAnonymousString, View paramAnonymousView, Bitmap paramAnonymousBitmap) {
                        // A bitmap with zero width or height is handled like a failure. For
                        // example, with paths [a, b, c, d], if a fails on cover1, loadNextCover
                        // finds index 3 (0 to 2 are already used) and loads d into cover1.
                        if (paramAnonymousBitmap == null || paramAnonymousBitmap.getWidth() <= 0 || paramAnonymousBitmap.getHeight() <= 0) {
                            FolderAdapter.this.loadNextCover(imageView, cardView, folderViewHolder);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String paramAnonymousString, View paramAnonymousView, FailReason paramAnonymousFailReason) {
                        FolderAdapter.this.loadNextCover(imageView, cardView, folderViewHolder);
                    }

                    @Override
                    public void onLoadingStarted(String paramAnonymousString, View paramAnonymousView) {}
                });
    }

    /**
     * 加载下一个封面图片
     *
     * @param imageView    图片视图
     * @param cardView     卡片视图
     * @param holder       文件夹视图持有者
     */
    public final void loadNextCover(ImageView imageView, CardView cardView, FolderViewHolder holder) {
        // 找到下一个未加载的图片索引
        int index = -1;
        // Linear scan for the lowest index not yet in loadedIndexes; loadCover adds each index to
        // the set before loading, so each path is tried at most once per bind and the fallback
        // chain always ends.
        for (int i = 0; i < holder.coverPaths.size(); i++) {
            if (!holder.loadedIndexes.contains(i)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            loadCover(index, imageView, cardView, holder);
        } else {
            // 没有更多封面了
            cardView.setVisibility(View.GONE);
            // updatePlaceholder shows the placeholder only if no other card is still visible. For
            // example, if both covers of a two-path folder fail, the first hidden card leaves the
            // second visible, and only hiding the second reveals the placeholder.
            updatePlaceholder(holder);
        }
    }

    @Override
    /**
     * 创建ViewHolder
     */
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the parent only supplies layout params and RecyclerView
        // attaches the item itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_enshrine_folder, parent, false);
        return new FolderViewHolder(itemView);
    }

    /**
     * 设置文件夹点击事件监听器
     *
     * @param paramOnFolderClickListener 文件夹点击事件监听器
     */
    public void setOnFolderClickListener(OnFolderClickListener paramOnFolderClickListener) {
        // Only one listener is held; a new call replaces the previous one, and null stops click
        // forwarding.
        this.listener = paramOnFolderClickListener;
    }

    /**
     * 更新占位视图
     *
     * @param holder holder视图持有者
     */
    public final void updatePlaceholder(FolderViewHolder holder) {
        // All five cards must be GONE, including the placeholder itself, so a call after the
        // placeholder is already shown changes nothing.
        if (holder.cover1Card.getVisibility() == View.GONE
                && holder.cover2Card.getVisibility() == View.GONE
                && holder.cover3Card.getVisibility() == View.GONE
                && holder.singleCoverCard.getVisibility() == View.GONE
                && holder.placeholderCard.getVisibility() == View.GONE) {
            holder.placeholderCard.setVisibility(View.VISIBLE);
            // bindFolder sets folder before any load starts, so this check only matters for a
            // holder that was never bound.
            if (holder.folder != null) {
                holder.placeholderName.setText(holder.folder.getUrl());
            }
        }
    }

    public final void onItemClick(PageResult paramFolder, View paramView) {
        if (this.listener != null) {
            this.listener.onFolderClick(paramFolder);
        }
    }

    /**
     * Always returns true, which marks the long press as consumed even with no listener, so no
     * ordinary click follows it.
     */
    public final boolean onItemLongClick(PageResult paramFolder, View paramView) {
        if (this.listener != null) {
            this.listener.onFolderLongClick(paramFolder, paramView);
        }
        return true;
    }

    @Override
    /**
     * 绑定数据到ViewHolder
     */
    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        // When this adapter is wrapped by HeaderFooterAdapter, paramInt arrives already shifted
        // past the headers.
        bindFolder((FolderViewHolder) paramViewHolder, paramInt);
    }

    /**
     * 文件夹ViewHolder内部类
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        /** 文件夹对象 */
        public PageResult folder;
        /** 封面路径列表 */
        public ArrayList coverPaths;
        /** 已加载的索引集合 */
        public Set loadedIndexes;
        /** 占位视图布局 */
        public LinearLayout placeholder;
        /** 第一张封面图片视图 */
        public ImageView cover1;
        /** 第一张封面卡片 */
        public CardView cover1Card;
        /** 第二张封面图片视图 */
        public ImageView cover2;
        /** 第二张封面卡片 */
        public CardView cover2Card;
        /** 第三张封面图片视图 */
        public ImageView cover3;
        /** 第三张封面卡片 */
        public CardView cover3Card;
        /** 单张封面图片视图 */
        public ImageView singleCover;
        /** 单张封面卡片 */
        public CardView singleCoverCard;
        /** 占位视图卡片 */
        public CardView placeholderCard;
        /** 文件夹名称文本视图 */
        public TextView folderName;
        /** 作品数量文本视图 */
        public TextView folderCount;
        /** 占位名称文本视图 */
        public TextView placeholderName;

        /**
         * 构造函数
         *
         * @param paramView 列表项视图
         */
        public FolderViewHolder(View paramView) {
            // Each child is looked up once per created holder and reused on every bind;
            // findViewById returns null for an id missing from item_enshrine_folder.
            super(paramView);
            // 第一张封面卡片
            this.cover1Card = paramView.findViewById(R.id.folder_cover_card1);
            // 第二张封面卡片
            this.cover2Card = paramView.findViewById(R.id.folder_cover_card2);
            // 第三张封面卡片
            this.cover3Card = paramView.findViewById(R.id.folder_cover_card3);
            // 单张封面卡片
            this.singleCoverCard = paramView.findViewById(R.id.folder_cover_single_card);
            // 占位视图卡片
            this.placeholderCard = paramView.findViewById(R.id.folder_placeholder_card);
            // 第一张封面图片视图
            this.cover1 = paramView.findViewById(R.id.folder_cover1);
            // 第二张封面图片视图
            this.cover2 = paramView.findViewById(R.id.folder_cover2);
            // 第三张封面图片视图
            this.cover3 = paramView.findViewById(R.id.folder_cover3);
            // 单张封面图片视图
            this.singleCover = paramView.findViewById(R.id.folder_cover_single);
            // 占位视图布局
            this.placeholder = paramView.findViewById(R.id.folder_placeholder);
            // 占位名称文本视图
            this.placeholderName = paramView.findViewById(R.id.folder_placeholder_name);
            // 文件夹名称文本视图
            this.folderName = paramView.findViewById(R.id.folder_name);
            // 作品数量文本视图
            this.folderCount = paramView.findViewById(R.id.folder_count);
        }
    }

    /**
     * 文件夹点击事件监听器接口
     */
    public interface OnFolderClickListener {
        /**
         * 文件夹点击事件回调
         *
         * @param folder 文件夹对象
         */
        public void onFolderClick(PageResult folder);

        /**
         * 文件夹长按事件回调
         *
         * @param folder 文件夹对象
         * @param view 视图对象
         */
        public void onFolderLongClick(PageResult folder, View view);
    }
}

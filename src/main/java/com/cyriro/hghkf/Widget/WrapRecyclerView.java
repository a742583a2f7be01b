/*
 * RecyclerView that wraps whatever adapter setAdapter receives in a HeaderFooterAdapter, so header
 * and footer views sit around the wrapped items. Positions run headers first, then wrapped items,
 * then footers: with 2 headers and 5 items, positions 0 and 1 are headers and 7 onward are
 * footers.
 */
package com.cyriro.hghkf.Widget;

import app.folder.HeaderFooterAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class WrapRecyclerView extends RecyclerView {
    public HeaderFooterAdapter headerFooterAdapter;

    public WrapRecyclerView(Context context) {
        super(context);
    }

    public WrapRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Takes a header away again (addHeaderView adds one). Before setAdapter both do nothing,
     * because no wrapper exists yet.
     */
    public void removeHeaderView(View view) {
        if (headerFooterAdapter != null) {
            headerFooterAdapter.removeHeader(view);
        }
    }

    /**
     * These helpers use the wrapper without a null check, so they require setAdapter to have been
     * called first.
     */
    public int getFooterCount() {
        return headerFooterAdapter.getFooterCount();
    }

    public int getHeaderCount() {
        return headerFooterAdapter.getHeaderCount();
    }

    /**
     * Notifies the wrapper and the wrapped adapter, so both layers rebuild their item views.
     */
    public void refreshData() {
        headerFooterAdapter.notifyDataSetChanged();
        headerFooterAdapter.wrappedAdapter.notifyDataSetChanged();
    }

    //是否底部
    public boolean isFooterPosition(int position) {
        // A position is a footer once it passes every header plus every wrapped item.
        return position >= headerFooterAdapter.getHeaderCount() + headerFooterAdapter.wrappedAdapter.getItemCount();
    }

    //是否头部
    public boolean isHeaderPosition(int position) {
        return position < headerFooterAdapter.getHeaderCount();
    }

    public void addHeaderView(View view) {
        if (headerFooterAdapter != null)  headerFooterAdapter.addHeader(view);
    }


    @Override
    public void setAdapter(Adapter adapter) {
        // Each call builds a fresh wrapper; headers added to the previous wrapper are not passed
        // to the new one here.
        headerFooterAdapter = new HeaderFooterAdapter(adapter);
        super.setAdapter(headerFooterAdapter);
    }
}

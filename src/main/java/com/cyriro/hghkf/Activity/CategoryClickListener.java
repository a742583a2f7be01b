/*
 * Holds the views, spider, keys, label and episode array for one category row, and on each click
 * hands them to SubscribeActivity.onCategoryClick; the clicked View argument itself is not passed
 * on. The references are final, but the objects they point to, such as the JSONArray or the views,
 * can still change between clicks.
 */
package com.cyriro.hghkf.Activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ralmelia.crawler.Spider;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;

/**
 * Captures all the values at construction and forwards every click to
 * SubscribeActivity.onCategoryClick.
 */
public final class CategoryClickListener implements View.OnClickListener {
    public final SubscribeActivity activity;
    public final TextView countView;
    public final int index;
    public final TextView infoView;
    public final BottomSheetDialog sheetDialog;
    public final Spider spider;
    public final String siteKey;
    public final LinearLayout buttonHolder;
    public final String label;
    public final JSONArray episodes;
    public final String sourceKey;
    public final TextView badgeView;

    /**
     * Arguments are stored in the order onCategoryClick receives them; the layout argument becomes
     * buttonHolder, and activity is only the call target.
     */
    public CategoryClickListener(SubscribeActivity activity, TextView countView, int index, TextView infoView, Spider spider, String siteKey, LinearLayout layout, BottomSheetDialog sheetDialog, String label, JSONArray episodes, String sourceKey, TextView badgeView) {
        this.activity = activity;
        this.countView = countView;
        this.index = index;
        this.infoView = infoView;
        this.spider = spider;
        this.siteKey = siteKey;
        this.buttonHolder = layout;
        this.sheetDialog = sheetDialog;
        this.label = label;
        this.episodes = episodes;
        this.sourceKey = sourceKey;
        this.badgeView = badgeView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The same captured values are passed on every click.
        this.activity.onCategoryClick(countView, index, infoView, spider, this.siteKey, this.buttonHolder, sheetDialog, label, episodes, sourceKey, badgeView);
    }
}

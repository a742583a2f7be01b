package com.cyriro.hghkf.Activity;
import app.history.EnshrineDao;
import app.history.FolderInfo;
import app.history.HistoryDao;
import app.history.HistoryItem;

import app.ads.DensityUtil;

import model.LoadListener;
import model.SourceListener;
import com.cyriro.hghkf.Activity.SourceConfig;
import ZalteVik.FilterGroup;
import ZalteVik.SearchManager;

import app.activity.dialog.AlertDialogWrapper;
import source.SourceEntry;
import app.download.item.SourceLoader;
import DorveLix.ThemeColors;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.activity.AppPlayerActivity;

import app.service.AppDownloadService;

public class PresentationActivity extends BaseActivity implements LoadListener, View.OnClickListener, View.OnLongClickListener, SourceListener {

    public static volatile SearchManager previousConfig;
    public static volatile SourceEntry cachedSource;
    public static volatile FilterGroup currentSourceInfo;
    public static volatile Map jarHeaders;
    public static volatile LinkedHashMap optionsCopy;
    public String sourceName2;
    public Intent launchIntent;
    public int themeIndex;
    public boolean collected;
    public boolean canGoBack;
    public LinearLayout adContainer;
    public SourceLoader playerEventSource;
    public String subjectId;
    public String imageUrl;
    public String year;
    public String tag;
    public String keyword;
    public TextView titleView;
    public String enterTime = String.valueOf(System.currentTimeMillis());
    public String currentUrl;
    public String sourceName;
    public boolean actionBarWhite = true;
    public FilterGroup headerSource;
    public SourceEntry currentSource;
    public SourceConfig currentSource2;
    public SearchManager currentConfig;
    public GridLayout episodeGrid;
    public TextView bracketView;
    public View contentView;
    public TextView statusView;
    public EnshrineDao collectionManager;
    public LinearLayout commentContainer;
    public HistoryDao dataHelper;
    public Boolean analysisApiLoaded = null;

    public boolean autoPlay;
    public ArrayList commentViews = new ArrayList();
    public boolean busy;

    public void closeInnerPanel() {
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        AlertDialogWrapper alertDialog = builder.create();
        alertDialog.setTitle("退出提醒");
        // The count shown is one more than getPendingCount, e.g. 2 pending reads as 3 unfinished
        // tasks.
        alertDialog.setMessage("还有" + (playerEventSource.getPendingCount() + 1) + "个任务未完成，退出将停止嗅探！");
        PresentationActivity activity = this;
        alertDialog.setButton(-1, "退出", (dialogInterface, which) -> activity.releaseAndFinish(dialogInterface, which));
        alertDialog.setButton(-2, "取消", (dialogInterface, which) -> ignoreDialogCancel(dialogInterface, which));
        alertDialog.show();
        // Buttons are styled after show(); positive uses theme entry 1, negative entry 2.
        alertDialog.getButton(-1).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        alertDialog.getButton(-2).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
    }

    /**
     * Only the first comment is shown, clamped to one line; an empty list leaves the container
     * empty.
     */
    public final void refreshCommentView() {
        commentContainer.removeAllViews();
        if (commentViews.isEmpty()) {
            return;
        }
        View comment = (View) commentViews.get(0);
        TextView label = comment.findViewById(R.id.item_comment_label);
        label.setLines(1);
        commentContainer.addView(comment);
    }

    /**
     * Does nothing until the reward view exists; disabling clicks keeps a second tap from
     * re-triggering while loading.
     */
    public final void showRewardLoading() {
        if (contentView == null) {
            return;
        }
        autoPlay = true;
        contentView.setClickable(false);
        View playIcon = contentView.findViewById(R.id.reward_play);
        playIcon.setVisibility(View.GONE);
        View buttonText = contentView.findViewById(R.id.reward_btn_text);
        buttonText.setVisibility(View.GONE);
        View loading = contentView.findViewById(R.id.reward_loading);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the current theme to the reward button; no-op when the view is absent.
     */
    public final void styleRewardButton() {
        if (contentView == null) {
            return;
        }
        int accent = (Integer) ThemeColors.getTheme(themeIndex)[1];
        int accentEnd = (Integer) ThemeColors.getTheme(themeIndex)[2];
        // Dark content on light accents, white content otherwise
        boolean lightAccent = isLightColor(accent);
        int contentColor = lightAccent ? 0xff333333 : 0xffffffff;

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Half a dp, never below 1px: density 3 gives 1.5 rounded to 2, density 0.75 gives 0.375,
        // raised to 1.
        int strokeWidth = Math.max(1, Math.round(metrics.density * 0.5F));

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(applyAlpha(accent, 18));
        normal.setCornerRadius(DensityUtil.dpToPx(this, 14));
        normal.setStroke(strokeWidth, applyAlpha(accent, 51));

        // A ripple mask only contributes its shape, so the opaque white fill just confines the
        // ripple to the 14dp rounded corners.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(DensityUtil.dpToPx(this, 14));

        RippleDrawable background = new RippleDrawable(ColorStateList.valueOf(applyAlpha(accent, 58)), normal, mask);
        contentView.setBackground(background);

        GradientDrawable iconDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{accentEnd, accent});
        iconDrawable.setShape(GradientDrawable.OVAL);
        View icon = contentView.findViewById(R.id.reward_icon);
        icon.setBackground(iconDrawable);

        TextView adText = contentView.findViewById(R.id.reward_ad_text);
        adText.setTextColor(contentColor);

        GradientDrawable slashDrawable = new GradientDrawable();
        slashDrawable.setColor(contentColor);
        slashDrawable.setCornerRadius(DensityUtil.dpToPx(this, 2));
        View slash = contentView.findViewById(R.id.reward_slash);
        slash.setBackground(slashDrawable);

        GradientDrawable actionDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{accentEnd, accent});
        actionDrawable.setCornerRadius(DensityUtil.dpToPx(this, 20));
        View button = contentView.findViewById(R.id.reward_btn);
        button.setBackground(actionDrawable);

        TextView buttonText = contentView.findViewById(R.id.reward_btn_text);
        buttonText.setTextColor(contentColor);

        ImageView playIcon = contentView.findViewById(R.id.reward_play);
        playIcon.setColorFilter(contentColor);

        ProgressBar progress = contentView.findViewById(R.id.reward_loading);
        progress.setIndeterminateTintList(ColorStateList.valueOf(contentColor));
    }

    public void onPlayRequested() {
        canGoBack = true;
        // headerSource and its group tag must be non-null here; the "unknown" tag takes the
        // loadSources path instead of starting the service.
        if (headerSource.getGroupTag().equals("unknown")) {
            loadSources();
        } else {
            startSnifferService();
        }
        // Clears the selection mark on every episode cell, skipping null children and cells
        // without an indicator.
        for (int index = 0; index < episodeGrid.getChildCount(); index = index + 1) {
            View child = episodeGrid.getChildAt(index);
            if (child != null) {
                View selectIndicator = child.findViewById(R.id.item_label_select);
                if (selectIndicator != null) {
                    selectIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    public void startSnifferService() {
        launchIntent = new Intent(this, AppDownloadService.class);
        launchIntent.putExtra("startId", 1192227);
        // From API 26 a service started while the app may be in the background must go through
        // startForegroundService, and that service must then call startForeground promptly or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(launchIntent);
        } else {
            startService(launchIntent);
        }
    }

    /**
     * Delete-then-insert keeps one favorite per keyword and makes it the newest; the id is read
     * after the delete, so with ids 1..5 and the keyword at 5, the new entry reuses id 5.
     */
    public void saveRecordToPrimaryStore(String playUrl) {
        Integer existingId = collectionManager.findIdByName(keyword);
        if (existingId != null) {
            collectionManager.deleteByIds(new Integer[]{existingId});
        }
        FolderInfo favorite = new FolderInfo();
        favorite.setCount(collectionManager.getMaxId() + 1);
        favorite.setName(keyword);
        favorite.setContent(subjectId);
        favorite.setAlias(year);
        favorite.setTag(tag);
        favorite.setInfo(imageUrl);
        favorite.setTitle(sourceName2);
        favorite.setSubtitle(sourceName);
        if (playUrl != null) {
            favorite.setSummary(playUrl);
        } else {
            favorite.setSummary("");
        }
        favorite.setLabel("");
        collectionManager.insert(favorite);
    }

    public void startPlayActivity(String item, String playUrl, String episodePlayUrl, Object config) {
        // Any Throwable in this block is caught and dropped, so a failure anywhere before
        // startActivity means no player is launched and nothing is surfaced.
        try {
            new StringBuilder().append("startPlayActivity BEGIN: playUrl=").append(playUrl).append(", episodePlayUrl=").append(episodePlayUrl);
            sourceName = item;
            currentUrl = sourceName2;
            // History is always written and the favorite only when collected; both store an empty
            // play URL here.
            saveRecordToHistoryStore(null);
            if (collected) {
                saveRecordToPrimaryStore(null);
            }
            Map headers = extractHeaders(config);
            // Handoff values for the player screen, written before startActivity and held in
            // statics shared by every instance, so the most recent launch overwrites earlier ones.
            jarHeaders = headers;
            if (headerSource != null && headerSource.getOptions() != null) {
                // The options map is copied, so later changes to the group's options do not alter
                // the snapshot; when options are null the previous snapshot is kept.
                LinkedHashMap snapshot = new LinkedHashMap(headerSource.getOptions());
                optionsCopy = snapshot;
            }
            SearchManager config2 = currentConfig;
            previousConfig = config2;
            SourceEntry source = currentSource;
            cachedSource = source;
            FilterGroup group = headerSource;
            currentSourceInfo = group;
            Intent intent = new Intent(this, AppPlayerActivity.class);
            intent.putExtra("name", keyword);
            intent.putExtra("item", item);
            intent.putExtra("url", playUrl);
            intent.putExtra("episodePlayUrl", episodePlayUrl);
            intent.putExtra("source", sourceName2);
            intent.putExtra("actionbarIsWhite", actionBarWhite);
            intent.putExtra("from", enterTime);
            // Sniffing extras are only added when currentSource2 is set; the player gets none of
            // them otherwise.
            if (currentSource2 != null) {
                String targetRegex = currentSource2.getTargetRegex();
                intent.putExtra("sniffTargetRegex", targetRegex);
                String targetExtensions = currentSource2.getTargetExtensions();
                intent.putExtra("sniffTargetExtensions", targetExtensions);
                String excludeRegex = currentSource2.getExcludeRegex();
                intent.putExtra("sniffExcludeRegex", excludeRegex);
                String javaScript = currentSource2.getJavaScript();
                intent.putExtra("sniffJavaScript", javaScript);
                String sniffPlayUrl = currentSource2.getSniffPlayUrl();
                intent.putExtra("sniffPlayUrl", sniffPlayUrl);
                String playerBoot = currentSource2.getPlayerBoot();
                intent.putExtra("playerBoot", playerBoot);
                String playerBoot2 = currentSource2.getPlayerBoot();
                intent.putExtra("playerBoot", playerBoot2);
                int playPosition = currentSource2.getPlayPosition();
                intent.putExtra("playPosition", playPosition);
                int wait = readIntConfig("sniffWait");
                intent.putExtra("snifferWaitTime", wait);
            }
            String playType = resolveSource(playUrl, config);
            intent.putExtra("playType", playType);
            // Reads the static just assigned above, so this reflects the headers extracted from
            // the current config.
            boolean hasHeader = jarHeaders != null && !jarHeaders.isEmpty();
            intent.putExtra("hasJarHeader", hasHeader);
            new StringBuilder().append("startActivity: playUrl=").append(playUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.entry, R.anim.exit);
        } catch (Throwable error) {
            new StringBuilder().append("startPlayActivity crashed: ").append(error.getClass().getName()).append(": ").append(error.getMessage());
        }
    }

    public void refreshTaskBadge() {
        int pending = playerEventSource.getPendingCount();
        // With no pending tasks the service is started and the badge is left as it was rather than
        // hidden.
        if (pending == 0) {
            startSnifferService();
        } else {
            if (titleView.getVisibility() == View.GONE) {
                titleView.setVisibility(View.VISIBLE);
            }
            titleView.setText(String.valueOf(pending));
        }
    }

    /**
     * Same delete-then-insert rule as the favorite store: one history row per keyword, id taken as
     * max + 1 after the delete.
     */
    public void saveRecordToHistoryStore(String playUrl) {
        Integer existingId = dataHelper.findIdByName(keyword);
        if (existingId != null) {
            dataHelper.deleteByIds(new Integer[]{existingId});
        }
        HistoryItem historyRecord = new HistoryItem();
        historyRecord.setId(dataHelper.getMaxId() + 1);
        historyRecord.setName(keyword);
        historyRecord.setHref(subjectId);
        historyRecord.setYear(year);
        historyRecord.setType(tag);
        historyRecord.setSrc(imageUrl);
        historyRecord.setSource(sourceName2);
        historyRecord.setItem(sourceName);
        if (playUrl != null) {
            historyRecord.setPlayUrl(playUrl);
        } else {
            historyRecord.setPlayUrl("");
        }
        historyRecord.setHeader("");
        dataHelper.insert(historyRecord);
    }

}

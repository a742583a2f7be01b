package com.cyriro.hghkf.Activity;

import app.history.FolderDao;
import app.history.EnshrineFolderDao;
import app.history.EnshrineDao;

import app.download.item.SourceLoader;

import app.search.EpisodeCallback;
import app.search.EpisodeParseCallback;
import ZalteVik.FilterGroup;
import ZalteVik.SearchManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import app.activity.AppPresentationActivity;
import app.activity.AppSearchActivity;
import app.event.EventHub;
import app.player.model.VideoDetail;
import app.source.VideoSource;
import app.startup.AppInitializer;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PresentationActivity extends BaseActivity implements EpisodeCallback, View.OnClickListener,
        View.OnLongClickListener, EpisodeParseCallback {

    public final List<Handler> encodedUrls = new ArrayList<>();
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public ArrayList historyList;
    public BottomSheetDialog bottomSheet;
    public LinearLayout episodeLayout;
    public LinearLayout labelLayout;
    public LinearLayout tabContainer;
    public GridLayout episodeGrid;
    public TextView titleText;
    public TextView titleView;
    public FilterGroup headerSource;
    public VideoSource currentSource;
    public VideoDetail detailInfo;
    public boolean needEpisodeSelect;
    public boolean canGoBack;
    public boolean isChecked;
    public boolean autoPlay;
    public boolean collected;
    public String subjectId;
    public String keyword;
    public String rewardUrl;
    public SearchManager bootstrap;
    public NormalScrollView scrollView;
    public ImageView enshrineIcon;
    public View selectedView;
    public View contentView;
    public LinearLayout adContainer;
    public AVLoadingIndicatorView loadingView;
    public Runnable pendingTabSelect;
    public LinkedList taskQueue;
    public Handler mainHandler;
    public SourceLoader playerEventSource;
    public EnshrineDao collectionManager;
    public FolderDao cacheManager;
    public EnshrineFolderDao cookiePersistor;
    /**
     * Static and volatile, so a value written on one thread is seen by the others.
     */
    public static volatile SearchManager previousConfig;
    public static volatile FilterGroup currentSourceInfo;

    @Override
    public void onError(VideoSource request, Exception e) {
        try {
            // Callbacks can arrive after the activity is closing, when its views must not be
            // touched.
            if (isFinishing() || isDestroyed()) return;
            if (request == null) return;

            String sourceName = request.getShowSourceName();
            new StringBuilder().append("onFailure: ").append(sourceName).append(", error: ").append(e != null ? e.getMessage() : "null");

            loadingView.setVisibility(View.GONE);

            showSourceError(sourceName, "获取选集失败");

        } catch (Throwable t) {
            new StringBuilder().append("onFailure crashed: ").append(t.getMessage());
        }
    }


    public final void playSourceAndClearPending(String s) {
        // The pending tab select has run, so its reference is dropped and onDestroy has nothing
        // left to cancel.
        pendingTabSelect = null;
        playSource(s);
    }

    public final void dismissAndClick(View clickTarget, View dismissView) {
        // The sheet is closed before the click is forwarded, so the clicked action does not run
        // underneath an open sheet.
        AppCompatDialog dialog = bottomSheet;
        if (dialog != null) dialog.dismiss();
        clickTarget.performClick();
    }

    public final void scrollToView(View target) {
        if (target != null) scrollView.smoothScrollTo(0, target.getTop());
    }

    public final void openPresentation(String url, String title, String chapterName, View unused) {
        Intent intent = new Intent(this, AppPresentationActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("src", chapterName);
        startActivity(intent);
    }

    @Override
    public void onSuccess2(VideoSource request) {
        try {
            // Same early exit as onError when the activity is going away or the request is null.
            if (isFinishing() || isDestroyed()) return;
            if (request == null) return;
            String sourceName = request.getShowSourceName();
            new StringBuilder().append("onEmpty: ").append(sourceName);
            loadingView.setVisibility(View.GONE);
            showSourceError(sourceName, "此资源无选集");
        } catch (Throwable t) {
            new StringBuilder().append("onEmpty crashed: ").append(t.getMessage());
        }
    }

    @Override
    public void onParsed(FilterGroup parsed) {
        if (!isFinishing() && !isDestroyed()) {
            loadingView.setVisibility(View.GONE);
            if (currentSource == null) return;
            // Results for any source other than the one currently selected are dropped, so a slow
            // reply from a source the user has since left cannot replace the visible episodes.
            if (!currentSource.getShowSourceName().equals(parsed.getSourceName())) {
                new StringBuilder().append("onSuccess ignored: source mismatch ")
                        .append(currentSource.getShowSourceName()).append(" vs ").append(parsed.getSourceName());
                return;
            }
            // A grid that already has items is left alone, so a repeated callback cannot add a
            // second set of episodes. Anything that wants to redraw must call removeAllViews
            // first, as the re-tap branch in onClick does.
            if (episodeGrid.getChildCount() != 0) {
                new StringBuilder().append("onSuccess ignored: grid already has ")
                        .append(episodeGrid.getChildCount()).append(" items");
                return;
            }
            new StringBuilder().append("onSuccess: ").append(parsed.getSourceName()).append(", episodes=")
                    .append(parsed.getOptions() != null ? parsed.getOptions().size() : 0);
            showEpisodes(currentSource.getShowSourceName(), parsed);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;

            case R.id.item_label: {
                if (needEpisodeSelect) {
                    selectItemForDownloadEvent(v);
                } else {
                    onSourceTagClick((TextView) v);
                }
                break;
            }

            case R.id.item_menu_label: {
                if (headerSource == null || headerSource.getOptions() == null) {
                    Toast.makeText(this, "选集数据异常", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The view tag is the episode key in the option map; a tag the map lacks gives a
                // null url.
                String tag = (String) v.getTag();
                String episodeUrl = headerSource.getOptions().get(tag);
                String chapterName = detailInfo.getActivity();

                openEpisode(tag, episodeUrl, chapterName);
                selectLabel(tag);

                break;
            }

            case R.id.item_role_view: {
                final String roleName = ((TextView) v.findViewById(R.id.item_role_name)).getText().toString();
                Intent intent = new Intent(this, AppSearchActivity.class);
                intent.putExtra("searchName", roleName);
                startActivity(intent);
                break;
            }

            case R.id.item_source_linearlayout: {
                final TextView sourceTag = v.findViewById(R.id.item_source_name);

                // Leaving batch selection before switching source: the collected picks and the
                // visible marks refer to the old grid, so both are cleared.
                if (needEpisodeSelect) {
                    needEpisodeSelect = false;
                    findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_off);
                    historyList.clear();
                    for (int i = 0; i < episodeGrid.getChildCount(); i++) {
                        View child = episodeGrid.getChildAt(i);
                        if (child != null) {
                            View selectMark = child.findViewById(R.id.item_label_select);
                            if (selectMark != null) selectMark.setVisibility(View.GONE);
                        }
                    }
                    titleView.setVisibility(View.GONE);
                    Toast.makeText(this, "已退出批量下载模式", Toast.LENGTH_SHORT).show();
                }

                // A tap on a different source, or the first tap when none is selected, resets
                // every tag, highlights the tapped one and loads it.
                if (currentSource == null
                        || !sourceTag.getText().toString().equals(currentSource.getShowSourceName())) {
                    // Another source tapped → switch to it.
                    for (int i = 0; i < episodeLayout.getChildCount(); i++) {
                        TextView tv = episodeLayout.getChildAt(i).findViewById(R.id.item_source_name);
                        resetSourceTag(tv);
                    }

                    highlightSourceTag(sourceTag);

                    playSource(sourceTag.getText().toString());
                } else {
                    // Current source re-tapped: reverse the episode order if its episodes are loaded.
                    if (headerSource == null
                            || !headerSource.getSourceName().equals(currentSource.getShowSourceName())) {
                        // Loaded episodes belong to another source → load this one.
                        for (int i = 0; i < episodeLayout.getChildCount(); i++) {
                            TextView tv = episodeLayout.getChildAt(i).findViewById(R.id.item_source_name);
                            resetSourceTag(tv);
                        }
                        highlightSourceTag(sourceTag);
                        playSource(sourceTag.getText().toString());
                    } else {
                        // Same source re-tap → reverse episode order.
                        LinkedHashMap<String, String> options = headerSource.getOptions();
                        LinkedHashMap<String, String> reversedOptions = new LinkedHashMap<>();

                        // LinkedHashMap has no reverse iterator, so the entries are copied to a
                        // list and walked from the end. Keys 1,2,3 become 3,2,1, and a second
                        // re-tap restores 1,2,3.
                        ListIterator<Map.Entry<String, String>> iter =
                                new ArrayList<>(options.entrySet()).listIterator(options.size());
                        while (iter.hasPrevious()) {
                            Map.Entry<String, String> entry = iter.previous();
                            reversedOptions.put(entry.getKey(), entry.getValue());
                        }

                        // The map is refilled in place rather than replaced, so headerSource keeps
                        // the same map object and later lookups by tag see the new order.
                        options.clear();
                        options.putAll(reversedOptions);

                        // The grid is emptied first because onParsed ignores a grid that already
                        // has children.
                        episodeGrid.removeAllViews();
                        onParsed(headerSource);
                    }
                }
                break;
            }

            case R.id.presentation_intro_more: {
                if (isChecked) {
                    ((TextView) v).setText("\ufe40");
                    // Collapsed height is 3 lines for a subject id containing "sogou.com" and 1
                    // line otherwise; the expanded state lifts the height limit entirely.
                    titleText.setMaxLines(subjectId.contains("sogou.com") ? 3 : 1);
                    refreshCommentView();
                    isChecked = false;
                } else {
                    ((TextView) v).setText("︿");
                    titleText.setMaxHeight(Integer.MAX_VALUE);
                    refreshCommentViews();
                    isChecked = true;
                }
                break;
            }

            case R.id.presentation_jump_last_time: {
                if (selectedView == null) break;
                final PresentationActivity act = this;
                scrollView.post(() -> act.scrollToTop());
                break;
            }

            case R.id.presentation_jump_top:
                scrollView.fullScroll(View.FOCUS_UP);
                break;

            case R.id.presentation_jump_bottom:
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;

            case R.id.presentation_source_switch:
                showSourceSelectDialog();
                break;

            case R.id.presentation_download_layout: {
                // A second tap leaves selection mode; playback is only requested when at least one
                // episode was picked.
                if (needEpisodeSelect) {
                    needEpisodeSelect = false;
                    v.findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_off);
                    if (historyList.size() != 0) onPlayRequested();
                } else {
                    // Episodes of the current source are not loaded yet.
                    if (headerSource == null || headerSource.getOptions() == null || headerSource.getOptions().size() == 0) {
                        Toast.makeText(this, "请等待当前源加载完成！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // While canGoBack is set, selection mode is refused.
                    if (canGoBack) {
                        Toast.makeText(this, "批量添加完成后重试！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A fresh list is created each time selection mode starts, so picks from an
                    // earlier round never carry over.
                    historyList = new ArrayList<>();
                    needEpisodeSelect = true;
                    v.findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_on);
                    titleView.setVisibility(View.GONE);
                    Toast.makeText(this, "请选择需要下载的视频！", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.presentation_reward_card: {
                // The reward ad is not offered while autoPlay is set.
                if (autoPlay) break;
                prepareRewardAd();
                ImageCacheConfig.RewardAdHelper.showRewardAd(
                        this, contentView, new ImageCacheConfig.RewardAdHelper.AdCallback() {
                            @Override
                            public void onAdClosed() {
                                invokeRunOnMain(PresentationActivity.this);
                            }

                            @Override
                            public void onAdRewarded() {
                            }
                        });
                break;
            }

            case R.id.presentation_org_link: {
                // subjectId is either a full address containing "sogou.com", opened as is, or a
                // bare id placed into the subject page path, e.g. "123" becomes
                // ".../subject/123/".
                openUrl(subjectId.contains("sogou.com") ? subjectId : "https://movie.douban.com/subject/" + subjectId + "/");
                break;
            }

            case R.id.presentation_shortcut_layout:
                createShortcut();
                break;

            case R.id.presentation_enshirne_layout: {
                // Removal is keyed by keyword; adding goes through the folder dialog, where
                // picking an existing folder and creating a new one lead to the same call.
                if (collected) {
                    collected = false;
                    enshrineIcon.setBackgroundResource(R.drawable.action_bar_enshirne);
                    collectionManager.deleteByName(keyword);
                } else {
                    ImageCacheConfig.FolderSelectDialog dialog =
                            new ImageCacheConfig.FolderSelectDialog(this, cacheManager, cookiePersistor);
                    dialog.setListener(new ImageCacheConfig.FolderSelectDialog.FolderSelectListener() {
                        @Override
                        public void onFolderSelected(int folderId, String folderName) {
                            invokeShowItem(PresentationActivity.this, folderId, folderName);
                        }

                        @Override
                        public void onFolderCreated(int folderId, String folderName) {
                            invokeShowItem(PresentationActivity.this, folderId, folderName);
                        }
                    });
                    dialog.showSelectFolderDialog();
                }
                break;
            }

            case R.id.video_search_info: {
                if (selectedView == null) break;
                openUrl(headerSource.getSearchUrl());
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate and before the layout is inflated.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending posts are cancelled so no queued runnable touches views after destruction.
        if (pendingTabSelect != null) {
            uiHandler.removeCallbacks(pendingTabSelect);
            pendingTabSelect = null;
        }
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        // Every handler in encodedUrls is cleared and the list emptied, so none of their queued
        // work outlives the activity.
        for (Handler h : encodedUrls) {
            h.removeCallbacksAndMessages(null);
        }
        encodedUrls.clear();
        // Each cleanup step is isolated; a failure in release, including a null bootstrap, does
        // not stop unregistering or stopping the loader.
        try {
            bootstrap.release();
        } catch (Throwable ignored) {
        }
        try {
            if (EventHub.getDefault().isRegistered(this)) {
                EventHub.getDefault().unregister(this);
            }
        } catch (Throwable ignored) {
        }
        if (playerEventSource != null && !playerEventSource.isFinished()) {
            playerEventSource.stop();
        }
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

    }

}

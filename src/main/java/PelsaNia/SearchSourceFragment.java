/*
 * Shows search results for a chosen name as one swipeable page per source, with a horizontal tab
 * strip above the pages and an optional bottom-sheet grid of the same sources. selectSource
 * resolves saved details for the name and, while the fragment is visible, clears all source state
 * and starts a new search; otherwise it stores the name until setUserVisibleHint applies it. Each
 * result reaching searchListener is filed under a source id. sourceGroups and sourceTabs must grow
 * in step, because pagerAdapter, the tab strip and the dialog grid all address sources by the
 * position that sourceTabs assigns. onCreateView must run first, since it creates the stores and
 * the search engine the other methods use.
 */
package PelsaNia;

import app.folder.EpisodeListAdapter;

import app.history.FolderInfo;
import app.history.HistoryDao;
import app.history.HistoryItem;
import app.history.EnshrineDao;
import app.history.SearchDao;
import app.history.SearchRecord;

import app.remote.ConfigManager;

import app.ads.DensityUtil;
import app.ads.ScreenUtils;

import ZalteVik.BookInfo;
import ZalteVik.SearchListener;
import app.searcher.AppBootstrap;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.config.ObjectCallback;
import com.cyriro.hghkf.Activity.PlayerActivity;
import com.cyriro.hghkf.Service.DownloadService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wbtrans.usapp.omni.R;

import app.player.model.TabContext;
import app.player.model.PlayerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import video.match.VideoTask;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import DorveLix.ThemeColors;

public class SearchSourceFragment extends Fragment {

    /**
     * Labels per row in the bottom-sheet grid; rebuildLabels pads a short last row with spacers up
     * to this count.
     */
    private static final int MAX_COLUMNS = 3;

    /**
     * Results per source id, where the id is the site URL when the engine knows the show name and
     * the show name otherwise; insertion order matches page and tab order.
     */
    public final LinkedHashMap<String, ArrayList<VideoTask>> sourceGroups = new LinkedHashMap<>();
    /**
     * Page position to source id, filled with keys 0..n-1 in insertion order and cleared together
     * with sourceGroups, so both maps describe the same pages.
     */
    public final LinkedHashMap<Integer, String> sourceTabs = new LinkedHashMap<>();
    /**
     * Every page holder the pager has created; none are removed, so the EventBus handlers reach
     * all of them.
     */
    public final ArrayList<SourceViewHolder> pageHolders = new ArrayList<>();

    public View rootView;
    public ViewPager2 sourcePager;
    public HorizontalScrollView labelScrollView;
    public LinearLayout sourceLayout;
    public ImageView expandButton;
    public LinearLayout jumpBar;
    public LinearLayout errorTips;

    public AppBootstrap searchEngine;
    public ConfigManager configLoader;
    public HistoryDao pageSourceStore;
    public EnshrineDao resultStore;
    public SearchDao searchDao;
    public JSONObject configJson;
    public String preselectedSource;

    /**
     * Name requested while the fragment was not visible, applied by setUserVisibleHint once it
     * becomes visible and differs from currentSource.
     */
    public String pendingSource;
    public String currentSource;
    public boolean userVisible;
    public boolean firstSearchSource;

    public BottomSheetDialog sourceDialog;
    public LinearLayout dialogGrid;
    /**
     * Saved details for the selected name, handed to every page adapter on bind; sourceFound is
     * true only when they came from resultStore.
     */
    public String sourceName;
    public String sourceCategory;
    public String sourceDetail;
    public boolean sourceFound;
    public int theme;

    /**
     * Both maps are keyed by source id and written when a source's first result arrives;
     * sourceAliases supplies the display name that rebuildLabels shows in the grid.
     */
    public final HashMap<String, Integer> sortPriorities = new HashMap<>();
    public final HashMap<String, String> sourceAliases = new HashMap<>();

    /**
     * One page per source group; the page count is always sourceGroups.size(), so the maps must
     * change before any notify call.
     */
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> pagerAdapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_source_page, parent, false);
            SourceViewHolder holder = new SourceViewHolder(view);
            // Recorded so the EventBus handlers and onDestroy can reach every page adapter.
            pageHolders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SourceViewHolder sourceHolder = (SourceViewHolder) holder;
            // Set again on every bind, so a rebound page picks up whatever selectSource stored
            // most recently.
            sourceHolder.pageAdapter.saveFolderInfo2(sourceName, sourceCategory, sourceDetail, sourceFound);
            // Resolves position to source id and then to its list; this relies on sourceTabs and
            // sourceGroups holding the same sources.
            ArrayList<VideoTask> page = sourceGroups.get(sourceTabs.get(position));
            sourceHolder.pageAdapter.setItems(page);
        }

        @Override
        public int getItemCount() {
            return sourceGroups.size();
        }
    };

    public final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Skips selection while the tab strip is empty or has fewer tabs than the pager, for
            // example right after selectSource has cleared it.
            if (sourceLayout.getChildCount() == 0 || position >= sourceLayout.getChildCount()) {
                return;
            }
            // Every tab is reset first, so exactly one tab, the selected one, ends up highlighted.
            for (int i = 0; i < sourceLayout.getChildCount(); i++) {
                TextView tab = sourceLayout.getChildAt(i).findViewById(R.id.item_source_name);
                styleUnselected(tab);
            }
            View selected = sourceLayout.getChildAt(position);
            TextView tab = selected.findViewById(R.id.item_source_name);
            styleSelected(tab);
            // Keeps the grid highlight in the open dialog matching the page.
            if (sourceDialog != null && sourceDialog.isShowing()) {
                rebuildLabels();
            }
            // Scroll the tab strip so that the selected tab comes into view
            if (isPartiallyHidden(selected)) {
                // -1 means no scroll. The first tab scrolls to 0 and the last tab to its right
                // edge. A middle tab with both neighbours hidden is centred: left 400 and width
                // 100 on a 1080-wide screen give 450 - 540 = -90. Otherwise the strip moves one
                // tab width toward the hidden side. The first and last cases are tested first, so
                // position - 1 and position + 1 always exist.
                int target = -1;
                if (position == 0) {
                    target = 0;
                } else if (position == sourceGroups.size() - 1) {
                    target = selected.getRight();
                } else if (isPartiallyHidden(sourceLayout.getChildAt(position - 1))
                        && isPartiallyHidden(sourceLayout.getChildAt(position + 1))) {
                    int center = selected.getLeft() + selected.getWidth() / 2;
                    target = center - ScreenUtils.getScreenWidth(getContext()) / 2;
                } else if (isPartiallyHidden(sourceLayout.getChildAt(position - 1))) {
                    target = labelScrollView.getScrollX() - selected.getWidth();
                } else if (isPartiallyHidden(sourceLayout.getChildAt(position + 1))) {
                    target = labelScrollView.getScrollX() + selected.getWidth();
                }
                if (target != -1) {
                    labelScrollView.smoothScrollTo(target, 0);
                }
            }
        }
    };

    public final SearchListener searchListener = new SearchListener() {
        @Override
        public void onItem(final VideoTask result) {
            // Drops results that arrive after the fragment has left its activity, and results
            // whose find name is a key in the loaded forbid config.
            if (getActivity() == null || !isAdded() || isForbidden(result.getFindName())) {
                return;
            }
            String showName = result.getShowSourceName();
            String sourceId = showName;
            // A known site makes its URL the grouping key, so different show names that resolve to
            // the same URL share one page, while sourceAliases keeps the first show name.
            BookInfo info = searchEngine.findSite(showName);
            if (info != null) {
                sourceId = info.getSiteUrl();
            }
            int priority = result.getSortPriority();
            // For an existing source the result is appended and only that source's page is
            // rebound.
            if (sourceGroups.containsKey(sourceId)) {
                sourceGroups.get(sourceId).add(result);
                int index = indexOfSource(sourceId);
                if (index >= 0) {
                    pagerAdapter.notifyItemChanged(index);
                }
            } else {
                ArrayList<VideoTask> group = new ArrayList<>();
                sourceGroups.put(sourceId, group);
                group.add(result);
                sortPriorities.put(sourceId, Integer.valueOf(priority));
                sourceAliases.put(sourceId, showName);

                // The new page takes the next free position; for example, the third distinct
                // source gets position 2.
                int position = sourceTabs.size();
                sourceTabs.put(position, sourceId);
                // The tab is added before notifyItemInserted, so onPageSelected finds a child at
                // that position when the pager selects it.
                addSourceItem(sourceId, showName, position);
                pagerAdapter.notifyItemInserted(position);

                // Jumps to the new source when the saved category starts with its id; posting
                // delays the jump until the insertion has been handled.
                if (sourceCategory != null && sourceCategory.startsWith(sourceId)) {
                    sourcePager.post(new Runnable() {
                        @Override
                        public void run() {
                            selectPage(position);
                        }
                    });
                }
            }
        }

        // Jumps without animation, so the pager does not scroll visibly through the pages in
        // between.
        public final void selectPage(int pageIndex) {
            sourcePager.setCurrentItem(pageIndex, false);
        }

        @Override
        public void onFinish() {
            // Only an empty finish shows the tips, and with the empty-result variant rather than
            // the failure one.
            if (sourceGroups.isEmpty()) {
                showErrorTips(false);
            }
        }
    };

    /**
     * A true argument shows the failure text and error image, and false shows the empty-result
     * text and image; either way the tips become visible.
     */
    public void showErrorTips(boolean failed) {
        TextView text = errorTips.findViewById(R.id.fragment_search_source_error_text);
        ImageView image = errorTips.findViewById(R.id.fragment_search_source_error_img);
        if (failed) {
            text.setText("请检查网络后重试！");
            image.setImageResource(R.drawable.as_page_error);
        } else {
            text.setText("暂无，建议稍后重试！");
            image.setImageResource(R.drawable.as_search_empty);
        }
        errorTips.setVisibility(View.VISIBLE);
    }

    /**
     * The lookup tries resultStore first, then pageSourceStore, and falls back to empty strings;
     * only a resultStore hit sets sourceFound.
     */
    public void selectSource(String sourceName) {
        FolderInfo savedSource = resultStore.findByName(sourceName);
        if (savedSource != null) {
            this.sourceName = savedSource.getName();
            this.sourceCategory = savedSource.getTitle();
            this.sourceDetail = savedSource.getSubtitle();
            sourceFound = true;
        } else {
            HistoryItem savedItem = pageSourceStore.findByName(sourceName);
            if (savedItem != null) {
                this.sourceName = savedItem.getName();
                this.sourceCategory = savedItem.getSource();
                this.sourceDetail = savedItem.getItem();
            } else {
                this.sourceName = "";
                this.sourceCategory = "";
                this.sourceDetail = "";
            }
            sourceFound = false;
        }

        if (userVisible) {
            errorTips.setVisibility(View.GONE);
            if (jumpBar != null) {
                jumpBar.setVisibility(View.GONE);
            }
            // The maps are cleared before notifyDataSetChanged, so the pager sees a count of 0 and
            // drops every page.
            sourceGroups.clear();
            sourceTabs.clear();
            sortPriorities.clear();
            sourceAliases.clear();
            pagerAdapter.notifyDataSetChanged();
            sourceLayout.removeAllViews();
            labelScrollView.smoothScrollTo(0, 0);
            dismissSourceDialog();
            if (expandButton != null) {
                expandButton.setVisibility(View.GONE);
            }
            // The search key is set last, after all state is reset, so new results start filling
            // empty groups from position 0.
            pendingSource = sourceName;
            currentSource = sourceName;
            searchEngine.setSearchKey(sourceName);
        } else {
            pendingSource = sourceName;
        }
    }

    public void setFirstSearchSource(boolean firstSearchSource) {
        this.firstSearchSource = firstSearchSource;
    }

    public void setPreselectedSource(String sourceName) {
        preselectedSource = sourceName;
    }

    /**
     * Keeps searchDao holding the latest name: the row for the previous currentSource is deleted
     * and a row with id max + 1 is inserted (max 7 gives 8). An equal name does nothing, and a
     * null newSource throws on equals.
     */
    public void search(String newSource) {
        if (newSource.equals(currentSource)) {
            return;
        }
        Integer oldId = searchDao.getIdByInfo(currentSource);
        if (oldId != null) {
            searchDao.deleteSearchByIds(new Integer[]{oldId});
        }
        SearchRecord pendingSearch = new SearchRecord();
        pendingSearch.setId(searchDao.getMaxId() + 1);
        pendingSearch.setInfo(newSource);
        searchDao.insertSearch(pendingSearch);
        currentSource = newSource;
    }

    /**
     * Forwards the play-next event to every page adapter and leaves the handling to each adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnPlayNextVideo(PlayerContext event) {
        for (SourceViewHolder holder : pageHolders) {
            holder.pageAdapter.playNextEpisode(event);
        }
    }

    /**
     * Returns false until the forbid config has loaded; after that, any name that is a key in it
     * is rejected.
     */
    public boolean isForbidden(String sourceName) {
        return configJson != null && configJson.has(sourceName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSetItemMenu(TabContext event) {
        for (SourceViewHolder holder : pageHolders) {
            holder.pageAdapter.showSourceGrid(event);
        }
    }

    public AppBootstrap getSearchEngine() {
        return searchEngine;
    }

    /**
     * Does nothing before onCreateView has created the engine.
     */
    public void setRestoring(boolean restoring) {
        if (searchEngine != null) {
            searchEngine.setWebCodeUseCache(restoring);
        }
    }

    /**
     * Reached from the forbid-config failure callback; it shows a toast and the failure variant of
     * the tips.
     */
    public void onSearchFailed() {
        Toast.makeText(getContext(), "搜索失败！", Toast.LENGTH_SHORT).show();
        showErrorTips(true);
    }

    /**
     * The cached rootView makes setup run once per fragment instance, even when the view is
     * requested again; the registration check avoids a second EventBus registration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        rootView = inflater.inflate(R.layout.fragment_source, container, false);
        sourcePager = rootView.findViewById(R.id.fragment_source_view_pager2);
        sourcePager.setAdapter(pagerAdapter);
        sourcePager.registerOnPageChangeCallback(pageChangeListener);

        labelScrollView = rootView.findViewById(R.id.fragment_source_horizontal_scroll_view);
        sourceLayout = rootView.findViewById(R.id.fragment_source_layout);

        expandButton = rootView.findViewById(R.id.fragment_source_expand);
        expandButton.setOnClickListener(this::onExpandClicked);

        jumpBar = rootView.findViewById(R.id.fragment_source_jump_bar);
        rootView.findViewById(R.id.fragment_source_jump_top).setOnClickListener(jumpClickListener);
        rootView.findViewById(R.id.fragment_source_jump_last_time).setOnClickListener(jumpClickListener);
        rootView.findViewById(R.id.fragment_source_jump_bottom).setOnClickListener(jumpClickListener);

        // Theme index from preferences, default 0; element 1 of its ThemeColors array is the
        // highlight colour used by the expand icon, selected tabs and selected grid labels.
        theme = XmlPreferences.open(getActivity(), "themes").getInt("theme", 0);
        GradientDrawable expandBackground = new GradientDrawable();
        expandBackground.setCornerRadius(DensityUtil.dpToPx(getActivity(), 10.0f));
        expandBackground.setColor(getResources().getColor(R.color.backgroundLabelColor));
        expandButton.setBackground(expandBackground);
        expandButton.setColorFilter(((Integer) ThemeColors.getTheme(theme)[1]).intValue());
        // Hidden until addSourceItem sees a second source.
        expandButton.setVisibility(View.GONE);

        errorTips = rootView.findViewById(R.id.fragment_search_source_error_tips);
        pageSourceStore = new HistoryDao(new DatabasePathContext(getContext()));
        resultStore = new EnshrineDao(new DatabasePathContext(getContext()));
        searchDao = new SearchDao(new DatabasePathContext(getContext()));
        configLoader = ConfigManager.getInstance(getContext());
        // The engine reports through searchListener, which is why the maps and views above must
        // exist before any search starts.
        searchEngine = new AppBootstrap(getActivity(), false, searchListener);
        return rootView;
    }

    /**
     * Undoes what onCreateView set up: EventBus registration, the dialog, the engine and every
     * page adapter that was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        dismissSourceDialog();
        searchEngine.destroy();
        for (SourceViewHolder holder : pageHolders) {
            holder.pageAdapter.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitPIPModel(PlayerActivity.ExitPipEvent event) {
        for (SourceViewHolder holder : pageHolders) {
            holder.pageAdapter.onMoveTaskToFront(event);
        }
    }

    /**
     * Events with any other start id are ignored, and the break hands the binder to the first
     * adapter in creation order that has a download pending, and to that one alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadServiceBinderToThisMethod(DownloadService.DownloadBinder event) {
        if (event.getStartId() != 6637140) {
            return;
        }
        for (SourceViewHolder holder : pageHolders) {
            EpisodeListAdapter adapter = holder.pageAdapter;
            // Only the first page whose adapter has a download waiting (downloadPending) receives
            // the event.
            if (adapter.downloadPending) {
                adapter.onDownloadServiceReady(event);
                break;
            }
        }
    }

    /**
     * Reloads the forbid config on every start; on success it stores the JSON before posting this
     * fragment on EventBus, so subscribers see isForbidden already using it.
     */
    @Override
    public void onStart() {
        super.onStart();
        configLoader.loadConfig("forbid", true, new ObjectCallback() {
            public void onConfigLoaded(JSONObject result) {
                configJson = result;
                EventBus.getDefault().post(SearchSourceFragment.this);
            }

            @Override
            public void onFailure(String message) {
                SearchSourceFragment.this.onSearchFailed();
            }

            @Override
            public void onSuccess(Object result) {
                onConfigLoaded((JSONObject) result);
            }
        });
    }

    /**
     * Applies a deferred selection once the page becomes visible, unless that name is already the
     * current one.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        userVisible = visible;
        if (visible && pendingSource != null && !pendingSource.equals(currentSource)) {
            selectSource(pendingSource);
        }
    }

    /**
     * A linear scan over positions that returns -1 when the id has no tab.
     */
    public final int indexOfSource(String sourceName) {
        for (int i = 0; i < sourceTabs.size(); i++) {
            if (sourceName.equals(sourceTabs.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tab's tag holds its page index for onTabClicked; the tab takes the selected style when
     * its index is the pager's current item, which is how the first tab starts out highlighted.
     */
    public final void addSourceItem(String sourceName, String showName, int index) {
        View sourceItem = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_source, sourceLayout, false);
        int padding = DensityUtil.dpToPx(getActivity(), 3.0f);
        sourceItem.setPadding(padding, padding, padding, padding);
        TextView sourceText = sourceItem.findViewById(R.id.item_source_name);
        sourceText.setText(showName);
        sourceText.setTag(Integer.valueOf(index));
        sourceText.setOnClickListener(tabClickListener);
        if (index == sourcePager.getCurrentItem()) {
            styleSelected(sourceText);
        } else {
            styleUnselected(sourceText);
        }
        sourceLayout.addView(sourceItem);
        if (expandButton != null) {
            // The expand button shows only when there are at least two sources to choose from.
            expandButton.setVisibility(sourceTabs.size() > 1 ? View.VISIBLE : View.GONE);
        }
        if (sourceDialog != null && sourceDialog.isShowing()) {
            rebuildLabels();
        }
    }

    /**
     * A corner radius of half the layout height gives the tab rounded ends; the selected style
     * below differs only in colour, text colour and weight.
     */
    public void styleUnselected(TextView textView) {
        GradientDrawable drawable = new GradientDrawable();
        int height = textView.getLayoutParams().height;
        drawable.setCornerRadius(height / 2.0f);
        drawable.setColor(getResources().getColor(R.color.backgroundLabelColor));
        textView.setTextColor(getResources().getColor(R.color.textDefaultColor));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        textView.setBackground(drawable);
    }

    public void styleSelected(TextView textView) {
        GradientDrawable drawable = new GradientDrawable();
        int height = textView.getLayoutParams().height;
        drawable.setCornerRadius(height / 2.0f);
        drawable.setColor(((Integer) ThemeColors.getTheme(theme)[1]).intValue());
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setBackground(drawable);
    }

    /**
     * Kept in fields so every tab and every jump button shares one listener instance.
     */
    public final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SearchSourceFragment.this.onTabClicked(view);
        }
    };

    public final View.OnClickListener jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SearchSourceFragment.this.onJumpClick(view);
        }
    };

    public final void onTabClicked(View view) {
        // Reads the index stored by addSourceItem and scrolls the pager there with animation.
        int index = ((Integer) view.getTag()).intValue();
        sourcePager.setCurrentItem(index, true);
    }

    public final void onJumpClick(View view) {
        // ViewPager2's first child is its internal RecyclerView; each null check returns when the
        // current page has not been laid out yet.
        RecyclerView recyclerView = (RecyclerView) sourcePager.getChildAt(0);
        if (recyclerView == null) {
            return;
        }
        RecyclerView.ViewHolder pagerHolder = recyclerView.findViewHolderForAdapterPosition(
                sourcePager.getCurrentItem());
        if (pagerHolder == null) {
            return;
        }
        RecyclerView episodeList = pagerHolder.itemView.findViewById(
                R.id.item_source_page_wrapRecyclerView);
        if (episodeList == null) {
            return;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        int id = view.getId();
        if (id == R.id.fragment_source_jump_top) {
            episodeList.scrollToPosition(0);
            return;
        }
        if (id == R.id.fragment_source_jump_bottom) {
            if (adapter != null && adapter.getItemCount() > 0) {
                episodeList.scrollToPosition(adapter.getItemCount() - 1);
            }
            return;
        }
        // Scrolls the selected episode to about a third of the list's height: selected y 1500,
        // list y 300 and height 1200 give 1500 - 300 - 400 = 800 pixels down.
        if (id == R.id.fragment_source_jump_last_time && adapter != null) {
            View selectedView = adapter.getSelectedView();
            if (selectedView != null) {
                int[] selectedLocation = new int[2];
                int[] listLocation = new int[2];
                selectedView.getLocationOnScreen(selectedLocation);
                episodeList.getLocationOnScreen(listLocation);
                episodeList.smoothScrollBy(0, selectedLocation[1] - listLocation[1] - episodeList.getHeight() / 3);
            }
        }
    }

    public final void onExpandClicked(View view) {
        toggleSourceDialog();
    }

    /**
     * One button both opens and closes the grid, depending on whether a dialog is currently
     * showing.
     */
    public final void toggleSourceDialog() {
        if (sourceDialog != null && sourceDialog.isShowing()) {
            dismissSourceDialog();
        } else {
            showSourceDialog();
        }
    }

    public final void dismissSourceDialog() {
        if (sourceDialog != null && sourceDialog.isShowing()) {
            sourceDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on each opening; rebuildLabels runs once dialogGrid is assigned, and the
     * count text reflects sourceTabs at that moment.
     */
    public final void showSourceDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        sourceDialog = new BottomSheetDialog(getActivity(), R.style.BottomSheetDialogTheme);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_source_select, null);
        dialogGrid = dialogView.findViewById(R.id.dialog_source_grid);
        rebuildLabels();

        TextView countText = dialogView.findViewById(R.id.dialog_source_count);
        countText.setText("共 " + sourceTabs.size() + " 个来源");

        View scrollView = dialogView.findViewById(R.id.dialog_source_scroll);
        ViewGroup.LayoutParams scrollParams = scrollView.getLayoutParams();
        // The scroll area is 60% of the screen height, for example 1200 on a 2000-pixel screen.
        scrollParams.height = (int) (ScreenUtils.getScreenHeight(getContext()) * 0.6f);
        scrollView.setLayoutParams(scrollParams);

        sourceDialog.setContentView(dialogView);

        View bottomSheet = sourceDialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Opens fully expanded and skips the collapsed state, so a downward drag dismisses the
            // sheet.
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }

        sourceDialog.setOnDismissListener(this::onSourceDialogDismissed);
        sourceDialog.show();
    }

    /**
     * Clearing both fields turns later rebuildLabels calls into no-ops and makes the next toggle
     * open a fresh dialog.
     */
    public final void onSourceDialogDismissed(DialogInterface dialog) {
        sourceDialog = null;
        dialogGrid = null;
    }

    /**
     * Lays the sources out three to a row: seven sources give rows of 3, 3 and 1, and the last row
     * gets two spacers so its label keeps a third of the width. The current page is highlighted,
     * and labels show the alias when one exists.
     */
    public final void rebuildLabels() {
        if (dialogGrid == null) {
            return;
        }

        dialogGrid.removeAllViews();
        int currentPosition = sourcePager.getCurrentItem();
        int height = DensityUtil.dpToPx(getActivity(), 32.0f);
        int margin = DensityUtil.dpToPx(getActivity(), 8.0f);
        int padding = DensityUtil.dpToPx(getActivity(), 10.0f);
        int radius = DensityUtil.dpToPx(getActivity(), 16.0f);
        int themeColor = (Integer) ThemeColors.getTheme(theme)[1];

        LinearLayout row = null;
        for (int i = 0; i < sourceTabs.size(); i++) {
            String sourceId = sourceTabs.get(i);
            if (sourceId == null) {
                continue;
            }
            if (sourceAliases.containsKey(sourceId)) {
                sourceId = sourceAliases.get(sourceId);
            }
            if (row == null || row.getChildCount() == MAX_COLUMNS) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = margin;
                row.setLayoutParams(rowParams);
                dialogGrid.addView(row);
            }

            TextView labelView = new TextView(getActivity());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, height, 1.0f);
            // Margins go only between cells, so the rows line up with both edges of the grid.
            if (row.getChildCount() > 0) {
                labelParams.leftMargin = margin;
            }
            labelView.setLayoutParams(labelParams);
            labelView.setGravity(Gravity.CENTER);
            labelView.setPadding(padding, 0, padding, 0);
            labelView.setText(sourceId);
            labelView.setTextSize(12.0f);
            labelView.setSingleLine(true);
            labelView.setEllipsize(TextUtils.TruncateAt.END);

            final int pageIndex = i;
            GradientDrawable labelBackground = new GradientDrawable();
            labelBackground.setCornerRadius(radius);
            if (i == currentPosition) {
                labelBackground.setColor(themeColor);
                labelView.setTextColor(Color.WHITE);
                labelView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                labelBackground.setColor(getResources().getColor(R.color.backgroundLabelColor));
                labelView.setTextColor(getResources().getColor(R.color.textDefaultColor));
                labelView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            labelView.setBackground(labelBackground);
            // The page index is captured per label; a click jumps without animation and closes the
            // dialog.
            labelView.setOnClickListener(view -> onLabelClicked(pageIndex, view));
            row.addView(labelView);
        }

        if (row != null) {
            while (row.getChildCount() < MAX_COLUMNS) {
                View space = new View(getActivity());
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, height, 1.0f);
                spaceParams.leftMargin = margin;
                space.setLayoutParams(spaceParams);
                row.addView(space);
            }
        }
    }

    public final void onLabelClicked(int index, View view) {
        sourcePager.setCurrentItem(index, false);
        dismissSourceDialog();
    }

    /**
     * Returns true unless the child's on-screen visible rectangle covers its full measured width
     * and height, so a fully off-screen child also counts as hidden.
     */
    public boolean isPartiallyHidden(View child) {
        Rect visibleRect = new Rect();
        boolean visible = child.getGlobalVisibleRect(visibleRect);
        boolean tall = visibleRect.bottom - visibleRect.top >= child.getMeasuredHeight();
        boolean wide = visibleRect.right - visibleRect.left >= child.getMeasuredWidth();
        return !(visible && tall && wide);
    }

    /**
     * One holder per pager page, each with its own list and EpisodeListAdapter.
     */
    public class SourceViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView recyclerView;
        public EpisodeListAdapter pageAdapter;

        public SourceViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.item_source_page_wrapRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            pageAdapter = new EpisodeListAdapter(SearchSourceFragment.this);
            recyclerView.setAdapter(pageAdapter);
        }
    }
}

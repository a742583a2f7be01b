/*
 * Runs the search screen. On open it loads a hot-search ranking page, choosing a cache or network
 * policy, and turns up to 10 titles from it into colored chips. Typing fetches JSONP suggestions
 * into a tappable list. Submitting a query saves it to history and forwards it to the two
 * fragments of a ViewPager. Replies from WebCodeGetter come back as EventBus ResultInfo/ErrorInfo
 * events tagged with this activity: request code 0 is the ranking page and code 1 is suggestions.
 * The fragments announce themselves through EventBus, so a query submitted before both exist waits
 * in pendingQuery.
 */
package com.cyriro.hghkf.Activity;

import app.activity.dialog.AlertDialogWrapper;
import app.folder.TabPagerAdapter;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import app.history.SearchRecord;
import app.history.SearchDao;
import app.image.ImageDisplayOptions;
import PelsaNia.SearchFragment;
import PelsaNia.SearchSourceFragment;
import app.startup.AppInitializer;
import app.ui.binding.FlowItemBinding;
import app.ui.binding.SearchActivityBinding;
import app.ui.binding.SearchHistoryItemBinding;
import app.ui.binding.SearchIndexItemBinding;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.flexbox.FlexboxLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.activity.AppHomeActivity;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Captured once when the activity is constructed and handed to the source fragment as its
     * preselected source, so it stays fixed for this activity's life.
     */
    public final String timestamp = String.valueOf(System.currentTimeMillis());
    /**
     * Ten start/end color pairs for hot-search chips; setItemBackground uses the pair at
     * colorCursor, with element [1] as the first gradient color and [0] as the second.
     */
    public String[][] gradientColors = {{"#3578ff", "#6195ff"}, {"#00d651", "#34f47d"},
            {"#da8a00", "#ffaa16"}, {"#ff6196", "#ff85ae"}, {"#1ddca8", "#3ef2c1"},
            {"#a910e8", "#c44af6"}, {"#7dd81c", "#97ec3d"}, {"#ff4967", "#ff7289"},
            {"#0aa6c7", "#2ec3e3"}, {"#ed1fed", "#ff4eff"}};
    /**
     * Read from the "themes" preferences; it selects a DorveLix.ThemeColors entry whose elements 1
     * and 2 are used as colors throughout this class.
     */
    public int themeIndex;
    /**
     * Index of the next gradient pair: random in init, reset to 0 by loadHotSearch, advanced and
     * wrapped by setItemBackground.
     */
    public int colorCursor;
    public boolean colorful;
    /**
     * Suggestion names from the last code-1 reply; each list row's input icon is tagged with its
     * index into this array.
     */
    public String[] hotWords;
    public WebCodeGetter presenter;
    /**
     * Search records from historyManager in display order, rebuilt by populateHistory.
     */
    public ArrayList historyList;
    public SharedPreferences prefs;
    /**
     * True while a hot-search request is in flight; loadHotSearch ignores pull-to-refresh while it
     * is set, and parseHotHtml or a code-0 failure clears it.
     */
    public boolean loading;
    public FlexboxLayout historyFlow;
    public LinearLayout resultLayout;
    public SearchDao historyManager;
    public ScrollView scrollView;
    public SearchView searchView;
    public ImageLoader imageLoader;
    /**
     * Up to 10 distinct hot-search titles parsed from the ranking page, shown as chips in
     * historyFlow.
     */
    public ArrayList suggestions;
    public ArrayList cachedList;
    public ViewPager viewPager;
    public int startIndex;
    public SearchFragment sogouFragment;
    public SearchSourceFragment sourceFragment;
    public SwipeRefreshLayout refreshLayout;
    public LinearLayout historyLayout;
    public SearchActivityBinding binding;

    /**
     * A submitted query held until both fragments have registered; dispatchPendingQuery consumes
     * it and sets it back to null.
     */
    public String pendingQuery;
    /**
     * Copied from the launching intent; when true, dispatchPendingQuery moves the pager to the
     * source page.
     */
    public boolean firstSearchSource;
    /**
     * Given to the first pager fragment; when it reports onSearchEnd, the pager switches to page
     * 1.
     */
    public final Callback callback = () -> showSourcePage();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        binding = SearchActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Must run before the lines below, because it assigns refreshLayout and presenter.
        init();
        // The spinner and loading flag are set for the initial fetch, so a pull during it is
        // ignored by loadHotSearch.
        refreshLayout.setRefreshing(true);
        loading = true;
        // The "webCodeUseCache" flag in the "setting" preferences, defaulting to true, decides
        // whether a local copy is considered at all.
        boolean cache = app.prefs.XmlPreferences.open(this, "setting").getBoolean(
                "webCodeUseCache", true);
        if (cache) {
            //使用cache时
            String path = "https://v.qq.com/biu/ranks/?t=hotsearch&channel=0";
            // The local copy is looked up in getCacheDir() under "WebPageCode" plus UrlHasher's
            // key for the URL.
            String key = app.ads.UrlHasher.buildPathKey(path);
            File file = new File(getCacheDir(), "WebPageCode" + key);
            if (file.exists()) {
                long m = file.lastModified();
                //判断文件是否超过指定时间
                if (System.currentTimeMillis() - m < 172800000L) {
                    presenter.getWebCodeWithPolicy(0, path, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst);
                    return;
                }
            }
        }
        presenter.getWebCodeWithPolicy(0, "https://v.qq.com/biu/ranks/?t=hotsearch&channel=0", WebCodeGetter.FetchPolicy.LocalReturn_NetRefresh);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts the shared PlayerActivity.playbackState, marked "resume", to every EventBus
        // subscriber of that type.
        PlayerActivity.playbackState.status = "resume";
        EventBus.getDefault().post(PlayerActivity.playbackState);
    }

    public void init() {
        // Registered before the pager adapter creates the fragments, so their start events reach
        // the two fragment-start subscribers below.
        EventBus.getDefault().register(this);
        // Replies carry this activity as their tag, which the result handlers check.
        presenter = new WebCodeGetter(this, this);
        prefs = app.prefs.XmlPreferences.open(this, "themes");
        themeIndex = prefs.getInt("theme", 0);
        colorful = prefs.getBoolean("colorful", true);
        binding.statusBar.setPadding(0, (int) app.ads.StatusBarHelper.getStatusBarHeight(this), 0, 0);
        historyManager = new SearchDao(new app.prefs.DatabasePathContext(this));
        suggestions = new ArrayList();
        cachedList = new ArrayList();
        ImageLoaderConfiguration config = ImageDisplayOptions.createConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        historyFlow = binding.hotSearch;
        refreshLayout = binding.swipeLayout;
        searchView = binding.actionBar.searchWord;
        scrollView = binding.scrollIndex;
        resultLayout = binding.searchIndex;
        historyLayout = binding.historySearch;
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("影片名、明星、导演");
        GradientDrawable gD = new GradientDrawable();
        // A corner radius of half the layout height gives the search box rounded ends.
        gD.setCornerRadius(searchView.getLayoutParams().height / 2);
        gD.setColor(getResources().getColor(R.color.backgroundShallowColor));
        searchView.setBackground(gD);
        // The inner query text field is shrunk to 12dip, and its plate background is made
        // transparent so the rounded drawable above shows through.
        AutoCompleteTextView textView = ((AutoCompleteTextView) searchView.findViewById(com.kwad.sdk.R.id.search_src_text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        searchView.findViewById(com.kwad.sdk.R.id.search_plate).setBackgroundColor(Color.parseColor("#00000000"));
        viewPager = binding.viewPager;
        // Page 0 is SearchFragment and page 1 is SearchSourceFragment; showSourcePage and
        // dispatchPendingQuery rely on this order.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new SearchFragment());
        fragmentList.add(new SearchSourceFragment());
        FragmentManager fm = getSupportFragmentManager();
        TabPagerAdapter adapterViewPager = new TabPagerAdapter(fm, fragmentList);
        viewPager.setAdapter(adapterViewPager);
        refreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        // The refresh spinner alternates theme colors 2 and 1.
        refreshLayout.setColorSchemeColors(
                (Integer) DorveLix.ThemeColors.getTheme(themeIndex)[2],
                (Integer) DorveLix.ThemeColors.getTheme(themeIndex)[1],
                (Integer) DorveLix.ThemeColors.getTheme(themeIndex)[2],
                (Integer) DorveLix.ThemeColors.getTheme(themeIndex)[1]);
        refreshLayout.setOnRefreshListener(() -> loadHotSearch());
        // With 10 pairs, a random value of 0.73 gives 7, so the first chips get pairs 7, 8, 9 and
        // then wrap to 0.
        colorCursor = (int) (Math.random() * gradientColors.length);
        startIndex = colorCursor;
        populateHistory();
        Intent intent = getIntent();
        if (intent.hasExtra("firstSearchSource")) {
            firstSearchSource = intent.getBooleanExtra("firstSearchSource", false);
        }
        // Passing true submits at once through onQueryTextSubmit. Unless both fragments have
        // already reported in, the query is stored in pendingQuery.
        if (intent.hasExtra("searchName")) {
            String searchName = intent.getStringExtra("searchName");
            searchView.setQuery(searchName, true);
        }
    }

    private void loadHotSearch() {
        // A refresh already in flight, including the one started in onCreate, makes pulls do
        // nothing.
        if (loading) return;
        // Refreshed chips start again from color pair 0, unlike the random start in init.
        colorCursor = 0;
        refreshLayout.setRefreshing(true);
        // Old chips are removed before populateHistoryFlow appends the new ones.
        historyFlow.removeAllViews();
        loading = true;
        presenter.getWebCode(0,"https://v.qq.com/biu/ranks/?t=hotsearch&channel=0");
    }

    /**
     * Index 1 is the SearchSourceFragment page.
     */
    public final void showSourcePage() {
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if registered, and any throwable from EventBus is swallowed.
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSourceFragmentStart(SearchSourceFragment fragment) {
        sourceFragment = fragment;
        fragment.setPreselectedSource(timestamp);
        sourceFragment.setFirstSearchSource(firstSearchSource);
        dispatchPendingQuery();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSogouFragmentStart(SearchFragment fragment) {
        sogouFragment = fragment;
        fragment.setSearchListener(callback);
        dispatchPendingQuery();
    }

    /**
     * Does nothing until both fragment references are set. The pending query is sent to both
     * fragments and cleared, so it is delivered once. The switch to page 1 happens on every call
     * with both fragments set while firstSearchSource is true, even with no pending query.
     */
    public void dispatchPendingQuery() {
        if (sourceFragment != null && sogouFragment != null) {
            if (pendingQuery != null) {
                sogouFragment.searchKeyword(pendingQuery);
                sourceFragment.selectSource(pendingQuery);
                pendingQuery = null;
            }
            if (firstSearchSource) {
                viewPager.setCurrentItem(1);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo info) {
        // Replies tagged with other objects are ignored. Code 0 is the ranking HTML and code 1 is
        // the suggestion JSONP.
        if (info.getTag() != this) return;
        switch (info.getCode()) {
            case 0:
                parseHotHtml(info);
                break;
            case 1:
                parseHotJson(info);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo errorInfo) {
        // Only code-0 failures are handled; suggestion failures are ignored. The toast appears
        // only when a network is available, and the spinner and loading flag are reset so a pull
        // can retry.
        if (errorInfo.getTag() != this) return;
        switch (errorInfo.getCode()) {
            case 0:
                if (app.ads.NetworkUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, "数据获取失败！", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                break;
        }
    }

    public void parseHotHtml(ResultInfo info) {
        // Cleared first so a refresh does not append to the previous titles.
        suggestions.clear();
        try {
            String html = info.getSource();
            // Captures the title attribute of anchor tags whose attributes include the search-link
            // path.
            Pattern p = Pattern.compile("<a[^>]+v\\.qq\\.com/x/search[^>]+title=\"([^\"]+)\"");
            Matcher m = p.matcher(html);
            // Stops once 10 titles are kept. For example, the title " 《Foo》 Bar-2 " trims to
            // "《Foo》 Bar-2", loses the marks to become "Foo Bar2", and keeps the first token
            // "Foo".
            while (m.find() && suggestions.size() < 10) {
                String text = m.group(1).trim().replaceAll("<|>|《|》|-", "");
                String firstToken = text.split(" ")[0];
                // An empty first token, as in "《》 X", which becomes " X", is skipped, and so are
                // repeated titles.
                if (!firstToken.isEmpty() && !suggestions.contains(firstToken)) {
                    suggestions.add(firstToken);
                }
            }
            // With no titles the hot-search section keeps its current visibility.
            if (!suggestions.isEmpty()) {
                populateHistoryFlow();
                binding.hotSearchParent.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs after the try, so the spinner and loading flag reset even when parsing throws.
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    public void parseHotJson(ResultInfo info) {
        String result1 = info.getSource();
        // Strips the JSONP wrapper by keeping text from the first "{" to the last "}", so
        // "__jp123({...});" becomes "{...}".
        String result = result1.substring(result1.indexOf("{"), result1.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // An empty "data" array yields an empty hotWords, which refreshHotWordsView turns into
            // a hidden list.
            if (jsonArray.length() == 0) {
                hotWords = new String[0];
            } else {
                hotWords = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    hotWords[i] = jo.getString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called whether or not the JSON parsed.
        refreshHotWordsView();
    }

    public void populateHistoryFlow() {
        for (int i = 0; i < suggestions.size(); i++) {
            // Inflated against historyFlow without attaching, so it gets the flexbox layout params
            // and is attached only by addView below.
            FlowItemBinding flowItemBinding = FlowItemBinding.inflate(getLayoutInflater(), historyFlow, false);
            TextView textView = flowItemBinding.text;
            textView.setText((String) suggestions.get(i));
            // Each chip consumes the next color pair.
            setItemBackground(textView);
            historyFlow.addView(flowItemBinding.getRoot());
        }
    }

    public void refreshHotWordsView() {
        // A null or empty array hides the suggestion list rather than clearing it.
        if (hotWords == null || hotWords.length == 0) {
            scrollView.setVisibility(View.GONE);
        } else {
            resultLayout.removeAllViews();
            // The build is posted to run after the current message; populateHotWords clears the
            // layout again before adding rows.
            resultLayout.post(() -> populateHotWords());
        }
    }

    public final void populateHotWords() {
        resultLayout.removeAllViews();
        for (int i = 0; i < hotWords.length; i++) {
            SearchIndexItemBinding searchIndexItemBinding = SearchIndexItemBinding.inflate(getLayoutInflater());
            searchIndexItemBinding.text.setText(hotWords[i]);
            // The tag is the row index, which onClick uses to read hotWords.
            searchIndexItemBinding.inputIcon.setTag(i);
            searchIndexItemBinding.infoIcon.setImageTintList(ColorStateList.valueOf((Integer) DorveLix.ThemeColors.getTheme(themeIndex)[2]));
            resultLayout.addView(searchIndexItemBinding.getRoot());
        }
        // The list is shown only while the search field has focus. Submitting clears focus, so
        // replies that arrive late stay hidden.
        if (searchView.hasFocus()) {
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Opens AppHomeActivity when ActivityChecker reports it not running, then
                // finishes; the same path is used by onKeyDown for the back key.
                if (!app.ads.ActivityChecker.isActivityRunning(SearchActivity.this, AppHomeActivity.class.getName())) {
                    Intent intent = new Intent(SearchActivity.this, AppHomeActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.search_go:
                onQueryTextSubmit(searchView.getQuery().toString());
                break;
            case R.id.search_remove_all_history:
                showClearHistoryDialog();
                break;
            case R.id.search_history_delete:
                // The delete button's tag is the history text set in populateHistory.
                String name2 = (String) v.getTag();
                removeHistory(name2);
                break;
            case R.id.item_flow_name:
                TextView tv = (TextView) v;
                String name = tv.getText().toString();
                searchView.setQuery(name, true);
                break;
            case R.id.item_history_search:
                TextView textView = v.findViewById(R.id.item_history_search_info);
                String query = textView.getText().toString();
                searchView.setQuery(query, true);
                break;
            // Passing false fills the field without submitting. The text change then goes through
            // onQueryTextChange, which requests suggestions for it.
            case R.id.item_search_index_input:
                int index = (int) v.getTag();
                searchView.setQuery(hotWords[index], false);
                break;
            case R.id.item_search_index_text:
                TextView textView1 = (TextView) v;
                String search = textView1.getText().toString();
                searchView.setQuery(search, true);
                break;
            default:
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (!app.ads.ActivityChecker.isActivityRunning(SearchActivity.this, AppHomeActivity.class.getName())) {
            startActivity(new Intent(SearchActivity.this, AppHomeActivity.class));
        }
        finish();
        return true;
    }

    public void showClearHistoryDialog() {
        AlertDialogWrapper alert = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        alert.setMessage("确认清空？");
        // Clears the stored history and rebuilds; with no records, populateHistory hides the
        // history section.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "清空", (dialog, which) -> {
            historyManager.clearSearch();
            historyList = new ArrayList<>();
            populateHistory();
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                (dialog, which) -> onCancelClick(dialog, which));
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(((Integer) DorveLix.ThemeColors.getTheme(themeIndex)[1]).intValue());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(((Integer) DorveLix.ThemeColors.getTheme(themeIndex)[2]).intValue());
    }

    /**
     * Does nothing.
     */
    public static void onCancelClick(DialogInterface dialog, int which) {
    }

    public void populateHistory() {
        // Lists ids 0 through getMaxId() and reverses them. Since saveHistory gives each new
        // record the current max id plus one, this puts the newest first when listSearch returns
        // records in id order.
        int historyItem = historyManager.getMaxId();
        historyList = historyManager.listSearch(0, historyItem);
        Collections.reverse(historyList);
        // No records hides the whole history section, leaving the old rows in place.
        if (historyList.size() <= 0) {
            binding.historyLayout.setVisibility(View.GONE);
            return;
        }
        binding.historyLayout.setVisibility(View.VISIBLE);
        // Old rows are removed so rebuilding does not duplicate them.
        historyLayout.removeAllViews();
        for (int i = 0; i < historyList.size(); i++) {
            SearchHistoryItemBinding historyItemBinding = SearchHistoryItemBinding.inflate(getLayoutInflater());
            historyItemBinding.info.setText(((SearchRecord) historyList.get(i)).getInfo());
            historyItemBinding.deleteButton.setTag(((SearchRecord) historyList.get(i)).getInfo());
            historyLayout.addView(historyItemBinding.getRoot());
        }
    }

    public void removeHistory(String info) {
        // Text with no stored record leaves the history unchanged.
        Integer historyItem = historyManager.getIdByInfo(info);
        if (historyItem != null) {
            Integer[] historyItemList = new Integer[]{historyItem};
            historyManager.deleteSearchByIds(historyItemList);
            populateHistory();
        }
    }

    public void setItemBackground(View layout) {
        // Wraps the cursor, so after pair 9 the next chip uses pair 0.
        if (colorCursor >= gradientColors.length) {
            colorCursor = 0;
        }
        GradientDrawable shapeDrawable;
        // With colorful off, every chip uses theme colors 2 then 1 at full alpha. With it on, the
        // pair at colorCursor is used at alpha 200 of 255. The cursor advances in both cases.
        if (!colorful) {
            shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{(Integer) DorveLix.ThemeColors.getTheme(themeIndex)[2], (Integer) DorveLix.ThemeColors.getTheme(themeIndex)[1]});
            shapeDrawable.setCornerRadius(15);
            shapeDrawable.setAlpha(255);
        } else {
            shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{Color.parseColor(gradientColors[colorCursor][1]), Color.parseColor(gradientColors[colorCursor][0])});
            shapeDrawable.setCornerRadius(15);
            shapeDrawable.setAlpha(200);
        }
        layout.setBackground(shapeDrawable);
        colorCursor++;
    }

    public void saveHistory(String query) {
        // An existing record with the same text is deleted first, so a repeated query appears once
        // and moves to the top. For example, "foo" at id 3 with a max id of 7 is reinserted as id
        // 8.
        Integer historyId = this.historyManager.getIdByInfo(query);
        if (historyId != null) {
            Integer[] historyItemList = new Integer[]{historyId};
            this.historyManager.deleteSearchByIds(historyItemList);
        }
        SearchRecord historyItem = new SearchRecord();
        int maxId = historyManager.getMaxId() + 1;
        historyItem.setId(maxId);
        historyItem.setInfo(query);
        historyManager.insertSearch(historyItem);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty or whitespace-only queries return false and change nothing.
        if (query.equals("") || query.matches("\\s*")) return false;
        // The query is forwarded now if both fragments exist, or kept for dispatchPendingQuery
        // otherwise.
        if (sourceFragment != null && sogouFragment != null) {
            sogouFragment.searchKeyword(query);
            sourceFragment.selectSource(query);
        } else {
            pendingQuery = query;
        }
        // Hides the suggestion list and the hot-search/history area and shows the result pager.
        scrollView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        saveHistory(query);
        // Dropping focus keeps a late populateHotWords from showing the suggestion list over the
        // results.
        searchView.clearFocus();
        searchView.setFocusable(false);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Non-empty text that is all whitespace makes no request. Other text builds a suggestion
        // URL with the encoded text and a callback name ending in the current millis, requested as
        // code 1.
        if (newText.length() > 0) {
            if (newText.matches("\\s*")) return false;
            long time = System.currentTimeMillis();
            String url = "https://suggest.video.iqiyi.com/?key=" + Uri.encode(newText) + "&if=mobile&platform=31&ppuid=&callback=__jp" + time;
            presenter.getWebCode(1,url);
        } else {
            // Clearing the text returns to the hot-search/history view and reloads history, which
            // now includes any query saved since.
            refreshLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            populateHistory();
        }
        return true;
    }

    /**
     * Implemented by the callback field and given to SearchFragment, which calls onSearchEnd to
     * bring up the source page.
     */
    public interface Callback {
        void onSearchEnd();
    }

}

/*
 * Shows a paged grid of film and TV cards fetched from either a douban.com JSON endpoint or a
 * wapv.sogou.com list page, with filter rows, four quick-pick zone cards and a tips banner as list
 * headers. Requests go through WebCodeGetter tagged with this fragment, and results come back on
 * the main thread through EventBus, where the code 1193046 marks a first-page load and 140084 a
 * next page. First pages feed handleInitialResponse, which replaces the cards and builds the
 * filters once, while later pages feed handleListResponse, which appends. The isLoading and
 * isRequesting flags gate user actions so that one load runs at a time, and a failed first load
 * swaps to the spare URL once before showing the error tips.
 */
package PelsaNia;

import DorveLix.ThemeColors;

import app.remote.ConfigManager;

import app.ads.DensityUtil;
import app.ads.ScreenUtils;
import app.ads.QueryParamUtils;

import app.dns.WebCodeGetter;
import app.dns.ResultInfo;
import app.dns.ErrorInfo;

import app.activity.dialog.VipActivityDialog;
import app.activity.AppSimpleWebViewActivity;
import app.config.ArrayCallback;
import app.config.ObjectCallback;
import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;
import app.image.ImageDisplayOptions;
import app.folder.VideoCardAdapter;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.cyriro.hghkf.Widget.WrapRecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MoreFragment extends LazyLoadFragment {
    /**
     * Current request address; selectFilter rewrites it, showLoadFailed swaps it with spareUrl,
     * and its douban.com host decides which parsing path and page size apply.
     */
    public String url;
    public String spareUrl;
    public String type;
    public boolean useCache;
    public boolean colorful;
    /**
     * Index into the "inform" config array, used to pick this page's tips entry.
     */
    public int pageIndex;
    /**
     * Next entry of colorPairs for quick-pick cards; starts at a random index and wraps in
     * applyColorfulBackground.
     */
    public int colorIndex;
    public int themeIndex;
    public SharedPreferences themePrefs;

    /**
     * Set while a first-page load or filter reload is in flight, and cleared once its response or
     * failure is handled.
     */
    public boolean isLoading;
    /**
     * Records whether a finger is on the list, so the scroll listener can tell drags from flings.
     */
    public boolean isTouching;
    /**
     * Set while a next-page request is in flight; loadNextPage sets it and handleListResponse or
     * the failure handler clears it.
     */
    public boolean isRequesting;
    /**
     * While true, scroll events are ignored until the list moves past position 1; see the scroll
     * listener in updateAdapter.
     */
    public boolean refreshEnabled;
    /**
     * Becomes true after the one swap to spareUrl and is never reset, so a fragment falls back at
     * most once.
     */
    public boolean usingSpareUrl = false;

    public View tipsView;
    /**
     * Raw filter data from the last first-page response; null means none is pending, and
     * buildFilters nulls it after the sogou rows are built.
     */
    public JSONArray filterList;
    /**
     * Titles from the "forbid" config mapped to their year and category; null until that config
     * has loaded.
     */
    public JSONObject forbiddenFilms;
    /**
     * Query parameters taken from the sogou page state; loadNextPage and selectFilter rebuild
     * request URLs from it.
     */
    public JSONObject requestParams;
    public JSONObject adObject;

    public LinearLayout filterLayout;
    public View filterHeader;
    public LinearLayout rapidScreeningLayout;
    public LinearLayout errorTipsLayout;

    public SwipeRefreshLayout swipeRefresh;
    public GridLayoutManager layoutManager;
    public WrapRecyclerView recyclerView;
    public VideoCardAdapter adapter;
    public ConfigManager configManager;
    public WebCodeGetter dataPresenter;
    public ImageLoader imageLoader;

    /**
     * Douban sort codes mapped to the labels shown in the sort row; selectFilter maps a label back
     * to its code.
     */
    public static final HashMap sortNames = new HashMap<String, String>();
    /**
     * Filter row name to chosen value for douban requests; values accumulate across taps and are
     * joined into the tags parameter.
     */
    public final HashMap selectedFilters = new HashMap<String, String>();

    /**
     * Items dropped from received pages by parse errors or filtering; added to titles.size() so
     * paging offsets count every item the server sent.
     */
    public int skipCount;
    /**
     * Parallel lists with one entry per card at the same index; resetData replaces them with new
     * lists instead of clearing them.
     */
    public ArrayList titles, links, pictures, scores, years;

    static {
        sortNames.put("U", "近期热度");
        sortNames.put("R", "首播时间");
        sortNames.put("S", "高分优先");
    }

    public MoreFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_more;
    }

    @Override
    public void initViews(View view) {
        // Paired with unregistering in onDestroy; results meant for other fragments are dropped by
        // the tag checks in the subscribers.
        EventBus.getDefault().register(this);

        configManager = ConfigManager.getInstance(getContext());
        themePrefs = XmlPreferences.open(getContext(), "themes");
        themeIndex = themePrefs.getInt("theme", 0);
        colorful = themePrefs.getBoolean("colorful", true);
        SharedPreferences preferences = XmlPreferences.open(getActivity(), "setting");
        useCache = preferences.getBoolean("webCodeUseCache", true);

        // Starts with empty item lists so the parsers can append from the first response.
        resetData();
        ImageLoaderConfiguration imageOptions = ImageDisplayOptions.createConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageOptions);


        // Quick-pick container, built in code and kept hidden until addRapidScreeningItems fills
        // it.
        rapidScreeningLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp5 = DensityUtil.dpToPx(getContext(), 5);
        layoutParams.setMargins(dp5, dp5, dp5, dp5);
        rapidScreeningLayout.setLayoutParams(layoutParams);
        rapidScreeningLayout.setOrientation(LinearLayout.HORIZONTAL);
        rapidScreeningLayout.setBackgroundResource(R.drawable.bg_yd_card);
        rapidScreeningLayout.setVisibility(View.GONE);

        // Filter rows are added to filtrate_layout later by buildFilters; the header stays hidden
        // until then.
        filterHeader = getLayoutInflater().inflate(R.layout.item_header_filtrate, null);
        filterHeader.setVisibility(View.GONE);
        filterLayout = filterHeader.findViewById(R.id.filtrate_layout);

        //RecyclerView
        recyclerView = view.findViewById(R.id.fragment_main_recyclerview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // One column per 110dp of screen width, rounded down; for example a 1080 px screen at
        // density 3 gives 1080 / 330 = 3 columns.
        layoutManager = new GridLayoutManager(getContext(), ScreenUtils.getScreenWidth(getActivity()) / DensityUtil.dpToPx(getContext(), 110));
        recyclerView.setLayoutManager(layoutManager);

        //刷新控件
        errorTipsLayout = view.findViewById(R.id.fragment_more_error_tips);
        errorTipsLayout.setOnClickListener(this::onTipsClick);

        swipeRefresh = view.findViewById(R.id.more_swip_layout);
        // BOTH lets a pull-down trigger onRefresh and a pull-up trigger onLoadMore.
        swipeRefresh.setMode(SwipeRefreshLayout.Mode.BOTH);
        // Progress colors alternate between entries 2 and 1 of the current theme.
        swipeRefresh.setColorSchemeColors(
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1],
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1]);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        swipeRefresh.setOnLoadListener(this::onLoadMore);

        refreshEnabled = true;
        // Random start so quick-pick cards do not always open with the same color pair; colorPairs
        // is an instance field, so it is already set here.
        colorIndex = new Random().nextInt(colorPairs.length);
    }

    @Override
    public void loadData() {
        // Runs after initViews, so swipeRefresh and the other views used by loadInitialData
        // already exist.
        Bundle arguments = getArguments();

        // Without arguments there is no URL to load, so the fragment stays empty apart from a
        // toast.
        if (null == arguments) {
            Toast.makeText(requireContext(), "懒加载失败，请联系作者！", Toast.LENGTH_LONG).show();
            return;
        }

        type = arguments.getString("type");
        url = arguments.getString("url");
        // Null when no spare is passed, which makes showLoadFailed go straight to the error tips.
        spareUrl = arguments.getString("urlSpare", null);
        pageIndex = arguments.getInt("pageIndex");

        // An empty object by default, so getTipsView can call showTips even without ad data; a
        // malformed string also leaves it empty.
        adObject = new JSONObject();
        if (arguments.containsKey("adObject")) {
            try {
                adObject = new JSONObject(arguments.getString("adObject"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The presenter is tagged with this fragment, which the EventBus subscribers compare
        // against to ignore results of other pages.
        dataPresenter = new WebCodeGetter(this, getContext());
        loadInitialData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Failures of next-page requests only stop the spinners and show a hint, keeping the loaded
     * cards; failures of first pages go to showLoadFailed, which may switch source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo requestError) {
        if (requestError.getTag() != this) {
            return;
        }

        switch (requestError.getCode()) {
            case 140084:
                isLoading = false;
                isRequesting = false;
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setLoading(false);

                // The message is checked for the douban.com host: there a failed page is reported
                // as too many requests, otherwise as the end of the list.
                if (requestError.getMessage().contains("douban.com")) {
                    Snackbar.make(requireContext(), recyclerView, "太快了，慢一点，请稍后重试！", Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(requireContext(), recyclerView, "没有更多了！", Snackbar.LENGTH_SHORT).show();

                }
                break;
            case 1193046:
                showLoadFailed();
        }
    }

    /**
     * Dispatches by request code: 1193046 replaces the list from a first page, 140084 appends a
     * next page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo resultInfo) {
        if (resultInfo.getTag() != this) {
            return;
        }

        switch (resultInfo.getCode()) {
            case 1193046:  //豆瓣和搜狗页面成功
                handleInitialResponse(resultInfo);
                break;
            case 140084:  //翻页列表
                handleListResponse(resultInfo);
                break;
        }
    }

    /**
     * A null forbiddenFilms means the forbid config never loaded, so the whole first load is
     * redone; otherwise only the page is fetched again from the network.
     */
    private void onTipsClick(View v) {
        if (isRequesting || isLoading) {
            return;
        }
        if (forbiddenFilms == null) {
            loadInitialData();
        } else {
            loadLocalFallback();
        }
    }


    private void onRefresh() {
        if (isRequesting || isLoading) {
            return;
        }
        loadLocalFallback();
    }

    private void onLoadMore() {
        if (isRequesting || isLoading) {
            return;
        }

        loadNextPage();
    }

    /**
     * Busy checks come first so a tap during a load is ignored rather than queued.
     */
    private void onFilterClick(View v) {
        if (isRequesting || isLoading) {
            return;
        }

        // isLoading stays set until handleInitialResponse or showLoadFailed handles the reload
        // that selectFilter starts.
        isLoading = true;
        swipeRefresh.setRefreshing(true);

        //上级的上级
        LinearLayout parentLayout = (LinearLayout) (v.getParent().getParent());

        // Each row LinearLayout carries its filter name as tag, set in buildFilters; the clicked
        // button sits in a wrapper inside that row, hence the two getParent calls.
        String filterName = (String) parentLayout.getTag();
        String filterValue = ((Button) v).getText().toString();

        // Every button in the row is reset first so only the clicked one ends up highlighted.
        int childCount = parentLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Button childButton = parentLayout.getChildAt(i).findViewById(R.id.tips_button);
            resetButtonStyle(childButton);
        }

        setSelectedButton(v.findViewById(R.id.tips_button));

        //重置数据并更新请求地址
        resetData();
        // resetData must run before selectFilter so the reply fills empty lists instead of
        // appending to the old results.
        selectFilter(filterName, filterValue);
    }

    /**
     * A quick-pick card selects the same filter as the matching button in the row whose tag equals
     * the container's tag, which addRapidScreeningItems sets to "zone".
     */
    public final void onRapidScreeningClick(View view) {
        if (isRequesting || isLoading) {
            return;
        }

        isLoading = true;
        swipeRefresh.setRefreshing(true);

        String tag = (String) rapidScreeningLayout.getTag();
        String filterValue = ((TextView) view.findViewById(R.id.item_more_rapid_screening_name)).getText().toString();

        resetData();
        selectFilter(tag, filterValue);

        // findViewWithTag searches the header tree for the row built with this tag; buildFilters
        // adds that row before it creates the quick-pick cards.
        LinearLayout layout = filterHeader.findViewWithTag(tag);

        for (int i = 0; i < layout.getChildCount(); i++) {
            Button childButton = layout.getChildAt(i).findViewById(R.id.tips_button);
            if (childButton.getText().toString().equals(filterValue)) {
                setSelectedButton(childButton);

                HorizontalScrollView parent = (HorizontalScrollView) layout.getParent();
                // Posted so the scroll runs after layout, when the button's wrapper has its final
                // left position.
                parent.post(() -> scrollToButton(parent, childButton));
            } else {
                resetButtonStyle(childButton);
            }
        }

        //滚动到筛选列表顶部
        layoutManager.scrollToPositionWithOffset(1, 0);
    }

    /**
     * Both snackbar actions reuse showLoadFailed, which swaps url and spareUrl while usingSpareUrl
     * is still false.
     */
    public final void onSwitchSourceRetry(View view) {
        showLoadFailed();
    }

    public final void onSwitchSourceClick(View view) {
        showLoadFailed();
    }

    /**
     * Returns false so the touch still reaches the RecyclerView's own scrolling; it only records
     * whether a finger is down.
     */
    public final boolean onRecyclerTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;
            case MotionEvent.ACTION_UP:
                isTouching = false;
                break;
        }

        return false;
    }

    /**
     * Called when scrolling stops; asks for the next page only when the last row is visible and
     * the first page came back full.
     */
    public void loadMoreIfNeeded() {
        if (null == adapter) {
            return;
        }

        // Turned into a 1-based count so it can be compared with the total number of adapter rows.
        int lastPosition = layoutManager.findLastVisibleItemPosition() + 1;

        // links grows in step with titles, so this is the card count plus header and footer rows.
        int adapterCount = links.size() + recyclerView.getHeaderCount() + recyclerView.getFooterCount();

        // Expected page size: 20 items per douban page and 15 per sogou page.
        int pageRowCount = url.contains("douban.com") ? 20 : 15;

        //滚动到底了，并且不是第一次加载第一页
        if (titles.size() + skipCount >= pageRowCount) {
            // For example, with 18 douban cards, 2 skipped items, 3 header rows and no footer, 20
            // >= 20 passes and adapterCount is 21, so a load starts only when the last visible
            // position is 20.
            if (lastPosition != adapterCount) {
                return;
            }

            swipeRefresh.setLoading(true);
            loadNextPage();
        }
    }

    /**
     * Builds the URL of the next page, with start set to the number of items already received, and
     * requests it with code 140084.
     */
    public void loadNextPage() {
        isRequesting = true;
        String nextUrl = addRequestHeaders(url);

        if (nextUrl.contains("douban.com")) {
            Pattern pattern = Pattern.compile("start=\\d*");
            Matcher matcher = pattern.matcher(nextUrl);
            // Only the first start parameter is rewritten and a URL without one is sent unchanged;
            // for example start=0 with 20 cards and 0 skipped becomes start=20.
            nextUrl = matcher.replaceFirst("start=" + (titles.size() + skipCount));
            dataPresenter.getWebCode(140084, nextUrl);
        } else {
            // requestParams comes from a parsed sogou first page; without it no next-page URL can
            // be built, so the load indicator is cleared and nothing is requested.
            if (null == requestParams) {
                isRequesting = false;
                swipeRefresh.setLoading(false);
                return;
            }

            StringBuilder newUrl = new StringBuilder();
            newUrl.append(System.getProperty("websearch.prefix", "https://") + "wapv.sogou.com/napi/video/classlist?");
            Iterator<String> iterator = requestParams.keys();

            while (iterator.hasNext()) {
                String name = iterator.next();
                // uuid is left out of next-page URLs, while selectFilter keeps it.
                if (name.equals("uuid")) {
                    continue;
                }

                try {
                    String value = requestParams.getString(name);

                    // Values stored as JSON array text are sent as their first element only.
                    if (value.startsWith("[")) {
                        value = new JSONArray(value).get(0).toString();
                    }

                    newUrl.append(name).append("=").append(URLEncoder.encode(value, "utf-8"));

                    // Separators go between parameters, judged by whether more keys follow.
                    if (iterator.hasNext()) {
                        newUrl.append("&");
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            Pattern pattern = Pattern.compile("start=\\d*");
            Matcher matcher = pattern.matcher(newUrl.toString());

            // As for douban, start counts cards plus skipped items, so each server item is fetched
            // once.
            nextUrl = matcher.replaceFirst("start=" + (titles.size() + skipCount));
            dataPresenter.getWebCode(140084, nextUrl);
        }
    }

    /**
     * Runs two independent config loads: "forbid" gates the first-page fetch, and "inform" only
     * updates the tips banner.
     */
    public void loadInitialData() {
        // The spinner and isLoading are set before the async config load so user actions stay
        // blocked meanwhile.
        swipeRefresh.setRefreshing(true);
        isLoading = true;
        errorTipsLayout.setVisibility(View.GONE);
        configManager.loadConfig("forbid", true, new ObjectCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                onObjectLoaded((JSONObject) resultObject);
            }

            public void onObjectLoaded(JSONObject object) {
                // Assigned before any page is parsed, so isFiltered can use it for the first page.
                forbiddenFilms = object;
                // The page is fetched only while the RecyclerView has no child views; a retry
                // after rows are shown reloads the config but not the page.
                if (recyclerView.getChildCount() == 0) {
                    String nextUrl = addRequestHeaders(url);

                    if (useCache) {
                        // cacheFile may return null; then the age check is skipped and the
                        // refreshing policy is used.
                        File file = WebCodeGetter.cacheFile(requireContext(), nextUrl);

                        if (file != null && file.exists()) {
                            long modifyTime = file.lastModified();
                            long now = System.currentTimeMillis();
                            long diff = now - modifyTime;
                            // 48 hours is 172,800,000 ms; for example a cache written 30 hours ago
                            // gives 108,000,000 ms, under the limit, so the
                            // LocalReturn_NetSaveWhenFirst policy is used.
                            long twoDays = 48 * 60 * 60 * 1000;
                            if (diff < twoDays) {
                                dataPresenter.getWebCodeWithPolicy(1193046, nextUrl, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst);
                                return;
                            }
                        }
                    }

                    // Reached when caching is off, no cache file exists, or the file is 48 hours
                    // old or more.
                    dataPresenter.getWebCodeWithPolicy(1193046, nextUrl, WebCodeGetter.FetchPolicy.LocalReturn_NetRefresh);
                }
            }

            @Override
            public void onFailure(String error) {
                // A failed forbid config counts as a failed first load, so it may switch to the
                // spare URL.
                showLoadFailed();
            }
        });


        configManager.loadConfig("inform", false, new ArrayCallback() {
            @Override
            public void onSuccess(Object resultArray) {
                onArrayLoaded((JSONArray) resultArray);
            }

            public void onArrayLoaded(JSONArray array) {
                // The tips entry is picked by this page's index; an array shorter than pageIndex +
                // 1 leaves the banner as it is.
                if (array.length() > pageIndex) {
                    try {
                        // showTips does nothing until getTipsView has inflated the banner, which
                        // happens when the first page reaches updateAdapter.
                        showTips(array.getJSONObject(pageIndex));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });


    }

    /**
     * Parses a first page into the card lists, builds the filter rows once and shows the cards;
     * the caller must have emptied the lists beforehand, since the items are appended.
     */
    public void handleInitialResponse(ResultInfo resultInfo) {
        if (resultInfo.getMessage().contains("douban.com")) {
            JSONArray jsonItems;
            try {
                String jsonString = resultInfo.getSource();
                JSONObject rootJsonObject = new JSONObject(jsonString);
                jsonItems = rootJsonObject.getJSONArray("items");
                // true selects the douban field layout in parseItems.
                parseItems(jsonItems, true);

                try {
                    // Douban TV tag names come from this nested path; when it is missing
                    // filterList keeps its old value, and buildFilters for non-film douban pages
                    // needs it.
                    filterList = rootJsonObject.getJSONArray("recommend_categories").getJSONObject(0).getJSONArray("data").getJSONObject(1).getJSONArray("tags");
                } catch (JSONException ignored) {

                }

                buildFilters();
            } catch (Exception e) {
                showLoadFailed();
                // showLoadFailed clears isLoading, which is set again only when loadLocalFallback
                // started a reload from the spare URL; then the list update below is skipped so
                // that reply can handle it.
                if (isLoading) return;
            }
        } else {
            String initialStr = resultInfo.getSource();
            // The page state JSON is taken lazily from "window.__INITIAL_STATE__=" up to the first
            // "};(function". If nothing matches, nothing is parsed, but the flags below are still
            // cleared.
            String patternStr = "window\\.__INITIAL_STATE__=(.*?\\});\\(function";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(initialStr);

            if (matcher.find()) {
                try {
                    String jsonString = matcher.group(1);
                    JSONObject rootJsonObject = new JSONObject(jsonString);
                    // $params holds the query of the current list and is kept for paging and
                    // filter changes.
                    JSONObject jsonList = rootJsonObject.getJSONObject("list").getJSONObject("searchData");
                    requestParams = jsonList.getJSONObject("$params");

                    JSONArray jsonItems = jsonList.getJSONArray("results");
                    parseItems(jsonItems, false);

                    // Filters are read after the items, so a missing filter_list still raises an
                    // exception that is handled as a failed load.
                    filterList = jsonList.getJSONObject("list").getJSONArray("filter_list");
                    buildFilters();
                } catch (Exception e) {
                    showLoadFailed();
                    if (isLoading) return;
                }
            }
        }

        // This runs after success and after a failure that started no reload, so the spinner and
        // isLoading are reset once the first page is handled.
        updateAdapter();
        // The spinner and isLoading are reset here, not by loadLocalFallback or selectFilter that
        // started the load.
        swipeRefresh.setRefreshing(false);
        isLoading = false;
    }

    /**
     * Appends a next page to the card lists and clears the load flags at the end, whether parsing
     * worked or not.
     */
    public void handleListResponse(ResultInfo resultInfo) {
        if (resultInfo.getMessage().contains("douban.com")) {
            JSONArray jsonItems;
            try {
                String jsonString = resultInfo.getSource();
                JSONObject rootJsonObject = new JSONObject(jsonString);
                jsonItems = rootJsonObject.getJSONArray("items");
                parseItems(jsonItems, true);

                updateAdapter();

                // buildFilters returns early once rows exist, so this only fills the filters when
                // the first page did not.
                if (filterList != null) {
                    buildFilters();
                }
            } catch (Exception e) {
                // Before the one source swap the snackbar offers a switch action; after it only
                // the failure is reported.
                Snackbar snackbar = Snackbar.make(requireContext(), recyclerView, usingSpareUrl ? "豆瓣数据获取失败！" : "豆瓣获取失败，是否切换为搜狗！", Snackbar.LENGTH_SHORT);
                if (!usingSpareUrl) {
                    snackbar.setAction("切换", this::onSwitchSourceClick);
                }
                snackbar.show();
            }
        } else {
            try {
                String jsonString = resultInfo.getSource();
                JSONObject rootJsonObject = new JSONObject(jsonString);
                // Sogou next pages are plain JSON with a listData object, unlike the first page
                // whose state is taken out of the page text.
                JSONObject listData = rootJsonObject.getJSONObject("listData");
                JSONArray jsonItems = listData.getJSONArray("results");
                parseItems(jsonItems, false);

                updateAdapter();

                if (filterList != null) {
                    buildFilters();
                }

            } catch (Exception e) {
                Snackbar snackbar = Snackbar.make(requireContext(), recyclerView, usingSpareUrl ? "搜狗数据获取失败！" : "搜狗获取失败，是否切换为豆瓣！", Snackbar.LENGTH_SHORT);

                if (!usingSpareUrl) {
                    snackbar.setAction("切换", this::onSwitchSourceRetry);
                }

                snackbar.show();
            }
        }

        swipeRefresh.setLoading(false);
        isRequesting = false;
        isLoading = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Handles a failed first load; the flags are cleared first because loadLocalFallback returns
     * early while either is set.
     */
    public void showLoadFailed() {
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setLoading(false);
        isLoading = false;
        isRequesting = false;

        // Swaps to the spare URL once per fragment; for example a douban url with a sogou spare
        // becomes sogou, and a second failure then shows the error tips.
        if (!usingSpareUrl && !TextUtils.isEmpty(spareUrl)) {
            String temp = url;
            url = spareUrl;
            spareUrl = temp;
            usingSpareUrl = true;

            // Old filter rows and quick-pick cards belong to the other source, so they are dropped
            // and rebuilt from the spare's first page.
            filterList = null;
            filterLayout.removeAllViews();
            rapidScreeningLayout.removeAllViews();

            loadLocalFallback();
        } else {
            errorTipsLayout.setVisibility(View.VISIBLE);
        }
    }

    //重置按钮样式，使之恢复默认状态
    public void resetButtonStyle(Button button) {
        // Restores the unselected look: default text color and no background.
        button.setTextColor(getResources().getColor(R.color.textDefaultColor));
        button.setBackground(null);
    }

    //设置点击的按钮样式
    public void setSelectedButton(Button button) {
        //背景，默认为主题色，圆角弧度为边长一半
        GradientDrawable gd = new GradientDrawable();
        // Half the layout height gives rounded pill ends; for example a 60 px high button gets a
        // 30 px radius.
        gd.setCornerRadius(button.getLayoutParams().height / 2);
        gd.setColor((int) ThemeColors.getTheme(themeIndex)[1]);

        //将文字和背景设置为选中时样式
        button.setTextColor(Color.parseColor("#ffffff"));
        button.setBackground(gd);
    }

    /**
     * Builds a horizontal shake whose keyframes, at fractions of vibrateTime, alternate between
     * -shakeStrength and +shakeStrength and return to zero; for example strength 30 over 3000 ms
     * reaches -30 px at 300 ms, +30 px at 600 ms and rests at 0 at 3000 ms.
     */
    public static ObjectAnimator createShakeAnimator(View view, int shakeStrength, int vibrateTime) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                        Keyframe.ofFloat(0.0f, 0.0f),
                        Keyframe.ofFloat(0.1f, -shakeStrength),
                        Keyframe.ofFloat(0.2f, shakeStrength),
                        Keyframe.ofFloat(0.3f, -shakeStrength),
                        Keyframe.ofFloat(0.5f, shakeStrength),
                        Keyframe.ofFloat(0.7f, -shakeStrength),
                        Keyframe.ofFloat(0.9f, shakeStrength),
                        Keyframe.ofFloat(1f, 0.0f)
                )).setDuration(vibrateTime);
    }
    /**
     * Fills the marquee banner from a tips entry and makes it clickable when the entry carries a
     * link.
     */
    public void showTips(JSONObject tipsObject) {
        // Before getTipsView has inflated the banner there is nowhere to show tips, so calls from
        // the inform config can have no effect.
        if (null == tipsView) {
            return;
        }

        // Unless the entry is marked pushToNewUser or StorageDirs reports stale data, a fixed
        // notice with an about:blank link replaces it.
        boolean isExpired = StorageDirs.isDataStale(getContext());
        if (!tipsObject.optBoolean("pushToNewUser") && !isExpired) {
            try {
                tipsObject = new JSONObject("{\"tips\":\"本网络安全工具不提供自定义数据或订阅！\",\"url\":\"about:blank\"}");
            } catch (JSONException e) {
                e.printStackTrace();
                tipsObject = new JSONObject();
            }
        }

        String tipsText = tipsObject.optString("tips");
        // An entry without tips text also falls back to the fixed notice.
        if (TextUtils.isEmpty(tipsText)) {
            tipsText = "本网络安全工具不提供自定义数据或订阅！";
        }

        TextView textView = tipsView.findViewById(R.id.tips_text);
        String oldTips = textView.getText().toString();

        // Tips text is rendered as HTML, so the comparison below uses the plain text after
        // rendering.
        textView.setText(Html.fromHtml(tipsText));

        String currentTips = textView.getText().toString();

        // The banner shakes only when its visible text changes; the first fill, from empty text,
        // does not shake.
        if (!TextUtils.isEmpty(oldTips) && !TextUtils.equals(oldTips, currentTips)) {
            createShakeAnimator(tipsView, 30, 3000).start();
        }

        // openInApp defaults to true; a missing url gives an empty string, which is not
        // about:blank, so a listener is still set.
        boolean openInApp = tipsObject.optBoolean("openInApp", true);
        String linkUrl = tipsObject.optString("url");

        // An about:blank link sets no listener but does not remove one set by an earlier call.
        if (!linkUrl.equals("about:blank")) {
            tipsView.setOnClickListener(v -> openTipsLink(linkUrl, openInApp, v));
        }
    }

    //提示布局的点击事件
    public final void openTipsLink(String tipsUrl, boolean openInApp, View v) {
        // The special value "activity" opens a VipActivityDialog instead of a web page.
        if (tipsUrl.equals("activity")) {
            new VipActivityDialog(requireContext(), themeIndex);
            return;
        }

        // In-app links open in AppSimpleWebViewActivity; others go to any app handling
        // ACTION_VIEW, with a toast when none does.
        if (openInApp) {
            Intent openUrlActivity = new Intent(getContext(), AppSimpleWebViewActivity.class);
            openUrlActivity.putExtra("url", tipsUrl);
            startActivity(openUrlActivity);
        } else {
            try {
                Intent openExtern = new Intent();
                openExtern.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openExtern.setAction(Intent.ACTION_VIEW);
                openExtern.setData(Uri.parse(tipsUrl));
                startActivity(openExtern);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "无法打开！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Walks every filter row, each a HorizontalScrollView holding one LinearLayout of button
     * wrappers, and returns the first button whose text equals filterValue, or null when no row
     * has it.
     */
    public Button findFilterButton(String filterValue) {
        for (int i = 0; i < filterLayout.getChildCount(); i++) {
            HorizontalScrollView scrollView = (HorizontalScrollView) filterLayout.getChildAt(i);
            LinearLayout typesLayout = (LinearLayout) scrollView.getChildAt(0);

            for (int j = 0; j < typesLayout.getChildCount(); j++) {
                //包裹按钮的布局
                View buttonLayout = typesLayout.getChildAt(j);
                Button button = buttonLayout.findViewById(R.id.tips_button);

                if (button.getText().equals(filterValue)) {
                    return button;
                }
            }
        }

        return null;
    }

    /**
     * Aligns the button's wrapper, whose left edge is measured within the row, with the left edge
     * of the scroll view.
     */
    public static void scrollToButton(HorizontalScrollView parentView, Button selectedButton) {
        View parent = (View) selectedButton.getParent();
        int scrollToX = parent.getLeft();
        parentView.smoothScrollTo(scrollToX, 0);
    }

    /**
     * Ten gradient pairs, each a darker first color and a lighter second; applyColorfulBackground
     * cycles through them.
     */
    public String[][] colorPairs = {
            {"#3578ff", "#6195ff"},
            {"#00d651", "#34f47d"},
            {"#da8a00", "#ffaa16"},
            {"#ff6196", "#ff85ae"},
            {"#1ddca8", "#3ef2c1"},
            {"#a910e8", "#c44af6"},
            {"#7dd81c", "#97ec3d"},
            {"#ff4967", "#ff7289"},
            {"#0aa6c7", "#2ec3e3"},
            {"#ed1fed", "#ff4eff"},
    };

    /**
     * Gives one quick-pick card a rounded gradient and a matching initial color, then moves
     * colorIndex on to the next pair.
     */
    public void applyColorfulBackground(View rapidScreeningLayout) {
        // Wraps the index; for example after the tenth pair colorIndex is 10, so the next card
        // uses pair 0.
        if (colorIndex >= colorPairs.length) {
            colorIndex = 0;
        }

        TextView embellishName = rapidScreeningLayout.findViewById(R.id.item_more_rapid_screening_embellish);
        int embellishNameColor;
        GradientDrawable backgroundDrawable;

        // With colorful off every card uses the theme's colors 2 and 1 instead of the pairs.
        if (!colorful) {
            backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                    new int[]{(int) ThemeColors.getTheme(themeIndex)[2], (int) ThemeColors.getTheme(themeIndex)[1]});
            embellishNameColor = (int) ThemeColors.getTheme(themeIndex)[2];
        } else {
            backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                    new int[]{
                            Color.parseColor(colorPairs[colorIndex][1]),
                            Color.parseColor(colorPairs[colorIndex][0])});
            // The initial letter takes the lighter color of the pair, which is also the gradient's
            // start.
            embellishNameColor = Color.parseColor(colorPairs[colorIndex][1]);
        }

        embellishName.setTextColor(embellishNameColor);
        backgroundDrawable.setCornerRadius(15f);
        rapidScreeningLayout.setBackground(backgroundDrawable);

        colorIndex++;
    }

    /**
     * Adds four quick-pick cards for consecutive entries of listData from a random start; listData
     * needs at least four entries.
     */
    public void addRapidScreeningItems(String tag, List listData) {
        rapidScreeningLayout.setTag(tag);
        String value;

        // The start lies in [0, size - 3), so the fourth card's index stays inside the list; for a
        // 17-entry zone list the start is 0 to 13, and start 13 takes entries 13 to 16.
        int startIndex = (int) (Math.random() * (double) (listData.size() - 3));
        for (int i = 0; i < 4; i++) {
            value = (String) listData.get(startIndex);
            startIndex++;


            // This local view shadows the field; this.rapidScreeningLayout is the container the
            // card is added to.
            View rapidScreeningLayout = LayoutInflater.from(getActivity()).inflate(R.layout.item_more_rapid_screening, this.rapidScreeningLayout, false);
            // Weight 1 at full size shares the container width equally among the four cards.
            rapidScreeningLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            TextView name = rapidScreeningLayout.findViewById(R.id.item_more_rapid_screening_name);
            TextView embellish = rapidScreeningLayout.findViewById(R.id.item_more_rapid_screening_embellish);
            name.setText(value);
            // The embellish text is the value's first character, so values must be non-empty.
            embellish.setText(value.substring(0, 1));
            // The matching filter button, or null when findFilterButton finds none, is kept as the
            // card's tag.
            rapidScreeningLayout.setTag(findFilterButton(value));

            applyColorfulBackground(rapidScreeningLayout.findViewById(R.id.item_more_rapid_screening_frame_layout));


            rapidScreeningLayout.setOnClickListener(onRapidItemClickListener);

            this.rapidScreeningLayout.addView(rapidScreeningLayout);
        }

        // Cards are appended, not replaced; showLoadFailed empties the container before the
        // filters are rebuilt.
        this.rapidScreeningLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the UTF-8 decoded string, or null if the charset is unsupported.
     */
    public String decodeUrl(String url) {
        String newUrl = null;

        try {
            newUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return newUrl;
    }

    //豆瓣地址未带请求头时，追加请求头参数
    private String addRequestHeaders(String url) {
        // Header JSON is appended as a query parameter named Header, only to douban URLs and only
        // once, since the stored url stays without it and may pass through here repeatedly.
        if (url.contains("douban.com") && !url.contains("&Header=")) {
            String headerStr = "&Header={\"Accept\":\"application/json, text/plain, */*\",\"Accept-Encoding\":\"gzip, deflate, br, zstd\",\"Accept-Language\":\"zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6\",\"Origin\":\"https://movie.douban.com\",\"Priority\":\"u=1, i\",\"Referer\":\"https://movie.douban.com/%s\",\"Sec-Ch-Ua\":\"\\\"Not(A:Brand\\\";v=\\\"8\\\", \\\"Chromium\\\";v=\\\"144\\\", \\\"Microsoft Edge\\\";v=\\\"144\\\"\",\"Sec-Ch-Ua-Mobile\":\"?0\",\"Sec-Ch-Ua-Platform\":\"\\\"Windows\\\"\",\"Sec-Fetch-Dest\":\"empty\",\"Sec-Fetch-Mode\":\"cors\",\"Sec-Fetch-Site\":\"same-site\",\"User-Agent\":\"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Safari/537.36 Edg/144.0.0.0\"}";
            // The %s in the Referer becomes explore for the 电影 type and tv for any other type.
            url += String.format(headerStr, type.equals("电影") ? "explore" : "tv");
        }

        return url;
    }

    /**
     * Builds a card's status label from the sogou item's doctype; missing fields throw
     * JSONException, which parseItems counts as a skipped item.
     */
    public String getStatusText(JSONObject jsonItem) throws JSONException {
        String docType = jsonItem.getString("doctype");
        switch (docType) {
            case "1":
            case "2": {
                // 显示更新进度
                JSONObject ipadPlayForList = jsonItem.getJSONObject("ipad_play_for_list");
                if (ipadPlayForList.has("episode")) {
                    String episode = ipadPlayForList.getString("episode");
                    String finishEpisode = ipadPlayForList.getString("finish_episode");
                    // For example episode 12 with finish_episode 24 gives 更新至12集, while 24 of 24
                    // gives 24集全.
                    if (episode.equals(finishEpisode)) {
                        return episode + "集全";
                    }

                    return "更新至" + episode + "集";
                }
                break;
            }
            case "3": {
                // 显示评分
                String score = jsonItem.getString("score");
                // An empty score falls through to 未知.
                if (!score.equals("")) {
                    return score + "分";
                }
                break;
            }
            case "4": {
                // 显示最新期数
                JSONObject ipadPlayForList = jsonItem.getJSONObject("ipad_play_for_list");
                // Without last_update, or for any other doctype, the label is 未知.
                if (ipadPlayForList.has("last_update")) {
                    return ipadPlayForList.getString("last_update") + "期";
                }
                break;
            }
            default: {

            }
        }

        return "未知";
    }

    /**
     * Kept as fields so every filter button and quick-pick card shares one listener instance.
     */
    public View.OnClickListener filterClickListener = this::onFilterClick;
    public final View.OnClickListener onRapidItemClickListener = this::onRapidScreeningClick;

    /**
     * Appends valid items to the five parallel lists and counts each item it drops in skipCount;
     * isDouban picks the field layout.
     */
    public void parseItems(JSONArray items, boolean isDouban) {
        int listSize = items.length();
        String picUrl;
        String title;
        String tempUrl;
        String status;
        String year;

        if (isDouban) {
            for (int i = 0; i < listSize; i++) {
                try {
                    JSONObject jsonItem = items.getJSONObject(i);
                    tempUrl = jsonItem.getString("id");
                    // Only numeric ids are kept; other entries are counted as skipped so paging
                    // offsets stay right.
                    if (!tempUrl.matches("\\d*")) {
                        skipCount++;
                        continue;
                    }

                    title = jsonItem.getString("title");
                    picUrl = jsonItem.getJSONObject("pic").getString("normal");
                    String rating = jsonItem.getJSONObject("rating").getString("value");
                    // A rating of 0 shows as 暂无评分, any other value as the value plus 分.
                    status = rating.equals("0") ? "暂无评分" : rating + "分";
                    year = jsonItem.getString("year");

                    // isFiltered counts its own skips, so no increment is needed here.
                    if (isFiltered(title, year)) {
                        continue;
                    }

                    links.add(tempUrl);
                    titles.add(title);
                    pictures.add(picUrl);
                    scores.add(status);
                    years.add(year);

                } catch (Exception ignored) {
                    skipCount++;
                }
            }
        } else {
            for (int i = 0; i < listSize; i++) {
                try {
                    JSONObject jsonItem = items.getJSONObject(i);
                    picUrl = jsonItem.getString("v_picurl");
                    if (picUrl.matches("http.*(http.*)")) {
                        picUrl = decodeUrl(picUrl.substring(picUrl.lastIndexOf("http")));
                    }
                    title = jsonItem.getString("name");
                    // Sogou gives relative paths, so the host is prefixed to form the card link.
                    tempUrl = "https://wapv.sogou.com" + jsonItem.getString("url");
                    status = getStatusText(jsonItem);
                    year = jsonItem.getString("year");

                    if (isFiltered(title, year)) {
                        continue;
                    }

                    // When a title holds two season, part or episode markers (第…季, 部 or 话), only
                    // the text up to the end of the first is kept; for example X第2季Y第3季 becomes
                    // X第2季.
                    Pattern compile = Pattern.compile("(.*?第.*?(?:季|部|话)).*?第.*?(?:季|部|话)");
                    Matcher matcher = compile.matcher(title);
                    if (matcher.find()) {
                        title = matcher.group(1);
                    }

                    links.add(tempUrl);
                    titles.add(title);
                    pictures.add(picUrl);
                    scores.add(status);
                    years.add(year);
                } catch (Exception ignored) {
                    skipCount++;
                }
            }
        }
    }

    /**
     * Builds the filter rows into filtrate_layout once per source; later calls return while rows
     * exist, and showLoadFailed empties it for a rebuild.
     */
    public void buildFilters() {
        try {
            filterLayout = filterHeader.findViewById(R.id.filtrate_layout);
            int filterCount = filterLayout.getChildCount();

            if (filterCount != 0) {
                return;
            }

            if (url.contains("douban.com")) {
                // The current tags and sort of the douban URL decide which buttons start
                // highlighted.
                String selectedType = (String) QueryParamUtils.parseQueryParams(url).get("tags");
                selectedType = selectedType != null ? selectedType : "全部";
                String selectedSort = (String) QueryParamUtils.parseQueryParams(url).get("sort");
                // An unknown sort code maps to null, so no sort button matches and 全部 is
                // highlighted instead.
                selectedSort = selectedSort != null ? (String) sortNames.get(selectedSort): "全部";

                // A HashMap, so the order of the rows on screen follows its iteration order, not
                // the order of the put calls.
                HashMap<String, List> dataMap = new HashMap();
                dataMap.put("zone", Arrays.asList("华语", "欧美", "国外", "韩国", "日本", "中国大陆", "中国香港", "美国", "英国", "泰国", "中国台湾", "意大利", "法国", "德国", "俄罗斯", "加拿大", "澳大利亚"));
                dataMap.put("year", Arrays.asList("2020年代", "2025", "2024", "2023", "2022", "2021", "2020", "2019", "2010年代", "2000年代", "90年代", "80年代", "70年代", "60年代", "更早"));

                // Films use a fixed genre list; other categories need the tags from filterList,
                // and if it is null the exception is caught below and the header stays hidden.
                if (QueryParamUtils.resolveCategory(url).equals("电影")) {
                    dataMap.put("tag", Arrays.asList("喜剧", "爱情", "动作", "科幻", "动画", "悬疑", "犯罪", "惊悚", "冒险", "音乐", "历史", "奇幻", "恐怖", "战争", "传记", "歌舞", "武侠", "灾难", "西部"));
                } else {
                    ArrayList tags = new ArrayList();
                    for (int i = 0; i < filterList.length(); i++) {
                        tags.add(filterList.getString(i));
                    }
                    dataMap.put("tag", tags);
                }

                dataMap.put("sort", Arrays.asList("近期热度", "首播时间", "高分优先"));

                for (Object o : dataMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;

                    HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
                    horizontalScrollView.setHorizontalScrollBarEnabled(false);

                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setTag(entry.getKey());
                    boolean isFound = false;

                    for (Object o2 : (List) entry.getValue()) {
                        String typeName = (String) o2;
                        // A value is highlighted when it equals the whole tags value or the sort
                        // label; for tags 韩国 the 韩国 button in the zone row lights up.
                        boolean equalsType = TextUtils.equals(selectedType, typeName) || TextUtils.equals(selectedSort, typeName);

                        if (!isFound) {
                            isFound = equalsType;
                        }

                        View child = createFilterButton(typeName, equalsType, linearLayout);
                        linearLayout.addView(child);

                        // selectedFilters is seeded whenever the tags text contains the value, so
                        // tags 美国,喜剧 records both, though neither button equals the whole string.
                        if (selectedType.contains(typeName)) {
                            selectedFilters.put(entry.getKey(), typeName);
                        }
                    }

                    // The 全部 button goes first and is highlighted only when nothing in the row
                    // matched.
                    View child = createFilterButton("全部", !isFound, linearLayout);
                    linearLayout.addView(child, 0);

                    horizontalScrollView.addView(linearLayout);
                    filterLayout.addView(horizontalScrollView);

                    // Only the zone row feeds the quick-pick cards.
                    if (((String) entry.getKey()).equals("zone")) {
                        addRapidScreeningItems((String) entry.getKey(), (List) entry.getValue());
                    }
                }
            } else {
                if (null == filterList || filterList.length() == 0) {
                    return;
                }

                // Each sogou filter gives its options, the selected index (-1 for 全部) and the name
                // used both as row tag and as request parameter.
                for (int i = 0; i < filterList.length(); i++) {
                    JSONObject filterObject = filterList.getJSONObject(i);
                    JSONArray optionList = filterObject.getJSONArray("option_list");
                    int selected = Integer.parseInt(filterObject.getString("selected"));
                    String tag = filterObject.getString("option_name");

                    HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
                    horizontalScrollView.setHorizontalScrollBarEnabled(false);

                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setTag(tag);
                    View child = createFilterButton("全部", selected == -1, linearLayout);
                    linearLayout.addView(child);

                    for (int j = 0; j < optionList.length(); j++) {
                        //如果j就是选中的id值，那么isFound为true
                        child = createFilterButton(optionList.getString(j), j == selected, linearLayout);
                        linearLayout.addView(child);
                    }

                    horizontalScrollView.addView(linearLayout);
                    filterLayout.addView(horizontalScrollView);

                    if (tag.equals("zone")) {
                        //转List
                        ArrayList regions = new ArrayList();
                        for (int j = 0; j < optionList.length(); j++) {
                            regions.add(optionList.getString(j));
                        }

                        addRapidScreeningItems(tag, regions);
                    }
                }

                // Cleared so handleListResponse does not try to build the sogou rows again.
                filterList = null;
            }

            // The header is shown only after every row is built; an exception on the way leaves it
            // hidden.
            filterHeader.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one button wrapper for a filter row; the row holds the wrapper, not the button, and
     * isFound applies the highlighted style.
     */
    public final View createFilterButton(String childText, boolean isFound, LinearLayout linearLayout) {
        View child = LayoutInflater.from(getContext()).inflate(R.layout.item_pages_button, linearLayout, false);

        Button childButton = child.findViewById(R.id.tips_button);
        childButton.setText(childText);
        childButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        childButton.setBackgroundColor(Color.parseColor("#00000000"));
        childButton.setOnClickListener(filterClickListener);

        if (isFound) {
            setSelectedButton(childButton);
        }

        return child;
    }

    /**
     * Returns true for items to hide and counts each in skipCount, so callers must not count them
     * again.
     */
    public final boolean isFiltered(String title, String year) throws JSONException {
        if (TextUtils.isEmpty(title)) {
            skipCount++;
            return true;
        }

        // Without the "forbid" config (forbiddenFilms still null) nothing is hidden.
        if (forbiddenFilms != null && forbiddenFilms.has(title)) {
            JSONObject filterItem = forbiddenFilms.getJSONObject(title);
            // Hidden only when the title, year and category all match an entry in the "forbid"
            // config.
            if (filterItem.getString("year").equals(year) && filterItem.getString("type").equals(QueryParamUtils.resolveCategory(url))) {
                skipCount++;
                return true;
            }
        }

        // Titles containing any of these words anywhere are dropped.
        if (title.contains("全解") || title.contains("细节") || title.contains("无障碍") || title.contains("抢先看") || title.contains("剧情") || title.contains("解说") || title.contains("原著") || title.contains("揭秘") || title.contains("精讲") || title.contains("活动") || title.contains("分析") || title.contains("逐帧") || title.contains("互动版")) {
            skipCount++;
            return true;
        }

        // This one exact title is always dropped.
        if (title.equals("神秘博士电影版")) {
            skipCount++;
            return true;
        }

        return false;
    }

    /**
     * Shows the current lists; the first call also sets up the adapter, scroll and touch handling,
     * headers and span rules, and later calls only hand over the lists.
     */
    public void updateAdapter() {
        if (null != adapter) {
            adapter.setData(titles, links, pictures, scores, years);
            // setData runs every time because resetData swaps in new list objects.
            recyclerView.refreshData();
        } else {
            adapter = new VideoCardAdapter(getContext(), titles, links, pictures, scores, years);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // While refreshEnabled is true, events are ignored until the first visible
                    // position passes 1, which turns it off.
                    if (refreshEnabled) {
                        if (firstItemPosition > 1) {
                            refreshEnabled = false;
                        } else {
                            return;
                        }
                    }

                    //未触摸列表时
                    if (!isTouching) {
                        //如果可看到顶部，就滚到第二个位置
                        if (firstItemPosition == 0) {
                            layoutManager.scrollToPositionWithOffset(1, 0);
                        }
                    } else {
                        // A drag that reaches position 0 turns refreshEnabled back on, so a pull
                        // to the top by the user is not snapped away.
                        if (firstItemPosition == 0) {
                            refreshEnabled = true;
                        }
                    }
                }


                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            // Next pages are requested only when scrolling stops and no load is
                            // running.
                            if (isRequesting || isLoading) {
                                return;
                            }

                            loadMoreIfNeeded();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            break;
                    }
                }
            });

            recyclerView.setOnTouchListener(this::onRecyclerTouch);
            // The header order is filters, then quick-pick zones, then tips.
            recyclerView.addHeaderView(filterHeader);

            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    // Header and footer rows span the full grid width; cards take one column.
                    return recyclerView.isHeaderPosition(i) || recyclerView.isFooterPosition(i) ? layoutManager.getSpanCount() : 1;
                }
            });
            // Starts with position 1 at the top; once refreshEnabled is off, onScrolled snaps back
            // here whenever a scroll not driven by touch reaches position 0.
            layoutManager.scrollToPositionWithOffset(1, 0);

            recyclerView.addHeaderView(rapidScreeningLayout);
            // getTipsView inflates the banner here, so tips can only show after the first page has
            // been handled.
            recyclerView.addHeaderView(getTipsView());
        }

        if (url.contains("douban.com")) {
            adapter.setType(type);
        }
    }


    /**
     * Inflates the banner once and fills it from adObject; later calls return the same view.
     */
    public View getTipsView() {
        if (null == tipsView) {
            tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.tips_view, recyclerView, false);
            TextView textView = tipsView.findViewById(R.id.tips_text);
            // The selected state lets a marquee TextView scroll its text.
            textView.setSelected(true);
            showTips(adObject);
        }

        return tipsView;
    }

    /**
     * New lists rather than clear(), so lists already handed to the adapter are not changed in
     * place.
     */
    public void resetData() {
        skipCount = 0;
        titles = new ArrayList();
        links = new ArrayList();
        pictures = new ArrayList();
        scores = new ArrayList();
        years = new ArrayList();
    }

    /**
     * Reloads the first page from the network after emptying the lists, and relies on
     * handleInitialResponse or showLoadFailed to clear isLoading.
     */
    public void loadLocalFallback() {
        if (isRequesting || isLoading) {
            return;
        }

        isLoading = true;
        resetData();
        errorTipsLayout.setVisibility(View.GONE);

        String nextUrl = addRequestHeaders(url);

        // Code 1193046 routes the reply to handleInitialResponse, which replaces the shown list.
        dataPresenter.getWebCodeWithPolicy(1193046, nextUrl, WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn);

        //滚动到筛选列表顶部
        layoutManager.scrollToPositionWithOffset(1, 0);
    }

    /**
     * Rewrites url for the new filter choice and requests its first page with code 1193046; the
     * caller must have emptied the lists.
     */
    public final void selectFilter(String filterName, String filterValue) {
        if (url.contains("douban.com")) {
            selectedFilters.put(filterName, filterValue);
            String tags = (String) QueryParamUtils.parseQueryParams(url).get("tags");
            String selectedCategories;

            // Films carry their genre in a selected_categories JSON parameter, empty for 全部, and
            // their tags restart empty; other categories keep only the part of tags before the
            // first comma.
            if (QueryParamUtils.resolveCategory(url).equals("电影")) {
                String movieTab = (String) selectedFilters.get("tag");
                movieTab = movieTab == null || TextUtils.equals(movieTab, "全部") ? "" : movieTab;
                selectedCategories = "{\"类型\":\"" + movieTab + "\"}";
                url = QueryParamUtils.setQueryParam(url, "selected_categories", selectedCategories);
                tags = "";
            } else if (!TextUtils.isEmpty(tags) && tags.contains(",")) {
                // For example tags 美剧,韩国 keeps 美剧 as the base that the chosen values are added to.
                tags = tags.substring(0, tags.indexOf(","));
            }

            for (Object o3 : selectedFilters.entrySet()) {
                Map.Entry entry3 = (Map.Entry) o3;
                // The sort label is mapped back to its code through sortNames, e.g. 高分优先 to S; 全部
                // or an unknown label clears the parameter.
                if (entry3.getKey().equals("sort")) {
                    selectedCategories = "全部";
                    for (Object o4 : sortNames.entrySet()) {
                        Map.Entry entry4 = (Map.Entry) o4;
                        if (entry4.getValue().equals(entry3.getValue())) {
                            selectedCategories = (String) entry4.getKey();
                        }
                    }

                    selectedCategories = TextUtils.equals("全部", selectedCategories) ? "" : selectedCategories;
                    url = QueryParamUtils.setQueryParam(url, "sort", selectedCategories);

                    continue;
                }

                // Each other non-全部 choice is appended, comma separated, in HashMap order; a
                // film's tag choice such as 喜剧 is added here too, besides selected_categories.
                if (!((String) entry3.getValue()).equals("全部")) {
                    if (!TextUtils.isEmpty(tags)) {
                        tags += ",";
                    }

                    tags += (String) entry3.getValue();
                }
            }

            url = QueryParamUtils.setQueryParam(url, "tags", tags);
            // Headers are added only to the request; the stored url stays without them.
            dataPresenter.getWebCode(1193046, addRequestHeaders(url));
        } else {
            StringBuilder newUrl = new StringBuilder();
            newUrl.append(System.getProperty("websearch.prefix", "https://") + "wapv.sogou.com/list?");

            // The labels 好评 and 最新 are sent as score and time.
            filterValue = filterValue.equals("好评") ? "score" : filterValue;
            filterValue = filterValue.equals("最新") ? "time" : filterValue;

            boolean isAll = filterValue.equals("全部");

            try {
                // 全部 removes the parameter and any other value replaces it in requestParams, which
                // loadNextPage reuses.
                if (isAll) {
                    requestParams.remove(filterName);
                } else {
                    requestParams.put(filterName, filterValue);
                }

                // Unlike loadNextPage, uuid is kept here and no start parameter is changed.
                Iterator<String> iterator = requestParams.keys();

                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = requestParams.getString(name);

                    if (value.startsWith("[")) {
                        value = new JSONArray(value).get(0).toString();
                    }

                    newUrl.append(name).append("=").append(URLEncoder.encode(value, "utf-8"));
                    if (iterator.hasNext()) {
                        newUrl.append("&");
                    }
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The stored url becomes the sogou list page, whose text holds the page state that
            // handleInitialResponse extracts.
            url = newUrl.toString();
            dataPresenter.getWebCode(1193046, url);
        }
    }

}

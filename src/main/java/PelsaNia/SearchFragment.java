/*
 * Runs a title search against douban or sogou and shows the results as a scrolling list, with an
 * optional star profile header at the top. A search starts in searchKeyword or doSearch, which
 * hands a link to WebCodeGetter. The fetched page comes back as an EventBus ResultInfo or
 * ErrorInfo event, and only events tagged with this fragment are handled. handleResponse pulls the
 * page's embedded JSON and passes it to parseResults, which fills the items list that the adapter
 * shows. If a source fails or returns nothing, fallbackSearch tries the other source once.
 * onCreateView must run before onStart and before any search, because it creates the views, the
 * list and the config manager they use.
 */
package PelsaNia;

import app.folder.SearchResultAdapter;

import app.ads.DensityUtil;
import app.ads.QueryParamUtils;
import app.ads.TextNormalizer;

import app.image.ImageDisplayOptions;

import app.config.ObjectCallback;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import app.prefs.XmlPreferences;

import app.remote.ConfigManager;

import convert.CacheStore;

import DorveLix.ThemeColors;

import com.cyriro.hghkf.Activity.PlayerActivity;
import com.cyriro.hghkf.Activity.SearchActivity;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.cyriro.hghkf.Widget.WrapRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment
{
    /**
     * The ^ anchor with find() tests only the first character against the CJK range U+4E00–U+9FFF,
     * so "你好abc" matches and "abc你好" does not.
     */
    public static final Pattern chinesePattern = Pattern.compile("^[\\u4e00-\\u9fff]");
    public SearchActivity.Callback searchListener;
    public View rootView;
    public SearchResultAdapter adapter;
    /**
     * The same list instance is handed to every adapter doSearch creates, so parseResults only
     * appends to it and then asks the view to redraw.
     */
    public ArrayList<SearchItem> items;
    /**
     * pendingQuery holds the latest requested query even while the fragment is hidden, and
     * loadedQuery holds the query last actually sent. setUserVisibleHint compares the two, and
     * fallbackSearch re-sends loadedQuery.
     */
    public String loadedQuery, pendingQuery;
    /**
     * loading stops pull-to-refresh from starting a second request. userVisible decides whether
     * doSearch sends or only stores the query. doubanSearch picks the first source and is
     * overwritten from settings in onCreateView. fallbackTried allows one switch of source per
     * searchKeyword.
     */
    public boolean loading, userVisible, doubanSearch = false, fallbackTried = false;
    public SwipeRefreshLayout swipeLayout;
    public ConfigManager configManager;
    public WrapRecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public LinearLayout errorLayout;
    public View tipsView, starView;
    public int theme;
    public SharedPreferences prefs;
    /**
     * Null until the "forbid" config arrives in onStart, and keyed by exact title.
     */
    public JSONObject forbiddenFilms;
    public ImageLoader imageLoader;
    public WebCodeGetter webCodeGetter;
    
    public void setSearchListener(SearchActivity.Callback listener) {
        searchListener = listener;
    }
    
    // 手动释放资源
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    // 网页获取失败时尝试备用来源
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo errorInfo) {
        // Every registered subscriber receives every event, so the identity check drops replies
        // that belong to other requesters.
        if (errorInfo.getTag() == this) {
            fallbackSearch(errorInfo.getMessage());
        }
    }

    // 页面请求成功时处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo resultInfo) {
        if (resultInfo.getTag() == this) {
            handleResponse(resultInfo);
        }
    }

    // 解析查询结果到 UI
    public void parseResults(JSONArray jsonarray, boolean isDouban) {
        if (isDouban) {
            for (int i = 0; i < jsonarray.length(); i++) {
                try {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    SearchItem entity = new SearchItem();

                    if (jsonobject.has("id")) {
                        // getLong requires a numeric id, so a non-numeric id throws and the catch
                        // drops the entry.
                        entity.setId(String.valueOf(jsonobject.getLong("id")));
                    } else {
                        continue;
                    }

                    // Entries whose url contains "celebrity" are left out of the list.
                    if (jsonobject.has("url") && jsonobject.getString("url").contains("celebrity")) {
                        continue;
                    }

                    if (jsonobject.has("title")) {
                        String data = jsonobject.getString("title");
                        // parseTitle then takes out a bracketed year and keeps only Chinese words.
                        // For example, "肖申克的救赎 The Shawshank Redemption (1994)" gives year "1994"
                        // and title "肖申克的救赎", provided the converter returns that word unchanged.
                        data = TextNormalizer.normalize(data).replaceAll("\u200e", ""); // 去除不可见的方向标记
                        ParsedTitle result = parseTitle(data);
                        entity.setYear(result.year);
                        entity.setTitle(result.title);
                    }

                    if (jsonobject.has("cover_url")) {
                        entity.setCoverUrl(jsonobject.getString("cover_url"));
                    }

                    if (jsonobject.has("rating")) {
                        // getInt truncates a fractional rating, so a value of 9.7 is shown as
                        // "评分：9分".
                        entity.setScore("评分：" + jsonobject.getJSONObject("rating").getInt("value") + "分");
                    }

                    if (jsonobject.has("abstract")) {
                        entity.setTags("标签：" + jsonobject.getString("abstract").replaceAll(" / ", " "));
                    }

                    if (jsonobject.has("abstract_2")) {
                        entity.setDirector("导演：" + jsonobject.getString("abstract_2").replaceAll(" / ", " "));
                    }

                    // Type is set only when the entry has labels. A "剧集" label sets the type
                    // first, then tags override it: "真人秀" gives 综艺, then "动画" gives 动漫, so 动画 wins
                    // when both appear. Anything left unset becomes 电影.
                    if (jsonobject.has("labels")) {
                        JSONArray labels = jsonobject.getJSONArray("labels");

                        if (labels.length() != 0) {
                            for (int i2 = 0; i2 < labels.length(); i2++) {
                                if (TextUtils.equals("剧集", labels.getJSONObject(i2).getString("text"))) {
                                    entity.setType("剧集");
                                    break;
                                }
                            }
                        }

                        if (entity.getTags() != null) {
                            if (entity.getTags().contains("真人秀")) {
                                entity.setType("综艺");
                            }

                            if (entity.getTags().contains("动画")) {
                                entity.setType("动漫");
                            }
                        }

                        if (TextUtils.isEmpty(entity.getType())) {
                            entity.setType("电影");
                        }
                    }

                    // Douban entries are never checked against shouldSkip.
                    items.add(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < jsonarray.length(); i++) {
                try {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    SearchItem entity = new SearchItem();

                    if (jsonobject.has("year")) {
                        entity.setYear(jsonobject.getString("year"));
                    }

                    // original_name is preferred, and name is read only when original_name is
                    // missing or empty.
                    if (jsonobject.has("original_name")) {
                        String data = jsonobject.getString("original_name");
                        data = TextNormalizer.normalize(data);
                        entity.setTitle(data);
                    }
                    if (TextUtils.isEmpty(entity.getTitle()) && jsonobject.has("name")) {
                        String data = jsonobject.getString("name");
                        // Two private-use characters are stripped from name before normalizing.
                        data = data.replace("\ue40a", "").replace("\ue40b", "");
                        data = TextNormalizer.normalize(data);
                        entity.setTitle(data);
                    }

                    if (jsonobject.has("tiny_url")) {
                        // The id becomes an absolute sogou link, from which shouldSkip derives a
                        // category through resolveCategory.
                        entity.setId("https://wapv.sogou.com" + jsonobject.getString("tiny_url"));
                    }

                    // When two "第…季/部/话" markers appear, only the text up to the end of the first
                    // one is kept: "某剧第二季第5话" becomes "某剧第二季". With no title at all, matcher
                    // throws and the catch drops the entry.
                    Matcher matcher=Pattern.compile("(.*?第.*?(?:季|部|话)).*?第.*?(?:季|部|话)").matcher(entity.getTitle());
                    if(matcher.find()){ entity.setTitle(matcher.group(1)); } // 一些标题里面没有把集数去掉，去掉

                    if (shouldSkip(entity.getTitle(), entity.getYear(), entity.getId())) {
                        continue;
                    }

                    if (jsonobject.has("v_picurl")) {
                        String link = jsonobject.getString("v_picurl");
                        // When the link holds a second "http", everything from the last "http" on
                        // is cut out and URL-decoded, which turns an embedded escaped address into
                        // a plain one.
                        if (link.matches("http.*(http.*)")) { link = urlDecode(link.substring(link.lastIndexOf("http"))); }
                        entity.setCoverUrl(link);
                    }

                    // optString supplies 未知 only when the key is absent, so an empty value is
                    // mapped to 未知 here as well.
                    String score = jsonobject.optString("score", "未知");
                    entity.setScore("评分：" + (score.isEmpty() ? "未知" : score));

                    String tags = jsonobject.optString("style", "未知");
                    entity.setTags("标签：" + cleanText(tags.isEmpty() ? "未知" : tags));

                    if (jsonobject.has("emcee")) {
                        String emcee = jsonobject.getString("emcee");

                        if (emcee.equals("")) {
                            emcee = "未知";
                        }

                        entity.setDirector("主持：" + emcee);
                    }

                    // When both keys exist, the director line replaces the host line written just
                    // above, because both go to the same field.
                    if (jsonobject.has("director")) {
                        String director = jsonobject.getString("director");

                        if (director.equals("")) {
                            director = "未知";
                        }

                        entity.setDirector("导演：" + director);
                    }

                    items.add(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        recyclerView.refreshData();

        if (items.isEmpty()) {
            showEmptyState(false);
        } else {
            // The header is removed before it is added, so running parseResults several times for
            // one search, once per star group, leaves only one tips header.
            recyclerView.removeHeaderView(tipsView);
            recyclerView.addHeaderView(tipsView);
        }
    }

    // URL 解码
    public String urlDecode(String in) {
        try {
            // Only an unsupported charset returns null. Malformed percent escapes throw to the
            // caller instead.
            return URLDecoder.decode(in, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The "forbid" list is reloaded on every start. On success it fills forbiddenFilms and
        // posts this fragment on the bus. On failure it shows the network-error state.
        configManager.loadConfig("forbid", true, new ObjectCallback() {
            @Override
            public void onFailure(String errorMessage) {
                showSearchFailed(true);
            }

            @Override
            public void onSuccess(Object content) {
                final JSONObject jsonobject = (JSONObject) content;
                forbiddenFilms = jsonobject;
                EventBus.getDefault().post(SearchFragment.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is returned unchanged, so everything below, including the EventBus
        // registration, runs once per fragment instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = rootView.findViewById(R.id.fragment_search_recyclerview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        prefs = XmlPreferences.open(getContext(), "themes");
        theme = prefs.getInt("theme", 0);
        // The first source defaults to douban when the setting is absent.
        doubanSearch = XmlPreferences.open(getActivity(), "setting").getBoolean("doubanSearch", true);
        adapter = new SearchResultAdapter(getContext(), items, theme);
        recyclerView.setAdapter(adapter);
        starView = inflater.inflate(R.layout.item_search_star, recyclerView, false);
        ImageLoaderConfiguration configuration = ImageDisplayOptions.createConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        swipeLayout = rootView.findViewById(R.id.search_swipe_layout);
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        // The refresh spinner alternates the theme's colors at indices 2 and 1, so themes[theme]
        // must have at least three entries.
        swipeLayout.setColorSchemeColors((Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1], (Integer) ThemeColors.themes[theme][2], (Integer) ThemeColors.themes[theme][1]);
        swipeLayout.setOnRefreshListener(this::onRefresh);
        errorLayout = rootView.findViewById(R.id.fragment_search_error_tips);
        tipsView = getLayoutInflater().inflate(R.layout.tips_view, recyclerView, false);
        int dp10 = DensityUtil.dpToPx(getContext(), 10);
        // The top padding is doubled, to 20dp against 10dp on the other sides.
        tipsView.setPadding(dp10, dp10 + dp10, dp10, dp10);
        ((TextView) tipsView.findViewById(R.id.tips_text)).setText("《《《 向左滑动搜来源");
        EventBus.getDefault().register(this);
        webCodeGetter = new WebCodeGetter(this, getContext());
        // Created here because onStart, which runs after onCreateView, uses it immediately.
        configManager = ConfigManager.getInstance(getContext());
        return rootView;
    }

    // 展示明星信息
    public void showStarInfo(JSONObject jsonobject) throws JSONException {
        if (jsonobject.has("detail")) {
            JSONObject starDetail = jsonobject.getJSONObject("detail");

            if (starDetail.has("name")) {
                recyclerView.addHeaderView(starView);
                ((LinearLayout) starView.findViewById(R.id.activity_search_star_layout)).removeAllViews();
                String name = starDetail.getString("name");

                if (name.equals("")) {
                    starView.findViewById(R.id.activity_search_star).setVisibility(View.GONE);
                } else {
                    ((TextView) starView.findViewById(R.id.activity_search_star_name)).setText(name);
                }

                if (starDetail.has("sogou_image")) {
                    String img = starDetail.getString("sogou_image");
                    // A nested image link is unwrapped the same way as cover links in
                    // parseResults.
                    if (img.matches("http.*(http.*)")) { img = urlDecode(img.substring(img.lastIndexOf("http"))); }

                    if (img.equals("")) {
                        ((ImageView) starView.findViewById(R.id.activity_search_star_image)).setImageResource(R.drawable.ic_loading_error_vertical);
                    } else {
                        imageLoader.displayImage(img, (ImageView) starView.findViewById(R.id.activity_search_star_image), ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL, 5));
                    }
                }

                if (starDetail.has("work")) {
                    addStarLine("职业：" + cleanText(starDetail.getString("work")));
                }

                if (starDetail.has("birth_place")) {
                    addStarLine("地区：" + cleanText(starDetail.getString("birth_place")));
                }

                if (starDetail.has("birthDate")) {
                    addStarLine("生日：" + cleanText(starDetail.getString("birthDate")));
                }

                if (starDetail.has("xingzuo")) {
                    addStarLine("星座：" + cleanText(starDetail.getString("xingzuo")));
                }

                if (starDetail.has("nation")) {
                    addStarLine("民族：" + cleanText(starDetail.getString("nation")));
                }

                if (starDetail.has("sina_weibo_id")) {
                    addStarLine("微博：" + cleanText(starDetail.getString("sina_weibo_id")));
                }

                if (starDetail.has("height")) {
                    addStarLine("身高：" + cleanText(starDetail.getString("height")));
                }

                if (starDetail.has("weight")) {
                    addStarLine("体重：" + cleanText(starDetail.getString("weight")));
                }
            }
        }
    }

    // 下拉刷新时重新搜索
    public final void onRefresh() {
        // Skipped while a request is running. Otherwise it re-runs the last requested query, which
        // also resets the fallback.
        if (!loading) { searchKeyword(pendingQuery); }
    }

    // 重置备用来源状态后搜索
    public void searchKeyword(String query) {
        // Resetting here gives each new search exactly one chance to switch source.
        fallbackTried = false;
        doSearch(query, doubanSearch);
    }

    // 添加一行明星信息
    public void addStarLine(String key) {
        TextView starLine = new TextView(getContext());
        starLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        starLine.setLines(1);
        starLine.setEllipsize(TextUtils.TruncateAt.END);
        // highlightLabel colors the text up to and including the full-width colon.
        starLine.setText(highlightLabel(key));
        ((LinearLayout) starView.findViewById(R.id.activity_search_star_layout)).addView(starLine);
    }

    // 展示空页面
    public void showEmptyState(boolean error) {
        // The listener hears about the end only on empty or failed searches, because successful
        // parses never reach this method. error=true shows the network message, and false shows
        // the no-results hint.
        if (searchListener != null) {
            searchListener.onSearchEnd();
        }

        TextView textview = errorLayout.findViewById(R.id.fragment_search_error_text);
        ImageView img = errorLayout.findViewById(R.id.fragment_search_error_img);

        if (error) {
            textview.setText("请检查网络后重试！");
            img.setImageResource(R.drawable.as_page_error);
        } else {
            textview.setText("《《《 暂无，建议使用全名或 向左 滑动搜索更多！");
            img.setImageResource(R.drawable.as_nodata);
        }

        errorLayout.setVisibility(View.VISIBLE);
    }

    // 搜索失败显示
    public void showSearchFailed(boolean error) {
        Toast.makeText(getContext(), "搜索失败！", Toast.LENGTH_SHORT).show();
        // Clears loading so pull-to-refresh works again, and stops the spinner.
        loading = false;
        swipeLayout.setRefreshing(false);
        showEmptyState(error);
    }

    // 辅助搜索
    public void fallbackSearch(String from) {
        // from is the event message, checked for douban.com to tell which source failed, and the
        // next request uses the other source whatever the setting. For example, douban fails and
        // doSearch(loadedQuery, false) asks sogou; if sogou then fails, fallbackTried is already
        // true and the failure state is shown.
        if (!fallbackTried) {
            fallbackTried = true;
            doSearch(loadedQuery, !from.contains("douban.com"));
        } else {
            showSearchFailed(true);
        }
    }

    // 清理文本中的特殊字符，空文本返回“未知”
    public String cleanText(String data) {
        // A null input throws here.
        if (data.equals("")) {
            return "未知";
        }

        // For example, [\"演员\",\"歌手\"] becomes "演员 歌手": quotes and brackets are removed and the
        // comma becomes a space.
        return data.replaceAll(";", " ").replaceAll("\"", "").replaceAll(",", " ").replaceAll("\\[", "").replaceAll("\\]", "");
    }

    /**
     * year is "" rather than null when no year is found.
     */
    public static class ParsedTitle {
        public String year;
        public String title;
    }

    // 从标题中提取年份并清理标题
    public static ParsedTitle parseTitle(String input) {
        ParsedTitle result = new ParsedTitle();
        // Finds a four-digit number between any opening bracket of ( [ { < 【 《 and any closing
        // bracket of ) ] } > 】 》, with no pairing required. Only the first hit is used, but
        // replace removes every copy of that exact text.
        Pattern pattern = Pattern.compile("([(\\[{<【《](\\d{4})[)\\]}>】》])");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            result.year = matcher.group(2);
            input = input.replace(matcher.group(1), "");
        } else {
            result.year = "";
        }

        result.title = cleanKeywords(input);
        return result;
    }

    // 判断文本是否是中文词汇
    public static boolean isChineseTerm(String term) {
        // A word counts only if its first character is CJK and the converter returns it unchanged.
        // When the converter throws, the word is treated as unchanged, so only the first-character
        // test applies.
        if (term == null || term.isEmpty()) {
            return false;
        }

        Matcher matcher = chinesePattern.matcher(term);
        if (!matcher.find()) {
            return false;
        }

        String converted;

        try {
            converted = CacheStore.getInstance().convert(term);
        } catch (IOException e) {
            converted = term;
        }

        return term.equals(converted);
    }

    // 只保留中文词汇
    public static String cleanKeywords(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "";
        }

        // Words are split on runs of whitespace and the kept words are joined with single spaces.
        // A title with no qualifying word becomes "".
        String[] words = input.trim().split("\\s+");
        List<String> chineseWords = new ArrayList<>();

        for (String word : words) {
            if (!word.isEmpty() && isChineseTerm(word)) {
                chineseWords.add(word);
            }
        }

        return String.join(" ", chineseWords);
    }

    // 判断是否屏蔽
    public final boolean shouldSkip(String title, String year, String id) throws JSONException {
        // Null or empty titles are always dropped.
        if (TextUtils.isEmpty(title)) { return true; }
        // Drops an entry only when title, year and the category from the id all match the
        // forbiddenFilms entry. forbiddenFilms is set only by the onStart config callback. A matching
        // entry without year or type throws, and parseResults then drops the item.
        if (forbiddenFilms.has(title) && forbiddenFilms.getJSONObject(title).getString("year").equals(year) && forbiddenFilms.getJSONObject(title).getString("type").equals(QueryParamUtils.resolveCategory(id))) { return true; } // 屏蔽误搜
        // Substring matches anywhere in the title, so any title containing one of these words is
        // dropped.
        if (title.contains("全解") || title.contains("细节") || title.contains("无障碍") || title.contains("抢先看") || title.contains("剧情") || title.contains("解说") || title.contains("原著") || title.contains("揭秘") || title.contains("精讲") || title.contains("活动") || title.contains("分析") || title.contains("逐帧") || title.contains("互动版")) { return true; } // 过滤解说类内容
        if (title.equals("神秘博士电影版")) { return true; }
        return false;
    }

    // 标签高亮
    public SpannableString highlightLabel(String label) {
        SpannableString spannable = new SpannableString(label);
        // For "职业：演员", indexOf gives 2, so characters 0–2 ("职业：") get the theme color at index 1.
        spannable.setSpan(new ForegroundColorSpan((int) ThemeColors.themes[theme][1]), 0, label.indexOf("：") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // 发起搜索
    public final void doSearch(String query, boolean isDouban) {
        // While hidden, it only records the query, and setUserVisibleHint sends it later.
        if (!userVisible) {
            pendingQuery = query;
            return;
        }

        loading = true;
        swipeLayout.setRefreshing(true);
        pendingQuery = query;
        loadedQuery = query;
        // The list is cleared and a new adapter is set over it, so results from the previous
        // search disappear before the new request returns.
        items.clear();
        errorLayout.setVisibility(View.GONE);
        recyclerView.removeHeaderView(starView);
        SearchResultAdapter searchAdapter = new SearchResultAdapter(getContext(), items, theme);
        recyclerView.setAdapter(searchAdapter);

        try {
            String link;

            if (isDouban) {
                link = System.getProperty("websearch.prefix", "https://") + "search.douban.com/movie/subject_search?search_text=" + java.net.URLEncoder.encode(query, "utf-8") + "&cat=1002";
                webCodeGetter.getWebCode(1122867, addDoubanHeader(link));
            } else {
                link = System.getProperty("websearch.prefix", "https://") + "wapv.sogou.com/film/result?query=" + java.net.URLEncoder.encode(query, "utf-8") + "&w=06009900&ie=utf8&isHitKd=1";
                webCodeGetter.getWebCode(1122867, link);
            }
        } catch (UnsupportedEncodingException e) {
            showSearchFailed(false);
        }
    }

    // 添加豆瓣请求头
    public final String addDoubanHeader(String from) {
        // Applies only to douban links without an existing &Header= part, so calling it twice on
        // the same link does not append the block again.
        if (from.contains("douban.com") && !from.contains("&Header=")) {
            String header =
                "{\"Accept\":\"text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7\",\"Accept-Encoding\":\"gzip, deflate, br, zstd\",\"Accept-Language\":\"zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6\",\"Priority\":\"u=0, i\",\"Referer\":\"https://movie.douban.com/\",\"Sec-Ch-Ua\":\"\\\"Not(A:Brand\\\";v=\\\"8\\\", \\\"Chromium\\\";v=\\\"144\\\", \\\"Microsoft Edge\\\";v=\\\"144\\\"\",\"Sec-Ch-Ua-Mobile\":\"?0\",\"Sec-Ch-Ua-Platform\":\"\\\"Windows\\\"\",\"Sec-Fetch-Dest\":\"document\",\"Sec-Fetch-Mode\":\"navigate\",\"Sec-Fetch-Site\":\"same-origin\",\"Sec-Fetch-User\":\"?1\",\"Upgrade-Insecure-Requests\":\"1\",\"User-Agent\":\"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Safari/537.36 Edg/137.0.0.0\"}";
            return from + "&Header=" + header;
        }

        return from;
    }

    // 处理搜索结果
    public void handleResponse(ResultInfo resultInfo) {
        if (resultInfo.getMessage().contains("douban.com")) {
            // Takes the text after window.__DATA__ = up to the first ";". A ";" inside that JSON
            // cuts it short, parsing then fails, and the other source is tried.
            Pattern regex = Pattern.compile("window.__DATA__ =(.*?);");
            Matcher match = regex.matcher(resultInfo.getSource());

            if (match.find()) {
                String jsonData = match.group(1);

                try {
                    JSONObject result = new JSONObject(jsonData);
                    JSONArray array = result.getJSONArray("items");

                    if (array.length() == 0) {
                        // Every failure path returns early, leaving loading and the spinner on for
                        // the fallback request or until showSearchFailed clears them.
                        fallbackSearch(resultInfo.getMessage());
                        return;
                    } else {
                        parseResults(array, true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fallbackSearch(resultInfo.getMessage());
                    return;
                }
            } else {
                fallbackSearch(resultInfo.getMessage());
                return;
            }
        } else {
            // Takes the object that ends right before "});(function", strips any HTML tags from
            // it, and parses it.
            Pattern regex = Pattern.compile("window\\.__INITIAL_STATE__=(.*?\\});\\(function");
            Matcher match = regex.matcher(resultInfo.getSource());

            try {
                if (match.find()) {
                    String jsonData = PlayerActivity.stripHtmlTags(match.group(1));
                    JSONObject result = new JSONObject(jsonData);

                    // The marker is searched in the whole JSON text, not in a specific field, to
                    // choose the star layout.
                    if (jsonData.contains("star_summary")) {
                        // 明星搜索结果
                        JSONObject resultNode = result.getJSONObject("result");
                        showStarInfo(resultNode.getJSONObject("longVideo"));
                        JSONArray starGroups = resultNode.getJSONArray("starLongVideo");

                        for (int i = 0; i < starGroups.length(); i++) {
                            JSONObject starGroup = starGroups.getJSONObject(i);
                            String doctype = starGroup.getString("doctype");
                            int type = -1;
                            switch (doctype) {
                                case "tvshow": type = 3; break; // 综艺
                                case "film": type = 1; break; // 电影
                                case "cartoon": type = 2; break; // 动漫
                                case "teleplay": type = 0; break; // 电视剧
                            }

                            // Groups with an unlisted doctype are skipped. The number is used only
                            // as this filter.
                            if (type == 0 || type == 1 || type == 2 || type == 3) {
                                JSONArray array = starGroup.getJSONArray("results");
                                parseResults(array, false);
                            }
                        }
                    } else {
                        JSONObject resultNode = result.getJSONObject("result");
                        JSONObject dataNode = resultNode.getJSONObject("resultData");
                        JSONObject searchNode = dataNode.getJSONObject("searchData");

                        // An empty searchData object counts as no results and goes to the other
                        // source.
                        if (searchNode.length() == 0) {
                            fallbackSearch(resultInfo.getMessage());
                            return;
                        } else {
                            JSONArray array = searchNode.getJSONArray("results");
                            parseResults(array, false);
                        }
                    }
                } else {
                    fallbackSearch(resultInfo.getMessage());
                    return;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                fallbackSearch(resultInfo.getMessage());
                return;
            }
        }

        // Reached only after a successful parse, so the spinner is stopped only when results or
        // the empty state are on screen.
        loading = false;
        swipeLayout.setRefreshing(false);
    }

  // 用户可见时再刷新列表
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    userVisible = isVisibleToUser;

    // Runs a search only if the stored query differs from the last one sent. For example,
    // doSearch("A") while hidden stores "A", and becoming visible with loadedQuery still null
    // sends it; a second visit with "A" does not refetch.
    if (isVisibleToUser && (pendingQuery != null) && !pendingQuery.equals(loadedQuery)) {
      searchKeyword(pendingQuery);
    }
  }

    // 搜索结果实体
    public class SearchItem {
        /**
         * director, score and tags hold display text with their Chinese label already in front. id
         * is a numeric douban id or an absolute sogou link. type is one of 剧集, 综艺, 动漫 or 电影, or
         * null.
         */
        public String director, title, coverUrl, score, tags, id, type, year;

        public String getDirector() {
            return director;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getYear() {
            return year;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTags() {
            return tags;
        }

        public void setDirector(String director) {
            this.director = director;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }
    }
}

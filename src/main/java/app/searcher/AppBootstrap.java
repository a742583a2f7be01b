/*
 * Coordinates one video search across many configured sources, and afterwards resolves the play
 * links a user picks. Source lists come in through SubscribeManager: loadSearchManager reads
 * per-keyword rules, then setSearchConfig fetches the source array, and applySearchConfig builds a
 * config object for each source and starts its fetch. Web page and MacCMS fetches come back as
 * EventBus events, and handleWebCodeResult turns each result into a follow-up task. JS sources run
 * as their own tasks, and jar sources run on a thread pool limited by a semaphore. Every finished
 * or failed source calls refresh(), and onFinish fires once the count reaches the registered
 * total. resolveMatch, startMatch and the static helpers handle episode lists, real URLs, cache
 * expiry and cleanup of titles and item names.
 */
package app.searcher;

import app.json.SubscribeManager;

import ZalteVik.BookInfo;
import ZalteVik.CodeCallback;
import ZalteVik.FilterGroup;
import ZalteVik.PageInfo;
import ZalteVik.Refreshable;
import ZalteVik.SearchCallback;
import ZalteVik.SearchListener;
import ZalteVik.SourceConfig;
import ZalteVik.WebCodeThread;
import ZalteVik.WebPageThread;

import app.ads.UrlHasher;
import app.ads.SearchWordConverter;
import app.ads.TextNormalizer;
import app.ads.ValueDecoder;

import app.jssource.JsDetailTask;
import app.jssource.JsSourceConfig;
import app.jssource.JsSourceSearcher;
import app.jssource.PlayUrlFetcher;
import app.jssource.VodDetailItem;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import app.dns.WebCodeLoader;
import login.ConfigLogin;

import app.source.PageCodeLoader;
import app.source.PageItem;
import app.source.SearchFetcher;
import app.source.PageGroup;
import app.source.SourceRule;

import app.vod.VodListTask;
import app.vod.VodItem;
import app.vod.VodPlaySourceTask;
import app.vod.VodConfig;

import app.prefs.XmlPreferences;

import app.config.ArrayCallback;
import app.config.ObjectCallback;

import BriveRo.SniffRequest;
import BriveRo.SniffTask;

import app.urls.AppUrls;

import video.match.VideoTask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarDataAdapter;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarLoader;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarParseManager;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceConfig;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceGetItem;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceManager;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceMatchTask;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceRealUrl;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceSearcher;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance drives one search at a time and reports through the SearchListener given at
 * construction. Between searches, resetSearchers and applySearchConfig replace runningTasks and
 * siteMap and reset the counters, so a new search can fire onFinish again.
 */
public class AppBootstrap implements Refreshable {
    /**
     * Non-greedy, so in "<b>x</b>" each tag is matched on its own and the text "x" between them
     * survives.
     */
    public static final Pattern htmlTagPattern = Pattern.compile("<.*?>");
    /**
     * At each position the alternatives are tried in order, so "1080p" is listed before "1080" and
     * the longer form wins where both fit.
     */
    public static final Pattern resolutionPattern = Pattern.compile("(1280p|1024p|720p|1080p|2160p|1280|1024|720|1080|2160|2k|3k|4k)", Pattern.CASE_INSENSITIVE);
    public static final Pattern fpsPattern = Pattern.compile("(24fps|24帧|30fps|30帧|60fps|60帧|120fps|120帧)", Pattern.CASE_INSENSITIVE);
    public static final Pattern yearPattern = Pattern.compile("(20\\d{2}|19\\d{2})");
    public static final Pattern codecPattern = Pattern.compile("(h.264|h.265|h264|h265)", Pattern.CASE_INSENSITIVE);
    public static final Pattern extensionPattern = Pattern.compile("\\.(mp4|rmvb|avi|mkv|flv|rm|vob|wmv|mov|3gp|asf|mpg|mpeg|mpe|ts)", Pattern.CASE_INSENSITIVE);
    /**
     * Range forms come before single forms, so "第1-12集" is matched whole instead of stopping after
     * "第1". The ^\d+ alternative only takes a number at the very start of the text.
     */
    public static final Pattern episodePattern = Pattern.compile("(第\\d+-\\d+集|第\\d+-\\d+|第\\d+集|全\\d+集|\\d+集全|\\d+集|\\d+-\\d+集|\\d+-\\d+|EP\\d+-\\d+|E\\d+-\\d+|EP\\d+|E\\d+|^\\d+|全集|全|打包|集合)", Pattern.CASE_INSENSITIVE);
    public static final Pattern tagPattern = Pattern.compile("(zhd|hd|bd|ts|tc|hc|英语|日语|原声|粤语|国语|韩语|泰语|国音双语|韩版|原版|泄露版|枪版|配音|中国版|英国版|日本版|未删减|合击篇|真人|大结局|中字|韩字|已完结|完结篇|完结|电视剧|电视|综艺|动漫|电影|剧版|超清|高清|清晰|蓝光|原盘)", Pattern.CASE_INSENSITIVE);
    /**
     * Takes a size such as "1.5g" or "12G" (case-insensitive). optimizeItemName wraps it in
     * brackets in the label.
     */
    public static final Pattern sizePattern = Pattern.compile("(\\d+\\.?\\d*g)", Pattern.CASE_INSENSITIVE);
    /**
     * Tested before seasonPattern in optimizeItemName, so "2021-05-06" is read as a full date and
     * not cut to "2021-05".
     */
    public static final Pattern datePattern = Pattern.compile("(\\d+-\\d+-\\d+)");
    public static final Pattern seasonPattern = Pattern.compile("(\\d+-\\d+)");
    /**
     * This is a character class, so every listed character (whitespace, ASCII punctuation,
     * full-width marks and the single CJK characters) is removed wherever it occurs, not only as a
     * whole word.
     */
    public static final Pattern punctuationPattern = Pattern.compile("[\\s第集期话立即播放\\p{Punct}：·！—。，；“”‘’、《》【】￥…~]");
    /**
     * Because \d is one of the alternatives, each digit matches on its own. Collecting every match
     * therefore keeps digits and known tags in their original order, so "12" yields "1" then "2".
     */
    public static final Pattern cleanPattern = Pattern.compile("(1280|1024|720p|1080p|2160p|2k|3k|4k|30fps|30帧|60fps|60帧|120fps|120帧|\\d|zhd|hd|bd|ts|tc|hc|大结局|英语|日语|原声|国音双语|韩版|真人|配音|粤语|国语|中国版|英国版|日本版|未删减|合击篇|中字|韩字|原版|泄露版|枪版|已完结|完结篇|完结|电视剧|电视|综艺|动漫|电影|剧版|超清|高清|清晰|蓝光|原盘|全集|打包|集合)", Pattern.CASE_INSENSITIVE);
    /**
     * Shared by all instances. It supplies "0", "1", … as labels for items with empty names, and
     * startMatch resets it to 0.
     */
    public static int unnamedCounter = 0;
    /**
     * Static, so the search key last set by any instance is the one optimizeItemName removes from
     * item names.
     */
    public static String stripKeyword;
    /**
     * Counts refresh() calls since the last reset. checkFinished compares it with siteMap's size
     * plus extraTaskCount.
     */
    public final AtomicInteger finishedCount;
    /**
     * Counts tasks that report through refresh() but are not in siteMap; applySearchConfig adds
     * one for each jar searcher it starts.
     */
    public volatile int extraTaskCount;
    /**
     * Set to true while applySearchConfig is still registering sources. checkFinished does nothing
     * until it is false again, so an early completion cannot fire onFinish before the total is
     * known.
     */
    private volatile boolean registering;
    /**
     * Makes sure checkFinished fires onFinish at most once per search; resetSearchers clears it.
     */
    private final AtomicBoolean finishFired = new AtomicBoolean(false);
    public final Activity activity;
    public final boolean multiSearch;
    public final SearchListener listener;
    public SubscribeManager configManager;
    public WebCodeThread currentTask;
    /**
     * searchKey, searchType and searchCategory are joined as "key@type@category" to look up
     * entries in both the search manager object and searchConfig.
     */
    public String searchKey;
    /**
     * "@"-separated site names from the search manager entry. isSourceAllowed reads them, and
     * fillBookInfo also copies minusKeyword into each BookInfo.
     */
    public String justKeyword;
    public String minusKeyword;
    public String searchType;
    public String searchCategory;
    /**
     * The search manager object passed to setSearchConfig. getPageInfo reads its per-key hide,
     * replace and final rules.
     */
    public JSONObject searchConfig;
    /**
     * Raw map from each source's getSiteUrl() to its BookInfo. Its size is part of the finish
     * total, and findSite looks sources up in it.
     */
    public HashMap siteMap;
    /**
     * Raw list holding WebCodeThread tasks and jar searchers. It stays null until the first
     * resetSearchers, and until then addTask ignores tasks.
     */
    public ArrayList runningTasks;
    /**
     * A cached pool created the first time a jar source is configured. searchSemaphore, sized from
     * jarSearchThreads at that moment, limits how many jar searchers run at once.
     */
    public ExecutorService searchExecutor;
    public Semaphore searchSemaphore;
    /**
     * jarSearchThreads is the number of semaphore permits, jarSearchTotal is the most jar
     * searchers started per config load, and jarStartedCount counts them. applySearchConfig
     * reloads all three.
     */
    public int jarSearchThreads;
    public int jarSearchTotal;
    public int jarStartedCount;
    /**
     * The task currently resolving a real play URL. resolveMatch stops it before starting another.
     */
    public WebCodeThread currentSniffTask;
    /**
     * Mirrors the "webCodeUseCache" setting. It is read at construction and can be changed through
     * setWebCodeUseCache.
     */
    public boolean webCodeUseCache;
    public WebCodeGetter webCodeGetter;

    /**
     * Returns true when the cached page for url must be fetched again. An empty policy means the
     * cache counts as fresh, and "close" always means expired. A missing cache file is always
     * expired, and an existing file is checked against the "<n>hour" or "<n>day" age limit.
     */
    public static boolean isCacheExpired(Context context, String url, String cachePolicy) {
        if (TextUtils.isEmpty(cachePolicy)) {
            return false;
        }
        if (cachePolicy.equals("close")) {
            return true;
        }
        // Stays null for any policy that is neither an hour count nor a day count, and then an
        // existing file never expires.
        Long expectedCacheTime = null;
        if (cachePolicy.matches("\\d+hour")) {
            String hour = cachePolicy.substring(0, cachePolicy.indexOf("hour"));
            // For example, "2hour" gives 2 × 3600 × 1000 = 7,200,000 ms and "1day" gives
            // 86,400,000 ms. The multiplication runs in long, so large counts do not overflow int.
            expectedCacheTime = Long.parseLong(hour) * 3600 * 1000;
        }
        if (cachePolicy.matches("\\d+day")) {
            String day = cachePolicy.substring(0, cachePolicy.indexOf("day"));
            expectedCacheTime = Long.parseLong(day) * 24 * 3600 * 1000;
        }
        // The file is looked up in the app cache directory under a name built from the URL's path
        // key, so a different URL string means a different cache file.
        File saveFile = new File(context.getCacheDir(), "WebPageCode" + UrlHasher.buildPathKey(url));
        boolean cacheExists = saveFile.exists();
        if (!cacheExists) {
            return true;
        }
        // For example, with "1day" and a file written 25 hours ago, the age is 90,000,000 ms,
        // which is more than 86,400,000, so the cache is expired.
        if (expectedCacheTime != null) {
            long modified = saveFile.lastModified();
            long now = System.currentTimeMillis();
            return now - modified > expectedCacheTime;
        }
        return false;
    }

    /**
     * Newlines are removed first because '.' in the check below does not cross lines. Text is
     * trimmed only when tags were removed, so "<b>Ep 1</b>\n" gives "Ep 1" and plain text keeps
     * its spaces.
     */
    public static String stripHtml(String html) {
        String text = html.replaceAll("\n", "");
        if (text.matches(".*<.*?>.*")) {
            Matcher matcher = htmlTagPattern.matcher(text);
            text = matcher.replaceAll("");
            return text.trim();
        }
        return text;
    }

    public static String resolveRequestUrl(String baseUrl, String targetUrl) {
        if (targetUrl.startsWith("POST:") && !targetUrl.startsWith("POST:http")) {
            targetUrl = "POST:" + makeAbsoluteUrl(baseUrl, targetUrl.substring(5));
        } else if (!targetUrl.startsWith("POST:") && !targetUrl.startsWith("http")) {
            targetUrl = makeAbsoluteUrl(baseUrl, targetUrl);
        }
        return targetUrl;
    }

    // Warms the login page cache of every usable web page source.
    public static void loadSearchConfig(final Activity activity) {
        Context context = activity.getApplicationContext();
        final SubscribeManager configMgr = SubscribeManager.getInstance(context);
        String keyConfig = "searchConfig";
        // onSuccess casts the result to JSONArray and hands it to onArray, which does all the
        // work.
        configMgr.subscribe(keyConfig, new ArrayCallback() {

            public void onArray(JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject obj = array.getJSONObject(i);
                        // An entry without a "usable" flag counts as usable.
                        boolean usable = obj.optBoolean("usable", true);
                        if (!usable) {
                            continue;
                        }
                        String configType = obj.getString("configType");
                        boolean isSupport;
                        switch (configType) {
                            case "WebPage":
                            case "WebPage2":
                                isSupport = true;
                                break;
                            default:
                                isSupport = false;
                        }

                        if (!isSupport) {
                            continue;
                        }

                        // The key ends in "Url", so the value is decoded by optDecodedString when
                        // the entry has "encrypted" set.
                        String loginUrl = optDecodedString(obj, "loginUrl");
                        if (TextUtils.isEmpty(loginUrl)) {
                            continue;
                        }

                        // Placeholders are filled before the cache check, so the cache file is
                        // looked up under the final URL, not the template.
                        String url = expandPlaceholders(activity, loginUrl);
                        String second = optDecodedString(obj, "waitTime");
                        int waitSeconds = BookInfo.parseWaitSeconds(second, "loginWait");

                        SharedPreferences sp = XmlPreferences.open(activity, "setting");
                        // If the setting is on, a missing loginCache defaults to "1day". If it is
                        // off, the policy becomes "close", so isCacheExpired reports expired and
                        // the login always runs.
                        boolean useCache = sp.getBoolean("webCodeUseCache", true);
                        String cachePolicy = optDecodedString(obj, "loginCache");
                        if (useCache) {
                            if (TextUtils.isEmpty(cachePolicy)) {
                                cachePolicy = "1day";
                            }
                        } else {
                            cachePolicy = "close";
                        }

                        // When the cached login page is still fresh, this entry is skipped.
                        boolean cacheExpired = isCacheExpired(activity, url, cachePolicy);
                        if (!cacheExpired) {
                            continue;
                        }

                        // The ConfigLogin object is not kept here. It receives the config name,
                        // the expanded URL and the wait in seconds.
                        new ConfigLogin(activity, obj.getString("configName"), url, waitSeconds);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The manager is released after the whole array, and also on failure, so both
                // outcomes end the subscription.
                configMgr.release();
            }

            @Override
            public void onFailure(String error) {
                configMgr.release();
            }

            @Override
            public void onSuccess(Object result) {
                onArray((JSONArray) result);
            }
        });
    }

    /**
     * Fills the known {…} tokens: Uid16 is the raw uid, Uid32 is its MD5 hex, Date13 is
     * milliseconds and Date10 is seconds since the epoch, followed by user agents and Build
     * fields. Null user agents become empty strings. Tokens not in this list stay in the text as
     * they are.
     */
    public static String expandPlaceholders(Context context, String url) {
        String systemUa = System.getProperty("http.agent");
        return url.replaceAll("\\{Uid16\\}", APPApplication.uid)
                .replaceAll("\\{Uid32\\}", UrlHasher.md5Hex(APPApplication.uid))
                .replaceAll("\\{Date13\\}", String.valueOf(System.currentTimeMillis()))
                .replaceAll("\\{Date10\\}", String.valueOf(System.currentTimeMillis() / 1000))
                .replaceAll("\\{WebViewUserAgent\\}", APPApplication.webViewUserAgent != null ? APPApplication.webViewUserAgent : "")
                .replaceAll("\\{SystemUserAgent\\}", systemUa != null ? systemUa : "")
                .replaceAll("\\{Build.BRAND\\}", Build.BRAND)
                .replaceAll("\\{Build.MODEL\\}", Build.MODEL)
                .replaceAll("\\{Build.VERSION.RELEASE\\}", Build.VERSION.RELEASE)
                .replaceAll("\\{Build.ID\\}", Build.ID);
    }

    public static String allowedVideoSite(String url) {
        String protocol = "://";
        int protocolIndex = url.indexOf(protocol);
        int slashIndex = url.indexOf("/", protocolIndex + 3);
        String domain = url.substring(0, slashIndex + 1);
        String[] allowedDomains = new String[]{
                "qq.com/",
                "youku.com/",
                "iqiyi.com/",
                "bilibili.com/"};
        for (String allowed : allowedDomains) {
            if (domain.contains(allowed)) {
                return domain;
            }
        }
        return null;
    }

    /**
     * Walks an "@"-separated path and returns the array at its last part. For example, "data@list"
     * gives root.data.list. A missing middle key is skipped and the walk continues from the same
     * object. A missing last key throws JSONException, and the path "@" splits to no parts and
     * returns null.
     */
    public static JSONArray getJsonArrayByPath(JSONObject root, String path) throws JSONException {
        String separator = "@";
        String[] parts = null;
        if (path.contains(separator)) {
            parts = path.split(separator);
        } else {
            parts = new String[]{path};
        }
        JSONObject current = root;
        for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1) {
                return current.getJSONArray(parts[i]);
            }
            if (current.has(parts[i])) {
                current = current.getJSONObject(parts[i]);
            }
        }
        return null;
    }

    /**
     * Cleans the name, then runs optimizeSearchWord on it. For results longer than 5 characters it
     * tries once more. If that changes nothing, the word is a fixed point and only its last 4
     * characters are returned. An all-letter "abcdefg" comes back as "defg".
     */
    public static String normalizeSearchName(String name) {
        String normalized = optimizeSearchWord(TextNormalizer.normalize(name));
        if (normalized.length() > 5) {
            String optimized = optimizeSearchWord(normalized);
            boolean keepEnds = normalized.equals(optimized);
            if (keepEnds) {
                return normalized.substring(normalized.length() - 4);
            }
            normalized = optimized;
        }
        return normalized;
    }

    /**
     * Returns null for a missing key or a JSONException. Only keys ending in "Regex", "Url" or
     * "Data" are passed through ValueDecoder, and only when the object has "encrypted" set to
     * true. Any other key is returned as stored.
     */
    public static String optDecodedString(JSONObject json, String key) {
        String value;
        try {
            boolean has = json.has(key);
            value = has ? json.getString(key) : null;
            if (value != null && (key.endsWith("Regex") || key.endsWith("Url") || key.endsWith("Data"))) {
                boolean encrypted = json.optBoolean("encrypted", false);
                if (encrypted) {
                    value = ValueDecoder.decode(value);
                }
            }
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the JSON value when the key exists, otherwise the second element of the first
     * mapping row whose first element equals the key. It returns null for a null object or when no
     * row matches.
     */
    public static String getMappedString(JSONObject json, String[][] mapping, String key) {
        if (json == null) {
            return null;
        }
        try {
            if (json.has(key)) {
                return json.getString(key);
            }
            for (String[] item : mapping) {
                if (item[0].equals(key)) {
                    return item[1];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getMappedString, an unmapped key is returned as it is and never turns into null.
     */
    public static String mapValue(String key, String[][] mapping) {
        for (String[] item : mapping) {
            if (item[0].equals(key)) {
                return item[1];
            }
        }
        return key;
    }

    // Resolves a relative link against the page it was found on; full and thunder links stay unchanged.
    public static String makeAbsoluteUrl(String baseUrl, String targetUrl) {
        // Also counts JSON-escaped ":\/\/" as a scheme, so escaped absolute URLs are returned
        // unchanged.
        if (targetUrl.contains("://") || targetUrl.contains(":\\/\\/")) {
            return targetUrl;
        }
        if (ThunderLinkChecker.isThunderLink(targetUrl)) {
            return targetUrl;
        }
        String prefix = "POST:";
        // A "POST:" prefix on the base is dropped, so POST pages resolve relative links like GET
        // pages do.
        String normalizedBase = baseUrl.startsWith(prefix) ? baseUrl.substring(5) : baseUrl;
        // Anything starting with "http" is returned unchanged, even without a "://" in it.
        if (targetUrl.startsWith("http")) {
            return targetUrl;
        }
        // A protocol-relative "//host/x" always gets "http:", whatever the scheme of the base.
        if (targetUrl.startsWith("//")) {
            return "http:" + targetUrl;
        }
        if (targetUrl.startsWith("/")) {
            int secondSlash = normalizedBase.indexOf("/", 8);
            return (secondSlash != -1 ? normalizedBase.substring(0, secondSlash) : normalizedBase) + targetUrl;
        }
        // A base ending in '/' is a directory, so the target is appended directly.
        if (normalizedBase.endsWith("/")) {
            return normalizedBase + targetUrl;
        }
        int lastSlash = normalizedBase.lastIndexOf("/");
        if (lastSlash >= 8) {
            return normalizedBase.substring(0, lastSlash + 1) + targetUrl;
        }
        return normalizedBase + "/" + targetUrl;
    }

    /**
     * destroy runs this on a background thread. shutdownNow interrupts jar searchers that are
     * running and discards the ones still queued, and each failure is ignored.
     */
    public static void shutdownSearchers(ExecutorService executor, List engines) {
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.shutdownNow();
            } catch (Throwable ignored) {
            }
        }

        // Each failure is ignored so one engine cannot stop the rest. Every element must be a
        // JsSourceConfig.
        for (Object item : engines) {
            JsSourceConfig engine = (JsSourceConfig) item;
            try {
                engine.shutdown();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * With no key, searchKey stays null and the static stripKeyword keeps its earlier value.
     */
    public AppBootstrap(Activity activity, boolean multiSearch, SearchListener listener) {
        this(activity, null, null, null, multiSearch, listener);
    }

    /**
     * Sets the jar defaults of 5 threads and 60 searchers, which applySearchConfig later replaces
     * from settings. initServices registers this object on EventBus, so destroy must be called to
     * unregister it.
     */
    public AppBootstrap(Activity activity, String pageCode, String searchType, String searchCategory, boolean multiSearch, SearchListener listener) {
        this.finishedCount = new AtomicInteger(0);
        this.extraTaskCount = 0;
        this.jarSearchThreads = 5;
        this.jarSearchTotal = 60;
        this.jarStartedCount = 0;
        this.activity = activity;
        this.searchKey = pageCode;
        // A null key leaves the shared stripKeyword as it is, so names keep being stripped of the
        // previous search key.
        if (pageCode != null) {
            stripKeyword = pageCode;
        }
        this.searchType = searchType;
        this.searchCategory = searchCategory;
        this.multiSearch = multiSearch;
        this.listener = listener;
        this.webCodeUseCache = readWebCodeCache();
        this.initServices();
    }

    /**
     * A single search always uses the raw key. In a multi search, the "key@type@category" entry of
     * searchConfig can hide a source, which returns null and makes applySearchConfig skip it. The
     * entry can also rewrite the query, either per source name or as a whole. searchConfig must
     * already be set.
     */
    public PageInfo getPageInfo(String name) throws JSONException {
        if (!multiSearch) {
            return new PageInfo(searchKey, searchType, searchCategory, searchKey);
        }
        String key = searchKey + "@" + searchType + "@" + searchCategory;
        PageInfo info = null;
        if (searchConfig.has(key)) {
            JSONObject obj = searchConfig.getJSONObject(key);
            if (obj.has("hide")) {
                // "hide" lists source names separated by "@". A match on the exact name hides the
                // source.
                String[] arr = splitIfContains(obj.getString("hide"), "@");
                for (String hidden : arr) {
                    if (hidden.equals(name)) {
                        return null;
                    }
                }

            }
            // A sub-object named after the source overrides the shared rules. Without one, replace
            // and final are read from the key's entry itself.
            JSONObject active = obj.has(name) ? obj.getJSONObject(name) : obj;
            if (active.has("replace")) {
                String[] replace = active.getString("replace").split("@");
                // "replace" must hold three "@"-separated parts, and its last PageInfo field gets
                // the normalized first part. With fewer parts an exception escapes to
                // applySearchConfig, and that source is dropped.
                info = new PageInfo(replace[0], replace[1], replace[2], normalizeSearchName(replace[0]));
            }
            if (active.has("final")) {
                // "final" is applied after "replace" and wins over it. It keeps the first part as
                // it is, with no normalization.
                String[] final2 = active.getString("final").split("@");
                info = new PageInfo(final2[0], final2[1], final2[2], final2[0]);
            }
        }
        if (info != null) {
            return info;
        }
        // With no rule, the query keeps the instance's key, type and category, and its last field
        // is the normalized key.
        return new PageInfo(searchKey, searchType, searchCategory, normalizeSearchName(searchKey));
    }

    /**
     * Copies the query, minusKeyword and the decoded player and sniff settings into the source
     * object. Putting it into siteMap adds it to the finish total. Two sources with the same
     * getSiteUrl() share one entry and count once.
     */
    public void fillBookInfo(BookInfo info, JSONObject config, PageInfo pageInfo) {
        info.setDetailUrl(pageInfo.getPageUrl());
        info.setCoverUrl(pageInfo.getPageKey());
        info.setAuthor(minusKeyword);
        info.setChapterName(AppBootstrap.optDecodedString(config, "playerBoot"));
        info.setUpdateTime(AppBootstrap.optDecodedString(config, "playPosition"));
        info.setIntro(AppBootstrap.optDecodedString(config, "sniffExcludeRegex"));
        info.setSummary(AppBootstrap.optDecodedString(config, "sniffTargetRegex"));
        info.setChapterUrl(AppBootstrap.optDecodedString(config, "sniffTargetExtensions"));
        info.setStatus(AppBootstrap.optDecodedString(config, "sniffJavaScript"));
        info.setCategory(AppBootstrap.optDecodedString(config, "sniffPlayUrl"));
        info.setWaitConfig(AppBootstrap.optDecodedString(config, "waitTime"));
        // A missing "sort" becomes Integer.MAX_VALUE, the same default compareBySort uses to put
        // unsorted sources last.
        info.setPageLimit(config.optInt("sort", Integer.MAX_VALUE));
        info.setSearchCache(AppBootstrap.optDecodedString(config, "searchCache"));
        String itemCache = AppBootstrap.optDecodedString(config, "itemCache");
        if (TextUtils.isEmpty(itemCache)) {
            // Items default to a one-hour cache policy when the config gives none.
            itemCache = "1hour";
        }
        info.setItemCache(itemCache);
        siteMap.put(info.getSiteUrl(), info);
    }

    // Looks the site up by name, dropping trailing digits until a match is found.
    public BookInfo findSite(String url) {
        // A name without an exact match has its trailing digits removed one at a time. "Site12"
        // tries "Site12", then "Site1", then "Site", and stops at the first hit. It returns null
        // if none matches or the name runs out of digits.
        if (url == null) {
            return null;
        }
        BookInfo found = (BookInfo) siteMap.get(url);
        if (found != null) {
            return found;
        }
        while (url.length() > 0 && Character.isDigit(url.charAt(url.length() - 1))) {
            url = url.substring(0, url.length() - 1);
            found = (BookInfo) siteMap.get(url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Entries without "sort" get Integer.MAX_VALUE and sort last. Integer.compare avoids the
     * overflow that subtracting such values would cause.
     */
    public static int compareBySort(JSONObject o1, JSONObject o2) {
        int a = o1.optInt("sort", Integer.MAX_VALUE);
        int b = o2.optInt("sort", Integer.MAX_VALUE);
        return Integer.compare(a, b);
    }

    /**
     * ch is used as a regex in both the test and the split, so metacharacters need escaping.
     * [\w\W] matches any character, newlines included. Trailing empty parts are dropped, so "a@b@"
     * gives ["a", "b"], and text without ch comes back as a single element.
     */
    public static String[] splitIfContains(String str, String ch) {
        String reg = "[\\w\\W]*" + ch + "[\\w\\W]*";
        if (!str.matches(reg)) {
            return new String[]{str};
        }
        return str.split(ch);
    }

    // Shortens a raw episode name to a compact label (episode, quality tags, size or number).
    public static String optimizeItemName(String input) {
        // Empty names get the next counter value, so a list of unnamed items is labelled "0", "1",
        // … after startMatch resets the counter.
        if (TextUtils.isEmpty(input)) {
            return String.valueOf(unnamedCounter++);
        }
        String result = stripHtml(input);
        if (!TextUtils.isEmpty(stripKeyword)) {
            // The search key is removed literally (quoted), so regex characters in a title cannot
            // break the replace.
            result = result.replaceAll(Pattern.quote(stripKeyword), "");
        }
        // Only names over 20 characters go through tag building. Each of resolution, fps, year and
        // codec adds its first match to the label and removes it from the text, so later patterns
        // cannot match it again.
        if (result.length() > 20) {
            StringBuilder tagSb = new StringBuilder();
            if (result.contains("杜比")) {
                tagSb.append("杜比");
            }
            if (result.toUpperCase().contains("HDR")) {
                tagSb.append("HDR");
            }
            Matcher match = resolutionPattern.matcher(result);
            if (match.find()) {
                String group = match.group(1);
                tagSb.append(group);
                result = result.replace(group, "");
            }
            match = fpsPattern.matcher(result);
            if (match.find()) {
                String group = match.group(1);
                tagSb.append(".").append(group);
                result = result.replace(group, "");
            }
            match = yearPattern.matcher(result);
            if (match.find()) {
                String group = match.group(1);
                tagSb.append(".").append(group);
                result = result.replace(group, "");
            }
            match = codecPattern.matcher(result);
            if (match.find()) {
                String group = match.group(1);
                tagSb.append(".").append(group);
                result = result.replace(group, "");
            }
            match = extensionPattern.matcher(result);
            result = match.replaceAll("");
            // For example, "Title.第05集.1080p.60fps.2021.h265.mkv" (36 characters) collects
            // "1080p.60fps.2021.h265", loses ".mkv", matches "第05集", and returns
            // "第05集1080p.60fps.2021.h265".
            match = episodePattern.matcher(result);
            if (match.find()) {
                String group = match.group(1);
                // "EP" is removed before "E". Any form containing "全" becomes just "全", and "集" is
                // appended when missing, so "E12" becomes "12集". The episode goes to the front of
                // the label.
                if (group != null && group.toUpperCase().startsWith("EP")) {
                    group = group.substring(2);
                }
                if (group != null && group.toUpperCase().startsWith("E")) {
                    group = group.substring(1);
                }
                if (group != null && group.contains("全")) {
                    group = "全";
                }
                if (group != null && !group.endsWith("集")) {
                    group = group + "集";
                }
                tagSb.insert(0, group);
                result = result.replace(group, "");
            }
            // Every tag-word match is appended, not only the first, and the matches stay in the
            // text.
            match = tagPattern.matcher(result);
            while (match.find()) {
                tagSb.append(".").append(match.group(1));
            }
            match = sizePattern.matcher(result);
            if (match.find()) {
                String group = match.group(1);
                tagSb.append("【").append(group).append("】");
                result = result.replace(group, "");
            }
            // A label is returned only if at least one tag was found. Otherwise the long name
            // falls through to the short-name rules below.
            if (tagSb.length() > 0) {
                return tagSb.toString();
            }
        }
        // A date such as "2021-05-06" becomes "20210506", and trimLeadingZeros then gives
        // "210506".
        Matcher match = datePattern.matcher(result);
        if (match.find()) {
            return trimLeadingZeros(match.group(1).replaceAll("-", ""));
        }
        // A range such as "01-12" becomes "1-12".
        match = seasonPattern.matcher(result);
        if (match.find()) {
            return trimLeadingZeros(match.group(1));
        }
        result = extensionPattern.matcher(result).replaceAll("");
        // Removing punctuation and the listed single characters turns "第05集" into "05".
        result = punctuationPattern.matcher(result).replaceAll("").trim();
        // If the text holds any of the listed marker words, the stripped text is kept as it is.
        // The "下" marker counts only when "下载" is absent. Otherwise digits and known tags are kept
        // in order, so "05" becomes "5".
        if (!result.contains("彩蛋") && !result.contains("预告") && !result.contains("番外") && !result.contains("番") && !result.contains("备用") && !result.contains("花絮") && !result.contains("上") && (!result.contains("下") || result.contains("下载"))) {
            match = cleanPattern.matcher(result);
            StringBuilder resultBuilder = new StringBuilder();
            while (match.find()) {
                resultBuilder.append(match.group(1));
            }
            if (resultBuilder.length() > 0) {
                return trimLeadingZeros(resultBuilder.toString());
            } else {
                return trimLeadingZeros(result);
            }
        }
        return trimLeadingZeros(result);
    }

    /**
     * A leading 19xx or 20xx loses its first two digits ("2021" becomes "21"). Then "00" is
     * removed when more follows ("0012" becomes "12"), or a single "0" when more follows ("05"
     * becomes "5"). "0" stays "0", and "00" becomes "0".
     */
    public static String trimLeadingZeros(String name) {
        if (name.matches("(19|20)\\d{2}.*")) {
            name = name.substring(2);
        }
        if (name.startsWith("00") && name.length() > 2) {
            name = name.substring(2);
        } else if (name.startsWith("0") && name.length() > 1) {
            name = name.substring(1);
        }
        return name;
    }

    // Splits a title at its most likely boundary and keeps the longer part as the search word.
    public static String optimizeSearchWord(String keyWord) {
        // Picks the first rule that fits, in the order below. Capture A is a part before a
        // boundary and capture B a part after it. The longer capture wins, and on a tie A wins.
        // Category words such as 电视剧, DVD and 前传 are then removed.
        String regexA = null;
        String regexB = null;
        // Pure digits or pure ASCII letters and digits are returned at once, with no category
        // stripping.
        if (keyWord.matches("\\d+")) {
            return keyWord;
        }
        if (keyWord.matches("[0-9a-zA-Z]+")) {
            return keyWord;
        }
        // A leading number is a boundary: "3D Movie" gives A = "3" and B = "D Movie", so the
        // result is "D Movie".
        if (keyWord.matches("\\d+.*")) {
            regexA = "(\\d+).*";
            regexB = "\\d+(.*)";
        } else if (keyWord.matches(".*\\s+.*")) {
            if (!keyWord.matches(".*\\s+(第?[0-9一二三四五六七八九十ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]?[部季期]?)+.*")) {
                regexA = "(.*)\\s+.*";
                regexB = ".*\\s+(.*)";
            } else {
                regexA = "(.*)\\s+.*";
            }
        } else if (keyWord.matches(".*[：·！—。，；“”‘’、《》【】￥…~]+.*")) {
            regexA = "(.*)[：·！—。，；“”‘’、《》【】￥…~]+.*";
            regexB = ".*[：·！—。，；“”‘’、《》【】￥…~]+(.*)";
        } else if (keyWord.matches(".*\\p{Punct}+.*")) {
            regexA = "(.*)\\p{Punct}+.*";
            regexB = ".*\\p{Punct}+(.*)";
        } else if (keyWord.matches(".+第[0-9一二三四五六七八九十ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+[部季期]?.*")) {
            regexA = "(.+)第.*";
        } else if (keyWord.matches("[\\u4e00-\\u9fa5]+[a-zA-Z]+[\\u4e00-\\u9fa5]+")) {
            regexA = "([\\u4e00-\\u9fa5]+)[a-zA-Z]+[\\u4e00-\\u9fa5]+";
            regexB = "[\\u4e00-\\u9fa5]+[a-zA-Z]+([\\u4e00-\\u9fa5]+)";
        } else if (keyWord.matches("[\\u4e00-\\u9fa5]+[a-zA-Z].*")) {
            regexA = "([\\u4e00-\\u9fa5]+)[a-zA-Z]+.*";
            regexB = "[\\u4e00-\\u9fa5]+([a-zA-Z]+).*";
        } else if (keyWord.matches("[a-zA-Z]+[\\u4e00-\\u9fa5]+")) {
            regexA = "([a-zA-Z]+)[\\u4e00-\\u9fa5]+";
            regexB = "[a-zA-Z]+([\\u4e00-\\u9fa5]+)";
        } else if (keyWord.matches("[^0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]*[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+.*")) {
            regexA = "([^0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]*)[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+.*";
            regexB = ".*[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+(.*)";
        } else if (keyWord.matches("[\\u4e00-\\u9fa5]+[之的在与不是来又别做从吧叫请]+[\\u4e00-\\u9fa5]+") && keyWord.length() > 5) {
            regexA = "(.*[之的在与不是来又别做从吧叫请]?.*)[之的在与不是来又别做从吧叫请]+.+";
            regexB = ".*[之的在与不是来又别做从吧叫请]?.*[之的在与不是来又别做从吧叫请](.+)";
        } else if (keyWord.matches("[\\u4e00-\\u9fa5]*[你我他]+们?[\\u4e00-\\u9fa5]*") && keyWord.length() > 5) {
            regexA = "(.*)[你我他]+们?.*";
            regexB = ".*([你我他]+们?.*)";
        }

        String matchResultA = null;
        String matchResultB = null;
        if (regexA != null) {
            Pattern patternA = Pattern.compile(regexA);
            Matcher matcherA = patternA.matcher(keyWord);
            if (matcherA.find()) {
                matchResultA = matcherA.group(1);
            }
        }
        if (regexB != null) {
            Pattern patternB = Pattern.compile(regexB);
            Matcher matcherB = patternB.matcher(keyWord);
            if (matcherB.find()) {
                matchResultB = matcherB.group(1);
            }
        }
        // Only when A is shorter than B does B replace it. If only B matched, B is used. If
        // nothing matched, the original word stays.
        if (matchResultA != null && matchResultB != null) {
            if (matchResultA.length() < matchResultB.length()) {
                matchResultA = matchResultB;
            }
        } else if (matchResultA == null) {
            matchResultA = matchResultB;
        }
        String result = matchResultA != null ? matchResultA : keyWord;
        // Each group is optional, so the pattern also matches empty text. replaceAll still removes
        // every listed category word wherever it occurs.
        String stripPatternStr = "((电视剧)?(电视)?(综艺)?(动漫)?(电影)?(真人)?(剧版)?(DVD)?(前传)?(后传)?)*";
        Pattern stripPattern = Pattern.compile(stripPatternStr);
        Matcher stripMatcher = stripPattern.matcher(result);
        result = stripMatcher.replaceAll("").trim();
        return result;
    }

    public void initServices() {
        EventBus.getDefault().register(this);
        this.webCodeGetter = new WebCodeGetter(this, activity.getApplicationContext());
        this.configManager = SubscribeManager.getInstance(activity.getApplication());
    }

    /**
     * Runs the listener call on the UI thread, because results arrive from worker threads.
     */
    public void postResult(final VideoTask result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMatchTask(result);
            }
        });
    }

    public final void onMatchTask(VideoTask task) {
        listener.onItem(task);
    }

    /**
     * Delivery is dropped once the activity is finishing, so callbacks never run against a closing
     * screen. postEmpty and postError below follow the same rule.
     */
    public void postParsed(final SearchCallback callback, final FilterGroup parsed) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> dispatchParsed(callback, parsed));
    }

    public static void dispatchParsed(SearchCallback callback, FilterGroup parsed) {
        callback.onParsed(parsed);
    }

    public void postEmpty(final SearchCallback callback, final VideoTask result) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> dispatchEmpty(callback, result));
    }

    public static void dispatchEmpty(SearchCallback callback, VideoTask result) {
        callback.onEmpty(result);
    }

    public void postError(final SearchCallback callback, final VideoTask task, final Exception error) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> dispatchError(callback, task, error));
    }

    public static void dispatchError(SearchCallback callback, VideoTask task, Exception error) {
        callback.onError(task, error);
    }

    /**
     * Shows a short toast on the UI thread unless the activity is finishing.
     */
    public void showStatus(final String text) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showToastOnUi(text));
    }

    public final void showToastOnUi(String text) {
        Context context = getAppContext();
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both match flags default to true and are read from settings on every call, so a changed
     * setting takes effect without rebuilding this object.
     */
    public boolean isMatchTypeEnabled() {
        Activity activity = getActivity();
        SharedPreferences sp = XmlPreferences.open(activity, "setting");
        return sp.getBoolean("matchType", true);
    }

    public boolean isMatchYearEnabled() {
        Activity activity = getActivity();
        SharedPreferences sp = XmlPreferences.open(activity, "setting");
        return sp.getBoolean("matchYear", true);
    }

    public boolean readWebCodeCache() {
        Activity activity = getActivity();
        SharedPreferences sp = XmlPreferences.open(activity, "setting");
        return sp.getBoolean("webCodeUseCache", true);
    }

    /**
     * Raises the finish total by one for a task that reports through refresh() but is not in
     * siteMap.
     */
    public void addExtraTask() {
        extraTaskCount++;
    }

    /**
     * The manager is fetched again after reinitializing, so later subscriptions go to the fresh
     * instance.
     */
    public void reinitialize() {
        configManager.reinitialize(true);
        configManager = SubscribeManager.getInstance(activity.getApplication());
    }

    /**
     * In the "just" list, the first entry containing the site's URL decides: it allows the site
     * when it equals siteName exactly, and rejects it otherwise. A site no entry mentions falls
     * through to the "minus" list, which rejects exact names. For "A@B", site "B" is allowed and
     * site "C" reaches the minus check.
     */
    public boolean isSourceAllowed(String siteName) {
        if (justKeyword != null) {
            BookInfo bookInfo = findSite(siteName);
            String siteUrl = bookInfo != null ? bookInfo.getSiteUrl() : siteName;
            String[] sites = splitIfContains(justKeyword, "@");
            for (String site : sites) {
                if (site.contains(siteUrl)) {
                    if (site.equals(siteName)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        if (minusKeyword != null) {
            String[] sites = splitIfContains(minusKeyword, "@");
            for (String site : sites) {
                if (site.equals(siteName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The cache may be used only when the setting is on and isCacheExpired says the file for this
     * URL is still fresh. An empty policy counts as fresh.
     */
    public boolean webCodeUseCacheAllowed(String url, String cacheMs) {
        if (webCodeUseCache) {
            boolean expired = isCacheExpired(getAppContext(), url, cacheMs);
            return !expired;
        }
        return false;
    }

    /**
     * Chooses the follow-up task from the value getSiteName() returns: page parsing for the two
     * WebPage kinds and list parsing for the two MacCMS kinds. Any other value starts no task.
     */
    public void handleWebCodeResult(ResultInfo info) {
        BookInfo bookInfo = (BookInfo) info.getData();
        String siteName = bookInfo.getSiteName();
        WebCodeThread sourceFetcher = null;
        switch (siteName) {
            case "WebPage":
            case "WebPage2":
                sourceFetcher = new PageCodeLoader(info, this);
                break;
            case "MacCMS":
            case "MacCMS2":
                sourceFetcher = new VodListTask(info, this);
                break;
            default:
                sourceFetcher = null;
        }
        if (sourceFetcher != null) {
            addTask(sourceFetcher);
        }
    }

    /**
     * A task is started only once runningTasks exists, so that resetSearchers can later find and
     * destroy it.
     */
    public void addTask(WebCodeThread task) {
        if (runningTasks != null) {
            runningTasks.add(task);
            task.start();
        }
    }

    /**
     * The first call only creates the list. Later calls destroy every task still in the list, then
     * reset the counters and the finish flag so the next search can fire onFinish again.
     */
    public void resetSearchers() {
        if (runningTasks == null) {
            runningTasks = new ArrayList();
            return;
        }
        Iterator iterator = runningTasks.iterator();
        WebCodeThread task;
        while (iterator.hasNext()) {
            task = (WebCodeThread) iterator.next();
            task.onDestroy();
        }
        runningTasks = new ArrayList();
        finishedCount.set(0);
        extraTaskCount = 0;
        finishFired.set(false);
    }

    /**
     * The searcher is listed for resetSearchers. With no live executor it runs on its own thread
     * without throttling. Otherwise it is queued through runSearcher.
     */
    public final void addJarSearcher(JarSourceSearcher searcher) {
        if (runningTasks != null) {
            runningTasks.add(searcher);
        }
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searcher.start();
            return;
        }

        searchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                runSearcher(searcher);
            }
        });
    }

    // Runs a jar searcher once a semaphore permit is free, so only a limited number search at once.
    public final void runSearcher(JarSourceSearcher searcher) {
        // Blocks until one of the jarSearchThreads permits is free, so the cached pool can hold
        // many searchers while only that many search at once.
        try {
            searchSemaphore.acquire();
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            return;
        }
        // The permit is released before onDestroy. A failing run still frees its slot, and
        // onDestroy runs even if run throws.
        try {
            try {
                searcher.run();
            } finally {
                searchSemaphore.release();
            }
        } finally {
            try {
                searcher.onDestroy();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An empty array fires onFinish at once, because a total of 0 never triggers checkFinished.
     * Each source is built and started here, and once registration is done checkFinished catches
     * any tasks that completed during it.
     */
    public void applySearchConfig(JSONArray array) {
        if (array.length() == 0) {
            listener.onFinish();
        }
        if (siteMap != null) {
            siteMap.clear();
        } else {
            siteMap = new HashMap();
        }
        jarStartedCount = 0;
        // Completions arriving from here until registering is cleared do not fire onFinish,
        // because the total is still growing.
        registering = true;
        try {
            SharedPreferences sp = XmlPreferences.open(activity, "setting");
            // Settings are clamped: threads to 1–20 and total searchers to 5–100, so a stored 0
            // becomes 1 and a stored 200 becomes 100. If reading fails, the earlier values stay.
            jarSearchThreads = sp.getInt("jarSearchThreads", 5);
            jarSearchTotal = sp.getInt("jarSearchTotal", 60);
            if (jarSearchThreads < 1) {
                jarSearchThreads = 1;
            }

            if (jarSearchThreads > 20) {
                jarSearchThreads = 20;
            }

            if (jarSearchTotal < 5) {
                jarSearchTotal = 5;
            }

            if (jarSearchTotal > 100) {
                jarSearchTotal = 100;
            }
        } catch (Exception e) {
        }

        ArrayList<JSONObject> sortItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                sortItems.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Shuffling before a stable sort gives sources with equal "sort" a random order on each
        // search, while lower sort values still come first.
        Collections.shuffle(sortItems);
        Collections.sort(sortItems, (o1, o2) -> (AppBootstrap.compareBySort(o1, o2)));

        for (int i = 0; i < sortItems.size(); i++) {

            try {
                JSONObject obj = (JSONObject) sortItems.get(i);
                String configType = obj.getString("configType");
                // A "JarParses" entry only loads parse rules. It is not a source and does not
                // count toward the finish total.
                if ("JarParses".equals(configType)) {
                    JSONArray jarParsArray = obj.optJSONArray("parses");
                    JarParseManager.getInstance().loadFromJson(jarParsArray);
                } else {
                    String configName = obj.getString("configName");
                    String sampleSearchUrl = AppBootstrap.optDecodedString(obj, "searchUrl");
                    String sampleVideoExtensions = obj.has("extensions") ? obj.getString("extensions") : "unknown";
                    // Entries with purely numeric names are skipped, as are sources that
                    // getPageInfo hides and unsupported types. Skipped entries never enter
                    // siteMap, so they do not count toward the total.
                    if (configName.matches("\\d+")) {
                        continue;
                    }

                    PageInfo parse = getPageInfo(configName);
                    if (parse == null) {
                        continue;
                    }

                    boolean isSupport;
                    switch (configType) {
                        case "MacCMS":
                        case "MacCMS2":
                        case "WebPage":
                        case "WebPage2":
                        case "JsSource":
                        case "JarSources":
                            isSupport = true;
                            break;
                        default:
                            isSupport = false;
                    }

                    if (!isSupport) {
                        continue;
                    }

                    BookInfo site = null;
                    switch (configType) {
                        case "MacCMS":
                        case "MacCMS2":
                            // A field missing from the entry falls back to the default table's
                            // value.
                            String[][] keys = VodConfig.defaultKeys;
                            site = new VodConfig(
                                    configType,
                                    configName,
                                    parse.getPageTitle(),
                                    sampleVideoExtensions,
                                    getMappedString(obj, keys, "jsonArray"),
                                    getMappedString(obj, keys, "vodTypeId"),
                                    getMappedString(obj, keys, "vodTypeName"),
                                    getMappedString(obj, keys, "vodYear"),
                                    getMappedString(obj, keys, "vodName"),
                                    getMappedString(obj, keys, "vodPicture"),
                                    getMappedString(obj, keys, "vodSource"),
                                    getMappedString(obj, keys, "vodState"),
                                    getMappedString(obj, keys, "vodUrls"),
                                    getMappedString(obj, keys, "splitSourceRegex"),
                                    obj.optString("matchSource", "anySource"),
                                    getMappedString(obj, keys, "splitItemRegex"),
                                    getMappedString(obj, keys, "splitNameAndUrlRegex"),
                                    obj.optString("realTrigger", "all"),
                                    AppBootstrap.optDecodedString(obj, "realUrl"),
                                    AppBootstrap.optDecodedString(obj, "realUrlRegex"),
                                    AppBootstrap.optDecodedString(obj, "realApiRegex"),
                                    AppBootstrap.optDecodedString(obj, "realExtensionsRegex"),
                                    AppBootstrap.optDecodedString(obj, "finalUrl")
                            );
                            break;
                        case "WebPage":
                        case "WebPage2":
                            site = new SourceRule(
                                    configType,
                                    configName,
                                    parse.getPageTitle(),
                                    sampleVideoExtensions,
                                    AppBootstrap.optDecodedString(obj, "searchRangeRegex"),
                                    AppBootstrap.optDecodedString(obj, "searchNameRegex"),
                                    AppBootstrap.optDecodedString(obj, "searchUrlRegex"),
                                    AppBootstrap.optDecodedString(obj, "searchPictureRegex"),
                                    AppBootstrap.optDecodedString(obj, "searchTypeRegex"),
                                    AppBootstrap.optDecodedString(obj, "searchYearRegex"),
                                    AppBootstrap.optDecodedString(obj, "searchStateRegex"),
                                    AppBootstrap.optDecodedString(obj, "itemUrl"),
                                    AppBootstrap.optDecodedString(obj, "itemSkipRegex"),
                                    AppBootstrap.optDecodedString(obj, "itemSkipUrl"),
                                    AppBootstrap.optDecodedString(obj, "itemRangeRegex"),
                                    AppBootstrap.optDecodedString(obj, "itemGroupSplit"),
                                    AppBootstrap.optDecodedString(obj, "itemGroupPick"),
                                    AppBootstrap.optDecodedString(obj, "itemSourceRegex"),
                                    AppBootstrap.optDecodedString(obj, "itemApiRegex"),
                                    AppBootstrap.optDecodedString(obj, "itemNameRegex"),
                                    AppBootstrap.optDecodedString(obj, "itemUrlRegex"),
                                    obj.optString("realTrigger", "all"),
                                    AppBootstrap.optDecodedString(obj, "realUrl"),
                                    AppBootstrap.optDecodedString(obj, "realUrlRegex"),
                                    AppBootstrap.optDecodedString(obj, "realApiRegex"),
                                    AppBootstrap.optDecodedString(obj, "realExtensionsRegex"),
                                    AppBootstrap.optDecodedString(obj, "finalUrl")
                            );
                            break;
                        case "JsSource":
                            String api = AppBootstrap.optDecodedString(obj, "api");
                            JSONObject ext = obj.optJSONObject("ext");
                            String videoExtensions = obj.optString("extensions", "m3u8");
                            JsSourceConfig engine = new JsSourceConfig(
                                    configType,
                                    configName,
                                    parse.getPageTitle(),
                                    videoExtensions,
                                    api,
                                    ext,
                                    parse.getPageValue()
                            );
                            // fillBookInfo puts the JS source into siteMap, so its searcher's
                            // completion counts toward the total. The first entry in sorted order
                            // gets the first-item flag.
                            fillBookInfo(engine, obj, parse);
                            JsSourceSearcher request = new JsSourceSearcher(engine, this, i == 0);
                            addTask(request);
                            break;
                        case "JarSources":
                            String sortNumberKey = AppBootstrap.optDecodedString(obj, "jar");
                            String md5 = AppBootstrap.optDecodedString(obj, "md5");
                            JSONArray srcArr = obj.optJSONArray("sources");
                            int jarSort = obj.optInt("sort", Integer.MAX_VALUE);
                            // A jar source needs both a "jar" value and a "sources" array,
                            // otherwise it starts nothing.
                            if (!TextUtils.isEmpty(sortNumberKey) && srcArr != null) {
                                JarSourceManager.getInstance().init(getAppContext());
                                JarLoader.getInstance(getAppContext()).preloadJar(sortNumberKey, md5);
                                // Checked again under a class-wide lock, so the pool and semaphore
                                // are created only once. The semaphore keeps the thread count from
                                // its creation until destroy clears the executor.
                                if (searchExecutor == null || searchExecutor.isShutdown()) {
                                    synchronized (AppBootstrap.class) {
                                        if (searchExecutor == null || searchExecutor.isShutdown()) {
                                            searchSemaphore = new Semaphore(jarSearchThreads);
                                            searchExecutor = Executors.newCachedThreadPool();
                                        }
                                    }
                                }

                                for (int m = 0; m < srcArr.length(); m++) {
                                    // Sources beyond jarSearchTotal are still registered with
                                    // JarSourceManager, so resolveMatch can find them, but no
                                    // searcher starts and the total does not grow.
                                    if (jarStartedCount >= jarSearchTotal) {
                                        JSONObject srcObj = srcArr.optJSONObject(m);
                                        if (srcObj != null) {
                                            JarSourceConfig jarConfig = JarSourceConfig.fromJson(
                                                    getAppContext(),
                                                    sortNumberKey,
                                                    srcObj,
                                                    md5
                                            );
                                            if (jarConfig != null && !jarConfig.getClassName().isEmpty()) {
                                                jarConfig.setSortPriority(srcObj.optInt("sort", jarSort));
                                                JarSourceManager.getInstance().addConfig(jarConfig);
                                            }
                                        }
                                    } else {
                                        JSONObject srcObj = srcArr.optJSONObject(m);
                                        if (srcObj != null) {
                                            JarSourceConfig jarConfig = JarSourceConfig.fromJson(
                                                    getAppContext(),
                                                    sortNumberKey,
                                                    srcObj,
                                                    md5
                                            );
                                            if (jarConfig != null && !jarConfig.getClassName().isEmpty()) {
                                                jarConfig.setSortPriority(srcObj.optInt("sort", jarSort));
                                                JarSourceManager.getInstance().addConfig(jarConfig);
                                                // Each started searcher raises the finish total and
                                                // the started count before it is submitted.
                                                addExtraTask();
                                                jarStartedCount++;
                                                // Only the first source of the first sorted entry is
                                                // flagged as first.
                                                boolean isFirstJarSearcher = i == 0 && m == 0;
                                                JarSourceSearcher searcher = new JarSourceSearcher(
                                                        jarConfig,
                                                        this,
                                                        isFirstJarSearcher,
                                                        parse.getPageUrl(),
                                                        parse.getPageKey(),
                                                        parse.getPageTitle(),
                                                        "",
                                                        parse.getPageValue()
                                                );
                                                addJarSearcher(searcher);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // JS and jar sources leave site null and stop here, as does a page source
                    // without a searchUrl, before fillBookInfo, so those never enter siteMap.
                    if (site == null || sampleSearchUrl == null) {
                        continue;
                    }
                    fillBookInfo(site, obj, parse);
                    // The search word fills each token in its own form: URL-encoded as UTF-8,
                    // GB2312 or GBK, raw, TV form or pinyin. quoteReplacement keeps '$' and '\' in
                    // the word literal. Encoding "a b" as UTF-8 gives "a+b". Other placeholders
                    // are expanded afterwards.
                    String searchUrl = expandPlaceholders(getAppContext(), sampleSearchUrl.replaceAll("\\{SearchWord\\}", URLEncoder.encode(parse.getPageValue(), "utf-8"))
                            .replaceAll("\\{SearchWordGB2312\\}", URLEncoder.encode(parse.getPageValue(), "gb2312"))
                            .replaceAll("\\{SearchWordGBK\\}", URLEncoder.encode(parse.getPageValue(), "gbk"))
                            .replaceAll("\\{SearchWordNoEncryption\\}", Matcher.quoteReplacement(parse.getPageValue()))
                            .replaceAll("\\{SearchWordTV\\}", Matcher.quoteReplacement(SearchWordConverter.toTvWord(parse.getPageValue())))
                            .replaceAll("\\{SearchWordPinYin\\}", Matcher.quoteReplacement(SearchWordConverter.toPinYin(parse.getPageValue()))));

                    int delay = site.getWaitSeconds("searchWait");
                    // The "2" kinds go through WebCodeLoader instead of webCodeGetter and take
                    // the cache decision as an argument.
                    if (configType.equals("WebPage2") || configType.equals("MacCMS2")) {
                        new WebCodeLoader(
                                getActivity(),
                                this,
                                0,
                                searchUrl,
                                site,
                                delay,
                                webCodeUseCacheAllowed(searchUrl, site.getSearchCache())
                        );
                        continue;
                    }

                    // When the cache is fresh, the cached copy is returned and the network copy
                    // saved only the first time. Entries after the first get 300 added to their
                    // delay. Otherwise the network result is returned and saved, and a failure
                    // returns nothing from the cache.
                    if (webCodeUseCacheAllowed(searchUrl, site.getSearchCache())) {
                        WebCodeGetter.FetchPolicy cachePolicy = WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst;
                        int localDelay = delay + (i == 0 ? 0 : 300);
                        webCodeGetter.fetch(0, searchUrl, cachePolicy, site, localDelay);
                    } else {
                        WebCodeGetter.FetchPolicy cachePolicy = WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn;
                        webCodeGetter.fetch(0, searchUrl, cachePolicy, site, delay);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Registration is over. Checking now fires onFinish if every source has already reported.
        registering = false;
        checkFinished();
    }

    /**
     * Delivered on the main thread. A failed fetch counts as a finished source, so the search can
     * still complete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo info) {
        if (info.getTag() != this) {
            return;
        }
        refresh();
    }

    /**
     * Only this instance's results go on to the follow-up parsing task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo info) {
        if (info.getTag() != this) {
            return;
        }
        handleWebCodeResult(info);
    }

    /**
     * Each finished or failed source calls this once. The total is the registered sites plus the
     * extra tasks. onFinish fires once, after all sources are registered and the count has reached
     * that total, and a total of 0 never finishes here.
     */
    @Override
    public void refresh() {
        finishedCount.incrementAndGet();
        checkFinished();
    }

    /**
     * For example, 3 sites in siteMap plus 2 jar searchers give a total of 5, and onFinish fires
     * on the fifth refresh. compareAndSet makes sure that concurrent refreshes past the total fire
     * it only once.
     */
    private void checkFinished() {
        if (registering) {
            return;
        }
        int total = (siteMap != null ? siteMap.size() : 0) + extraTaskCount;
        if (total > 0 && finishedCount.get() >= total && finishFired.compareAndSet(false, true)) {
            activity.runOnUiThread(() -> {
                listener.onFinish();
            });
        }
    }

    /**
     * Also updates the shared stripKeyword. Old tasks are stopped and counters cleared before the
     * new config load, so no leftover completion counts toward the new search.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        if (searchKey != null) {
            stripKeyword = searchKey;
        }
        resetSearchers();
        loadSearchManager();
    }

    /**
     * Restarts the current search with the same key, discarding running tasks.
     */
    public void refreshSources() {
        resetSearchers();
        loadSearchManager();
    }

    /**
     * The value is stored as searchCategory, which is part of the lookup key, so it takes effect
     * on the next config load.
     */
    public void setWebCodeKeyword(String keyword) {
        searchCategory = keyword;
    }

    public void setWebCodeUseCache(boolean enabled) {
        webCodeUseCache = enabled;
    }

    /**
     * First step of a search: it reads the search manager object, sets the just/minus lists for
     * the current key, then calls setSearchConfig, which loads the sources. On failure it shows
     * the error and fires onFinish so the UI stops waiting.
     */
    public void loadSearchManager() {
        configManager.subscribe("searchManager", new ObjectCallback() {
            public void onObject(JSONObject searchManager) {
                // Both lists are cleared first, so rules from a previous key cannot carry over
                // when the new key has none.
                AppBootstrap.this.minusKeyword = null;
                AppBootstrap.this.justKeyword = null;
                String key = AppBootstrap.this.searchKey + "@" + AppBootstrap.this.searchType + "@" + AppBootstrap.this.searchCategory;
                if (searchManager.has(key)) {
                    try {
                        JSONObject obj = searchManager.getJSONObject(key);
                        if (obj.has("minus")) {
                            AppBootstrap.this.minusKeyword = obj.getString("minus");
                        }

                        if (obj.has("just")) {
                            AppBootstrap.this.justKeyword = obj.getString("just");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                AppBootstrap.this.setSearchConfig(searchManager);
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                listener.onFinish();
            }

            @Override
            public void onSuccess(Object result) {
                onObject((JSONObject) result);
            }
        });
    }

    /**
     * Stores the manager object for getPageInfo before the source array is requested, since
     * applySearchConfig reads it for every source.
     */
    public void setSearchConfig(JSONObject searchConfig) {
        this.searchConfig = searchConfig;
        configManager.subscribe("searchConfig", new ArrayCallback() {
            public void onArray(JSONArray array) {
                AppBootstrap.this.applySearchConfig(array);
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                listener.onFinish();
            }

            @Override
            public void onSuccess(Object result) {
                onArray((JSONArray) result);
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getAppContext() {
        return activity.getApplicationContext();
    }

    public boolean isMultiSearch() {
        return multiSearch;
    }

    /**
     * Stops any real-URL resolution still running before starting the new one.
     */
    public void resolveMatch(VideoTask videoMatchTask, FilterGroup site, String btnUrl, CodeCallback callback) {
        resolveMatchInternal(videoMatchTask, site, btnUrl, callback, true);
    }

    /**
     * Turns a chosen play link into a final URL for callback. Page and MacCMS sources may first
     * build an API request from the source's template. Sniffer, jar and JS sources start their own
     * resolving task. Other cases fall through to a direct success at the end.
     */
    public void resolveMatchInternal(VideoTask videoMatchTask, FilterGroup site, String btnUrl, CodeCallback callback, boolean stopCurrentTask) {
        final String siteType;

        if (currentSniffTask != null && stopCurrentTask) {
            currentSniffTask.stopReturn();
            currentSniffTask = null;
        }
        siteType = site.getGroupKey();
        switch (siteType) {
            default:
                break;
            case "WebPage":
            case "WebPage2":
            case "MacCMS":
            case "MacCMS2":
                // The source is looked up by the group's value through findSite, so names with
                // trailing digits still find their base source.
                SourceConfig config = (SourceConfig) findSite(site.getGroupValue());
                String btnRegex;
                String btnApi;
                String itemName;
                // For a page item, the item's template is the base for relative links and its page
                // URL fills {SearchUrlOrId}.
                if (videoMatchTask instanceof PageItem) {
                    PageItem item = (PageItem) videoMatchTask;
                    btnRegex = item.getTemplate();
                    btnApi = item.getPageUrl();
                    itemName = null;
                    Map<String, String> optionMap = site.getOptions();
                    String optionNumber = null;
                    // Finds the option label whose link is the chosen URL. The first exact match
                    // is used.
                    for (Map.Entry<String, String> entry : optionMap.entrySet()) {
                        String value = entry.getValue();
                        if (value.equals(btnUrl)) {
                            optionNumber = entry.getKey();
                            break;
                        }
                    }
                    // For a label such as "源2-第1集", the number between the first character and the
                    // '-' picks the API prefix: items.get(2) if more than 2 entries exist,
                    // otherwise the first. A non-numeric part or a '-' at index 1 gives 0.
                    if (!TextUtils.isEmpty(optionNumber) && optionNumber.startsWith("源")) {
                        int number = 0;
                        try {
                            int splitPosition = optionNumber.indexOf("-");
                            if (splitPosition > 1) {
                                String optionNumberStr = optionNumber.substring(1, splitPosition);
                                number = Integer.parseInt(optionNumberStr);
                            }
                        } catch (NumberFormatException e) {
                            number = 0;
                        }
                        LinkedList<String> apiUrls = ((PageGroup) site).getItems();
                        if (!apiUrls.isEmpty()) {
                            if (apiUrls.size() > number) {
                                itemName = apiUrls.get(number);
                            } else {
                                itemName = apiUrls.get(0);
                            }
                        }
                    }
                } else {
                    // For a MacCMS item, the play URL string serves both as the base and as the
                    // API value. Any other item type fails through the callback.
                    if (videoMatchTask instanceof VodItem) {
                        VodItem item = (VodItem) videoMatchTask;
                        btnRegex = item.getPlayUrls();
                        btnApi = btnRegex;
                        itemName = null;
                    } else {
                        callback.onFailure(new IllegalArgumentException("not recognized videoMatchTask"));
                        return;
                    }
                }
                String apiTemplate = config.getExtra();
                if (apiTemplate != null) {
                    String category2 = config.getCategory2();
                    boolean needApi;
                    // "all" always uses the API. "noItemApi" uses it only when no prefix was
                    // found, "hasItemApi" only when one was. Any other mode starts as false.
                    switch (category2) {
                        case "all":
                            needApi = true;
                            break;
                        case "noItemApi":
                            needApi = TextUtils.isEmpty(itemName);
                            break;
                        case "hasItemApi":
                            needApi = !TextUtils.isEmpty(itemName);
                            break;
                        default:
                            needApi = false;
                    }
                    // A list in brackets overrides the mode. For "notContains[m3u8@mp4]" and the
                    // link "x.m3u8", the list matches, and "not" flips the result to false.
                    if (category2.contains("notContains") || category2.contains("contains")) {
                        String temStr = category2.substring(category2.indexOf("[") + 1, category2.indexOf("]"));
                        String[] temArr = splitIfContains(temStr, "@");
                        needApi = false;
                        for (String tem : temArr) {
                            if (btnUrl.contains(tem)) {
                                needApi = true;
                                break;
                            }
                        }
                        if (category2.contains("not")) {
                            needApi = !needApi;
                        }
                    }
                    if (needApi) {
                        apiTemplate = apiTemplate.replaceAll("\\{SearchUrlOrId\\}", Matcher.quoteReplacement(btnApi));
                        apiTemplate = apiTemplate.replaceAll("\\{ItemUrlOrId\\}", Matcher.quoteReplacement(btnUrl));
                        // {JiexiMd5} is a padded MD5 of the chosen link joined with the app
                        // signature.
                        apiTemplate = apiTemplate.replaceAll("\\{JiexiMd5\\}", UrlHasher.md5Padded(btnUrl + AppUrls.buildSignature(getAppContext())));
                        apiTemplate = AppBootstrap.expandPlaceholders(getAppContext(), apiTemplate);
                        if (itemName == null) {
                            apiTemplate = apiTemplate.replaceAll("\\{ItemApi\\}", "");
                        } else {
                            apiTemplate = apiTemplate.replaceAll("\\{ItemApi\\}", Matcher.quoteReplacement(itemName));
                        }
                        // The filled request is resolved against the item's base, so relative
                        // templates and "POST:" requests work.
                        apiTemplate = resolveRequestUrl(btnRegex, apiTemplate);
                        // With a real-URL rule, the request is sniffed on a WebPageThread. Without
                        // one, the request URL itself is the answer.
                        if (config.getRealUrlRule() != null) {
                            showStatus("获取真实链接！");
                            currentSniffTask = new WebPageThread(getActivity(), config, apiTemplate, callback);
                            currentSniffTask.start();
                        } else {
                            callback.onSuccess(apiTemplate, null);
                        }
                        return;
                    } else {
                        btnUrl = makeAbsoluteUrl(btnRegex, btnUrl);
                        // The prefix is added to the link only when one was found and the template
                        // has no {ItemApi} slot to take it.
                        if (!(apiTemplate.contains("{ItemApi}") || itemName == null)) {
                            btnUrl = itemName + btnUrl;
                        }
                    }
                } else {
                    btnUrl = makeAbsoluteUrl(btnRegex, btnUrl);
                    if (itemName != null) {
                        btnUrl = itemName + btnUrl;
                    }
                }
                break;
            case "Sniffer":
                // Only query pages of that search site are sniffed. Other Sniffer links go to the
                // direct success at the end.
                if (btnUrl.matches("https?://.*\\.sogou.com/.*\\?query=.*")) {
                    showStatus("获取真实链接！");
                    currentSniffTask = new SniffTask(btnUrl, this, callback);
                    currentSniffTask.start();
                    return;
                }
                break;
            case "JarSources":
                showStatus("获取真实链接！");
                String configKey = site.getGroupValue();
                JarSourceConfig jarConfig = null;
                if (videoMatchTask instanceof JarSourceMatchTask) {
                    jarConfig = ((JarSourceMatchTask) videoMatchTask).getConfig();
                }
                // Uses the config carried by the match task, and otherwise the one registered
                // under the group value. With no config, a link JarDataAdapter accepts as direct
                // is returned as it is, and any other link fails.
                if (jarConfig == null) {
                    jarConfig = JarSourceManager.getInstance().getConfig(configKey);
                }
                if (jarConfig != null) {
                    currentSniffTask = new JarSourceRealUrl(this, configKey,
                            jarConfig.getJarUrl(), jarConfig.getClassName(), btnUrl, callback, jarConfig);
                    currentSniffTask.start();
                } else if (JarDataAdapter.isDirectUrl(btnUrl)) {
                    callback.onSuccess(btnUrl, null);
                } else {
                    callback.onFailure(new Exception("JAR 源配置不存在"));
                }
                return;
            case "JsSource":
                showStatus("获取真实链接！");
                // The JS source comes from siteMap through findSite, and PlayUrlFetcher resolves
                // the link with that engine.
                JsSourceConfig engine = (JsSourceConfig) findSite(site.getGroupValue());
                currentSniffTask = new PlayUrlFetcher(this, engine, btnUrl, callback);
                currentSniffTask.start();
                return;
        }

        if (btnUrl.lastIndexOf("/") < btnUrl.lastIndexOf(".") && !activity.getApplication().getClass().getSimpleName().equals("APPApplication")) {
            callback.onSuccess(btnUrl.substring(0, btnUrl.lastIndexOf(".")), null);
        } else {
            callback.onSuccess(btnUrl, null);
        }
    }

    /**
     * Also resets unnamedCounter, so unnamed items in the new list are numbered from 0.
     */
    public void startMatch(VideoTask videoMatchTask, SearchCallback callback) {
        unnamedCounter = 0;
        // The previous episode-list task is stopped and destroyed, so its late results cannot
        // reach the new callback.
        if (currentTask != null) {
            currentTask.stopReturn();
            currentTask.onDestroy();
        }
        // A sniff result already holds its parsed group, so it is handed over at once with no
        // task.
        if (videoMatchTask instanceof SniffRequest) {
            SniffRequest sniffItem = (SniffRequest) videoMatchTask;
            callback.onParsed(sniffItem.getResponse());
            return;
        } else if (videoMatchTask instanceof VodItem) {
            currentTask = new VodPlaySourceTask(this, (VodItem) videoMatchTask, callback);
        } else if (videoMatchTask instanceof PageItem) {
            currentTask = new SearchFetcher(this, (PageItem) videoMatchTask, callback);
        } else if (videoMatchTask instanceof VodDetailItem) {
            currentTask = new JsDetailTask(this, (VodDetailItem) videoMatchTask, callback);
        } else {
            if (videoMatchTask instanceof JarSourceMatchTask) {
                JarSourceMatchTask jarTask = (JarSourceMatchTask) videoMatchTask;
                JarSourceGetItem jarItemTask = new JarSourceGetItem(this, jarTask, callback);
                jarItemTask.setShowSourceName(jarTask.getShowSourceName());
                currentTask = jarItemTask;
            } else {
                // An unknown item type goes to onError and no task starts.
                NullPointerException exception = new NullPointerException("未知选集获取类型！");
                callback.onError(videoMatchTask, exception);
                return;
            }
        }
        currentTask.start();
    }

    /**
     * Unregisters from EventBus, destroys running tasks and releases the config manager. It then
     * stops the executor and JS engines on a separate thread, so their shutdown does not block the
     * caller.
     */
    public void destroy() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable ignored) {
        }
        resetSearchers();
        configManager.release();
        // The field is cleared before the background shutdown, so a later applySearchConfig
        // creates a fresh pool and semaphore.
        final ExecutorService searchExecutorToStop = searchExecutor;
        searchExecutor = null;
        // Only JS sources from siteMap are collected, because they are the ones that need an
        // engine shutdown.
        final List<JsSourceConfig> jsEnginesToStop = new ArrayList<>();
        if (siteMap != null) {
            Collection<BookInfo> values = siteMap.values();
            for (BookInfo item : values) {
                if (item instanceof JsSourceConfig) {
                    jsEnginesToStop.add((JsSourceConfig) item);
                }
            }
        }
        new Thread(() -> {
            shutdownSearchers(searchExecutorToStop, jsEnginesToStop);
        },"videoSearcher-destroy").start();
    }

}

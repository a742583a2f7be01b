/*
 * Downloads a JS source's script, checks that it looks like a search script, and runs its search
 * function for the configured keyword on a shared pool of daemon threads. eventStart fetches the
 * script URL, reading the local copy first when the host allows it. getCodeSuccess tries to unwrap
 * a body that fails the JS check, stores a valid script in the config and queues runSearch;
 * otherwise it deletes the cached script and refetches from the network once. runSearch
 * initializes the engine, then reads the cached result stored under apiUrl+keyword or calls
 * search(keyword, 1). parseResults turns the JSON array into VodDetailItem entries for
 * dispatchResults. Every failure goes through reportError.
 */
package app.jssource;

import app.ads.ScriptUnwrapper;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import ZalteVik.Refreshable;
import ZalteVik.SearchTask;
import app.searcher.AppBootstrap;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS源搜索器
 *
 * 继承 {@link SearchTask}，提供 JS 源独有的搜索逻辑。
 * 核心流程：
 * 1. {@link #eventStart} — 下载 JS 源脚本
 * 2. {@link #getCodeSuccess} — 验证脚本有效性 → 交给线程池执行搜索
 * 3. {@link #runSearch} — 读缓存/调 JS search → 解析结果 → 回调
 *
 * JS 源的结果是 JSON 数组，在子线程解析后通过 SearchTask 分发。
 */
public class JsSourceSearcher extends SearchTask {

    /**
     * The pool is static, so every searcher shares it; a cached pool reuses idle threads and
     * creates new ones as needed, and each thread is a daemon through newDaemonThread.
     */
    public static final ExecutorService searchExecutor =
            Executors.newCachedThreadPool(r -> newDaemonThread(r));

    public final JsSourceConfig source2;
    /**
     * host and fetcher hold the same AppBootstrap under two types; fetcher is used only for
     * refresh.
     */
    public final AppBootstrap host;
    public final Refreshable fetcher;
    public WebCodeGetter webCodeGetter;
    /** 是否已经自动重拉过（防止无限循环） */
    public boolean reloaded = false;
    /**
     * When true, runSearch skips its 300 ms pause before reading a cached result.
     */
    public final boolean skipDelay;

    /**
     * @param source        JS 源配置
     * @param searchManager 调度器
     */
    public JsSourceSearcher(JsSourceConfig source, AppBootstrap searchManager, boolean skipDelay) {
        super(searchManager ,source);
        this.source2 = source;
        this.host = searchManager;
        this.fetcher = searchManager;
        this.skipDelay = skipDelay;
    }

    @Override
    public void eventStart(WebCodeGetter getter) {
        this.webCodeGetter = getter;
        if (TextUtils.isEmpty(source2.getApiUrl())) {
            reportError("api(JS地址)为空", null);
            return;
        }
        // When cache use is allowed for the script URL, LocalReturn_NetSaveWhenFirst is used;
        // otherwise the fetch goes to the network with NetReturn_LocalSave_FailLocalNotReturn.
        if (host.webCodeUseCacheAllowed(source2.getApiUrl(), "aways")) {
            getter.getWebCodeFromUrlWithPolicy(
                    source2.getApiUrl(), WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst);
        }else{
            getter.getWebCodeFromUrlWithPolicy(
                    source2.getApiUrl(), WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn);
        }
    }

    @Override
    public void getCodeFailure(ErrorInfo errorInfo) { reportError("JS文件下载失败", null); }

    @Override
    public void getCodeSuccess(ResultInfo info) {
        String pageBody = info.getSource();
        if (!TextUtils.isEmpty(pageBody) && !looksLikeJsSource(pageBody)) {
            try {
                String unwrapped = ScriptUnwrapper.unwrap(pageBody);
                if (!TextUtils.isEmpty(unwrapped) && looksLikeJsSource(unwrapped)) {
                    pageBody = unwrapped;
                }
            } catch (Throwable ignored) {}
        }
        if (!TextUtils.isEmpty(pageBody) && looksLikeJsSource(pageBody)) {
            source2.setScript(pageBody);
            // runSearch runs on the pool rather than on the download callback's thread, because
            // engine start-up and the JS search call block.
            searchExecutor.execute(this::runSearch);
            return;
        }
        // The cached script is deleted first, so the refetch below cannot be answered with the
        // same invalid copy.
        WebCodeGetter.deleteCache(host.getAppContext(), source2.getApiUrl());
        // reloaded allows one network refetch per searcher; its result comes back through
        // getCodeSuccess or getCodeFailure, and a second invalid body reaches reportError.
        if (!reloaded && webCodeGetter != null) {
            reloaded = true;
            new StringBuilder().append("[").append(source2.getSiteUrl())
                    .append("] JS缓存无效,自动重拉中...");
            webCodeGetter.getWebCodeFromUrlWithPolicy(
                    source2.getApiUrl(), WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn);
            return;
        }
        reportError("JS文件无效(联网重拉后仍非JS,请检查api地址)", null);
    }

    public static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r, "JsSourceSearch");
        t.setDaemon(true);
        return t;
    }

    public final void reportError(String reason, Throwable e) {
        String msg = "[JS:" + source2.getSiteUrl() + "] " + reason;
        try {
            // The key apiUrl+keyword is the search-result cache key used by runSearch and
            // parseResults, so a failed search is not replayed from cache; exceptions are
            // swallowed so that refresh still runs.
            WebCodeGetter.deleteCache(host.getAppContext(), source2.getApiUrl()+source2.getKeyword());
        } catch (Throwable ignored) {}
        fetcher.refresh();
    }

    /**
     * 执行 JS 源的 search 函数（单页）
     * <ol>
     *   <li>初始化 JS 引擎</li>
     *   <li>检查或跳过缓存，无缓存时调 search()</li>
     *   <li>解析 JSON 数组 → 分发结果</li>
     * </ol>
     */
    public final void runSearch() {
        try {
            // An engine failure also deletes the cached script, so the next attempt downloads it
            // again.
            if (!source2.initEngine(host.getAppContext())) {
                WebCodeGetter.deleteCache(host.getAppContext(), source2.getApiUrl());
                reportError("JS引擎初始化失败", null);
                return;
            }
            String keyword = source2.getKeyword();
            new StringBuilder().append("Searching: ").append(keyword).append(" in ")
                    .append(source2.getSiteUrl());
            String resultJson = "";

            // The key is a plain concatenation: apiUrl "a.js" with keyword "cat" gives "a.jscat".
            String requestCacheKey = source2.getApiUrl()+source2.getKeyword();
            if (host.webCodeUseCacheAllowed(requestCacheKey, source2.getCategory())) {
                // Unless skipDelay is set, the thread waits 300 ms before reading the cache; an
                // interrupt only ends the wait early.
                if(!skipDelay){try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {}}
                resultJson = WebCodeGetter.readCache(
                        host.getAppContext(), requestCacheKey);
            }

            // A cache miss, or a cache that was not allowed, leads to a call to search(keyword,
            // 1), once the script is confirmed to export search.
            if (TextUtils.isEmpty(resultJson)) {
                if (!source2.hasScriptFunction("search")) {
                    reportError("JS未导出search函数", null);
                    return;
                }
                resultJson = source2.invokeScript("search", keyword, 1);
            }

            if (TextUtils.isEmpty(resultJson)) {
                reportError("search返回空(JS可能抛错或网络失败)", null);
                return;
            }

            // Only the exact text "[]" is caught here; "[ ]" reaches parseResults, which parses
            // zero items and reports no valid items there.
            if (resultJson.equals("[]")) {
                reportError("search返回0条结果",null);
                return;
            }

            parseResults(resultJson);
        } catch (Exception e) {
            // Any exception, including one thrown out of parseResults or reportError, ends the
            // search with an error report.
            reportError("search执行异常",e);
        }
    }

    public final boolean looksLikeJsSource(String content) {
        if (content == null) return false;
        String trimmed = content.trim();
        // Bodies shorter than 32 characters after trimming are rejected before any other check.
        if (trimmed.length() < 32) return false;

        String lower = trimmed.toLowerCase();
        // The markup check is case-insensitive, so a body starting with "<HTML" is rejected as
        // well.
        if (lower.startsWith("<!doctype") || lower.startsWith("<html") || lower.startsWith("<?xml")) {
            return false;
        }

        // The match is case-sensitive and covers only these four spellings: "var search =
        // function(k){…}" passes, but "search: function" does not.
        return trimmed.contains("function search")
                || trimmed.contains("search=function")
                || trimmed.contains("search =function")
                || trimmed.contains("search = function");
    }

    /**
     * 解析 search() 返回的 JSON 数组
     *
     * <p>每个对象应包含 id/name 字段，
     * 缺失时跳过该项，有效项统一 dispatchResults</p>
     */
    public final void parseResults(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<VodDetailItem> items = new ArrayList<>();
            int skipped = 0;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // optString falls back to "" for a missing field, so only id and name decide
                // whether an entry is kept.
                String itemId = obj.optString("id", "");
                String itemName = obj.optString("name", "");
                String imgUrl = obj.optString("pic", "");
                String typeName = obj.optString("type", "");
                String year = obj.optString("year", "");
                String remarks = obj.optString("remarks", "");
                // For example, an array of 3 objects where 2 lack a name yields 1 item, with
                // skipped at 2.
                if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(itemName)) {
                    skipped++; continue;
                }
                // Per-item fields come from the JSON, while detail URL, cover URL, source id and
                // author come from the source config.
                items.add(new VodDetailItem(
                        source2.getDetailUrl(),
                        typeName, // type
                        source2.getCoverUrl(),       // coverUrl
                        year,
                        source2.getSourceId(),
                        itemName,      // name
                        imgUrl,                  // imgUrl
                        remarks,                        // remarks
                        source2.getAuthor(),
                        itemId
                ));
            }

            // If every entry was skipped, the message gives both counts, and nothing is cached.
            if (items.isEmpty()) {
                reportError("解析后无有效项(共" + array.length()
                        + "条,被跳过" + skipped + "条,id/name为空)",null);
            } else {
                // Results are dispatched first and the raw JSON is then cached under
                // apiUrl+keyword, so a later runSearch can read it back without calling JS.
                dispatchResults(items);
                WebCodeGetter.writeCache(host.getAppContext(),
                        source2.getApiUrl()+source2.getKeyword(), json);
            }
        } catch (Exception e) {
            reportError("结果JSON解析失败",e);
        }
    }
}

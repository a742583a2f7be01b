/*
 * Loads a video's episode list from a JavaScript source on a background thread and reports the
 * result through the search manager's callbacks. eventStart finds the cached JSON or calls the
 * script's detail function, then hands the JSON to parseDetails. That method turns the episodes
 * array into an ordered name-to-URL map, posts it as a FilterGroup and caches the JSON. On failure
 * or an empty result, the cache entry is deleted first, so a bad or empty response is not read
 * again.
 */
package app.jssource;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import ZalteVik.FilterGroup;
import ZalteVik.SearchCallback;
import app.searcher.AppBootstrap;
import ZalteVik.WebCodeThread;

import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Js源详情任务 */
public class JsDetailTask extends WebCodeThread {

    public final JsSourceConfig sourceConfig;

    public final VodDetailItem vodItem;

    public final AppBootstrap searchManager;

    public final SearchCallback callback;

    public JsDetailTask(AppBootstrap searchManager, VodDetailItem vodItem, SearchCallback callback) {
        super(searchManager.getAppContext());
        this.vodItem = vodItem;
        this.searchManager = searchManager;
        this.callback = callback;
        // Null when no site matches the source name; the later cache and name lookups each check
        // for this.
        this.sourceConfig = (JsSourceConfig) searchManager.findSite(vodItem.getShowSourceName());
    }

    @Override
    public void getCodeSuccess(ResultInfo resultInfo) { }

    /**
     * Uses the same key, apiUrl plus vodId, that reading and writing use, so the failed entry is
     * removed before the error is posted.
     */
    private void onFailure(Exception e) {
        if (sourceConfig != null) {
            WebCodeGetter.deleteCache(searchManager.getAppContext(),
                    sourceConfig.getApiUrl() + vodItem.getVodId());
        }
        searchManager.postError(callback, vodItem, e);
    }

    @Override
    public void getCodeFailure(ErrorInfo errorInfo) { }

    @Override
    public void eventStart(WebCodeGetter webCodeGetter) {
        // Runs the script and the cache I/O off the caller's thread; results reach the callback
        // only through the searchManager post methods.
        new Thread(() -> {
            try {
                if (sourceConfig == null) {
                    new StringBuilder().append("Config is null for source: ")
                            .append(vodItem.getShowSourceName());
                    searchManager.postError(callback, vodItem, new Exception("源配置不存在"));
                    return;
                }

                // 确保引擎已初始化
                if (!sourceConfig.initEngine(searchManager.getAppContext())) {
                    onFailure(new Exception("JS engine not initialized"));
                    return;
                }

                String vodId = vodItem.getVodId();
                new StringBuilder().append("Getting detail for: ").append(vodId);

                // 检查缓存
                String jsonResult = "";
                // The key is the plain concatenation of the two strings, so apiUrl "A" and vodId
                // "42" give "A42".
                String cacheKey = sourceConfig.getApiUrl() + vodItem.getVodId();
                String fileName = sourceConfig.getCacheMode();
                // The site's cache mode decides whether a cached result may be used; if it may
                // not, jsonResult stays empty and the script is called.
                if (searchManager.webCodeUseCacheAllowed(cacheKey, fileName)) {
                    jsonResult = WebCodeGetter.readCache(searchManager.getAppContext(),
                            cacheKey);
                }

                if (TextUtils.isEmpty(jsonResult)) {
                    // 调用 JS 的 detail 方法
                    jsonResult = sourceConfig.invokeScript("detail", vodId);
                }

                // A literal "{}" is treated the same as no result and goes through notifyEmpty.
                if (TextUtils.isEmpty(jsonResult) || jsonResult.equals("{}")) {
                    notifyEmpty();
                    return;
                }

                parseDetails(jsonResult, vodId);
            } catch (Exception e) {
                onFailure(e);
            }
        }).start();
    }

    /**
     * Expects an object with an "episodes" array; a missing or empty array, or one with no entry
     * that has a non-empty url, ends in notifyEmpty.
     */
    public final void parseDetails(String json, String vodId) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray episodes = obj.optJSONArray("episodes");

            if (episodes == null || episodes.length() == 0) {
                notifyEmpty();
                return;
            }

            LinkedHashMap<String, String> chapterList = new LinkedHashMap<>();
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                // A missing name falls back to the 1-based position, so the third episode becomes
                // "3".
                String name = episode.optString("name", String.valueOf(i + 1));
                String url = episode.optString("url", "");
                if (!TextUtils.isEmpty(url)) {
                    new StringBuilder().append("parseDetailResult: ").append(name);
                    // The LinkedHashMap keeps episode order; a repeated name replaces the earlier
                    // URL but keeps the earlier position.
                    chapterList.put(name, url);
                }
            }

            if (chapterList.isEmpty()) {
                notifyEmpty();
                return;
            }

            // 创建FilterGroup
            String sourceName = (sourceConfig != null) ? sourceConfig.getSiteName() : "JsSource";
            String searchUrl = (sourceConfig != null) ? sourceConfig.getSearchUrl() : "";
            FilterGroup filterGroup = new FilterGroup(vodId, sourceName,
                    vodItem.getShowSourceName(), chapterList, searchUrl);

            // The JSON is written to the cache only after the parsed group has been posted, so
            // only results that parsed into at least one episode are cached.
            searchManager.postParsed(callback, filterGroup);

            // 缓存结果
            if (sourceConfig != null) {
                WebCodeGetter.writeCache(searchManager.getAppContext(),
                        sourceConfig.getApiUrl() + vodItem.getVodId(),
                        json);
            }

        } catch (Exception e) {
            onFailure(e);
        }
    }

    /**
     * Deletes the cache entry and then reports an empty result for this item.
     */
    public final void notifyEmpty() {
        if (sourceConfig != null) {
            WebCodeGetter.deleteCache(searchManager.getAppContext(),
                    sourceConfig.getApiUrl() + vodItem.getVodId());
        }
        searchManager.postEmpty(callback, vodItem);
    }
}

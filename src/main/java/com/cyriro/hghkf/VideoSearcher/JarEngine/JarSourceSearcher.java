/*
 * Runs one search against a single configured spider source on a background thread and posts the
 * resulting video tasks to the shared AppBootstrap. eventStart checks that a usable spider exists,
 * tries a cached response keyed by jar URL, class name and search word, and otherwise asks
 * config.search for page 1 before handing the text to parseSearchResult. That method turns each
 * item into a JarSourceMatchTask, filters the tasks with VideoMatcher, and posts either the single
 * best match (multi-search) or every task scoring at least 0.5. Each return path calls
 * videoSearcher.refresh(), through onError on failure, and isStopReturn is checked between steps
 * so a stopped search stops posting.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import ZalteVik.WebCodeThread;
import app.searcher.AppBootstrap;

import video.match.VideoMatcher;
import video.match.VideoTask;

import app.dns.WebCodeGetter;
import app.dns.ResultInfo;
import app.dns.ErrorInfo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Jar源搜索器
 * 每个Jar源单独调用
 */
public class JarSourceSearcher extends WebCodeThread {

    private static final String TAG = "JarSourceSearcher";

    /**
     * Supplies the spider, the cache key parts, the display name and the sort priority stamped on
     * posted tasks.
     */
    private final JarSourceConfig config;

    private final AppBootstrap videoSearcher;

    /**
     * Only decides whether to pause 300 ms before reading the cache.
     */
    private final boolean isFirstConfig;

    /**
     * The constructor replaces every null argument with an empty string, so cache keys and task
     * fields never carry null.
     */
    private String targetType = "";
    private String targetYear = "";
    private String targetName = "";
    private String minusWord = "";
    private String searchWord = "";

    public JarSourceSearcher(JarSourceConfig config, AppBootstrap videoSearcher, boolean isFirstConfig,
                             String tab, String year, String kw, String minus, String word) {
        super(videoSearcher.getAppContext());
        this.config = config;
        this.videoSearcher = videoSearcher;
        this.isFirstConfig = isFirstConfig;
        this.targetType = tab != null ? tab : "";
        this.targetYear = year != null ? year : "";
        this.targetName = kw != null ? kw : "";
        this.minusWord = minus != null ? minus : "";
        this.searchWord = word != null ? word : "";
    }

    @Override
    public void eventStart(WebCodeGetter getter) {
        // The getter is ignored; the blocking spider call runs on this new thread, not on the
        // calling thread.
        new Thread(() -> {
            try {
                if (isStopReturn()) {
                    onError();
                    return;
                }

                com.github.ralmelia.crawler.Spider spider = config.getSpider();

                // A SpiderNull instance counts the same as no spider, and the search ends through
                // onError.
                if (spider == null || spider instanceof com.github.ralmelia.crawler.SpiderNull) {
                    onError();
                    return;
                }

                // For example, jar "a.jar", class "X" and word "foo" give "a.jar_X_search_foo", so
                // each source and word has its own entry.
                String cacheKey = config.getJarUrl() + "_" + config.getClassName() + "_search_" + searchWord;
                String response = "";

                // The cache is read only when the bootstrap allows it for this key; otherwise
                // response stays empty and a live search follows.
                if (videoSearcher.webCodeUseCacheAllowed(cacheKey, "aways")) {
                    // Sources other than the first wait 300 ms before reading the cache; an
                    // interrupt skips the rest of the wait and the read still happens.
                    if (!isFirstConfig) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    response = WebCodeGetter.readCache(videoSearcher.getAppContext(), cacheKey);
                }

                if (isStopReturn()) {
                    onError();
                    return;
                }

                // Covers both a cache miss and a disallowed cache: the spider is then queried for
                // page 1.
                if (TextUtils.isEmpty(response)) {
                    response = config.search(searchWord, 1);
                }

                if (isStopReturn()) {
                    onError();
                    return;
                }

                // The comparisons are exact, so only these two literal empty forms are rejected
                // here; other empty results reach the parser.
                if (TextUtils.isEmpty(response) || response.equals("{}") || response.equals("{\"list\":[]}")) {
                    onError();
                    return;
                }

                parseSearchResult(response, cacheKey);

            } catch (Throwable th) {
                onError();
            }
        }).start();
    }

    private void parseSearchResult(String response, String cacheKey) {
        if (isStopReturn()) {
            onError();
            return;
        }

        try {
            List<JarDataAdapter.SearchItem> items = JarDataAdapter.parseSearchResult(response);

            if (items.isEmpty()) {
                onError();
                return;
            }

            ArrayList<VideoTask> tasks = new ArrayList<>();

            for (JarDataAdapter.SearchItem item : items) {
                // Items without an id or a name cannot become tasks and are skipped.
                if (TextUtils.isEmpty(item.id) || TextUtils.isEmpty(item.name)) {
                    continue;
                }

                String findYear = item.year != null ? item.year : "";

                // The second type argument is always empty, and a missing year, cover or remark is
                // passed as an empty string.
                VideoTask task = new JarSourceMatchTask(
                        config, targetType, "", targetYear, findYear, targetName,
                        item.name,
                        item.cover != null ? item.cover : "",
                        item.remark != null ? item.remark : "",
                        minusWord,
                        item.id
                );

                tasks.add(task);
            }

            if (tasks.isEmpty()) {
                onError();
                return;
            }

            boolean strictYearMatch = videoSearcher.isMatchYearEnabled();
            boolean strictNameMatch = videoSearcher.isMatchTypeEnabled();

            ArrayList<VideoTask> matchedTasks = VideoMatcher.filterMatchedTasks(tasks, strictYearMatch, strictNameMatch);

            // No task passed the filter: fall back to the most similar one if it is close enough
            if (matchedTasks.isEmpty() && !tasks.isEmpty()) {
                // Nulls are skipped and the comparison is strict, so on ties the earliest task
                // wins: similarities 0.4, 0.6, 0.6 pick the first 0.6 task, while a best of 0.45
                // adds nothing.
                VideoTask bestTask = null;
                double bestSimilarity = 0;
                for (VideoTask task : tasks) {
                    Double similarity = task.getSimilarity();
                    if (similarity != null && similarity > bestSimilarity) {
                        bestSimilarity = similarity;
                        bestTask = task;
                    }
                }
                if (bestTask != null && bestSimilarity >= 0.5) {
                    matchedTasks.add(bestTask);
                }
            }

            boolean hasResults = false;

            // In multi-search each source posts at most one task.
            if (videoSearcher.isMultiSearch()) {
                if (!matchedTasks.isEmpty()) {
                    String sourceName = config.getName();
                    if (videoSearcher.isSourceAllowed(sourceName)) {
                        VideoTask bestTask = matchedTasks.get(0);
                        // Keeps the highest similarity; a task with null similarity is replaced by
                        // any scored task, and ties keep the earlier one.
                        for (int i = 1; i < matchedTasks.size(); i++) {
                            VideoTask task = matchedTasks.get(i);
                            Double currentSim = task.getSimilarity();
                            Double bestSim = bestTask.getSimilarity();
                            if (currentSim != null && (bestSim == null || currentSim > bestSim)) {
                                bestTask = task;
                            }
                        }
                        bestTask.setShowSourceName(sourceName);
                        bestTask.setSortPriority(config.getSortPriority());
                        if (!isStopReturn()) {
                            videoSearcher.postResult(bestTask);
                            hasResults = true;
                        }
                    }
                }
            } else {
                // This branch walks the full task list rather than matchedTasks, so only the 0.5
                // similarity threshold decides what is posted.
                for (VideoTask task : tasks) {
                    Double similarity = task.getSimilarity();
                    if (similarity != null && similarity >= 0.5) {
                        String sourceName = config.getName();
                        if (videoSearcher.isSourceAllowed(sourceName)) {
                            task.setShowSourceName(sourceName);
                            task.setSortPriority(config.getSortPriority());
                            if (!isStopReturn()) {
                                videoSearcher.postResult(task);
                                hasResults = true;
                            }
                        }
                    }
                }
            }

            // A response is cached only when it produced a posted result, so empty answers are
            // fetched again next time.
            if (hasResults) {
                WebCodeGetter.writeCache(videoSearcher.getAppContext(), cacheKey, response);
            }

            videoSearcher.refresh();

        } catch (Exception e) {
            onError();
        }
    }

    /**
     * Failures are not reported in any other way; the bootstrap is only asked to refresh.
     */
    private void onError() {
        videoSearcher.refresh();
    }

    @Override
    public void getCodeSuccess(ResultInfo resultInfo) {
    }

    /**
     * A fetch failure from the base class is treated like any other search failure.
     */
    @Override
    public void getCodeFailure(ErrorInfo errorInfo) {
        onError();
    }
}

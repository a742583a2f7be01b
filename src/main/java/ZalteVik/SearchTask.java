/*
 * Base for search threads bound to one source and to the AppBootstrap manager; subclasses hand
 * their parsed VideoTask list to dispatchResults. That method labels items with the source's site
 * URL plus their list position and posts them to the manager unless stopReturn was called. It then
 * clears the list and refreshes the manager. Two static helpers normalize HTML fragments and
 * screen string values.
 */
package ZalteVik;

import app.searcher.AppBootstrap;
import video.match.VideoTask;
import video.match.VideoMatcher;

import android.text.TextUtils;

import java.util.ArrayList;

import org.jsoup.Jsoup;

// 搜索任务
public abstract class SearchTask extends WebCodeThread {
    public final BookInfo source;
    public final AppBootstrap manager;

    /**
     * Re-serializes the body of a Jsoup-parsed fragment; if parsing throws, the input is returned
     * unchanged.
     */
    public static String normalizeHtml(String html) {
        try {
            return Jsoup.parseBodyFragment(html).body().html();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Empty or null counts as usable; "close" and values like "12hour" or "3day" do not.
     */
    public static boolean isUsableValue(String v) {
        if (TextUtils.isEmpty(v)) {
            return true;
        } else if (v.equals("close")) {
            return false;
        } else {
            return !v.matches("\\d+hour") && !v.matches("\\d+day");
        }
    }

    public SearchTask(AppBootstrap manager, BookInfo source) {
        super(manager.getAppContext());
        this.manager = manager;
        this.source = source;
    }

    public void dispatchResults(ArrayList items) {
        // Multi-search posts only the best-scoring allowed item: a score must beat the running
        // maximum, which starts at 0.0, so zero or negative scores never win and ties keep the
        // earlier item.
        if (manager.isMultiSearch()) {
            items = VideoMatcher.filterMatchedTasks(items, manager.isMatchYearEnabled(), manager.isMatchTypeEnabled());

            VideoTask finalItem = null;
            double similarity = 0.0;
            for (int j = 0; j < items.size(); j++) {
                VideoTask item = (VideoTask) items.get(j);
                Double score = item.getSimilarity();
                if (score != null) {
                    // Labels are the site URL for index 0 and site URL plus index afterwards, e.g.
                    // "site", "site1", "site2"; in multi-search the index counts the filtered
                    // list.
                    String showSourceName = source.getSiteUrl() + ((j == 0) ? "" : j);
                    if (manager.isSourceAllowed(showSourceName) && similarity < score) {
                        similarity = score;
                        finalItem = item;
                        finalItem.setShowSourceName(showSourceName);
                        finalItem.setSortPriority(source.getPageLimit());
                    }
                }
            }
            if (finalItem != null) {
                if (!isStopReturn()) {
                    manager.postResult(finalItem);
                }
            }
        } else {
            for (int j = 0; j < items.size(); j++) {
                VideoTask item = (VideoTask) items.get(j);
                String showSourceName = source.getSiteUrl() + ((j == 0) ? "" : j);
                if (manager.isSourceAllowed(showSourceName)) {
                    item.setShowSourceName(showSourceName);
                    item.setSortPriority(source.getPageLimit());
                    if (!isStopReturn()) {
                        manager.postResult(item);
                    }
                }
            }
        }
        items.clear();
        manager.refresh();
    }
}

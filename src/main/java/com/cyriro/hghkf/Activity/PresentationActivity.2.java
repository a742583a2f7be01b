package com.cyriro.hghkf.Activity;

import match.SearchTaskHost;

import ZalteVik.BookInfo;
import source.EpisodeCallback;
import ZalteVik.FilterGroup;
import source.MatchCallback;
import ZalteVik.SearchManager;

import BriveRo.SniffRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceMatchTask;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationActivity extends BaseActivity implements MatchCallback, View.OnClickListener, View.OnLongClickListener,
        EpisodeCallback {

    public static volatile LinkedHashMap sourceOptions;
    public static volatile SearchManager previousConfig;
    public static volatile SearchTaskHost.MatchTask cachedSource;
    public static volatile FilterGroup currentSourceInfo;

    public TextView titleText;
    public TextView loadingText;
    public View headerView;
    public LinearLayout headerLayout;
    public LinearLayout sectionLayout;
    public boolean isChecked;
    public GridLayout episodeGrid;
    public GridLayout recommendGrid;
    public ImageView expandView;
    public LinearLayout actionBarContainer;
    public ImageView actionIcon1;
    public ImageView actionIcon2;

    public AVLoadingIndicatorView loadingIndicator;
    public String apiKey;
    public LinkedHashMap sourceMap;
    public String detailUrl;
    public String keyword;
    public String imageUrl;
    public String year;
    public String selectedKey;
    public FilterGroup headerSource;
    public SearchTaskHost.MatchTask currentSource;
    public BookInfo currentSource2;
    public View selectedView;
    public LinearLayout sourceTabs;
    public String videoType;
    public boolean hasSelection;
    public SearchManager searchManager;
    public boolean fromLocal;
    public Handler mainHandler;
    public String sourceName2;
    public boolean useSniffer = false;

    public String requestTag = String.valueOf(System.currentTimeMillis());

    public ArrayList commentViews = new ArrayList();

    public final List encodedUrls = new ArrayList();

    /**
     * Each string is an HTML fragment; an entry is added only when the subject id, title and image
     * URL are all found, otherwise it is skipped. A null or empty array hides both the expand
     * toggle and the grid.
     */
    public void showRecommendations(String[] result) {
        if (result == null || result.length == 0) {
            expandView.setVisibility(View.GONE);
            recommendGrid.setVisibility(View.GONE);
            return;
        }

        recommendGrid.removeAllViews();
        recommendGrid.setTag(result);
        // Non-greedy capture of the subject id, e.g. href="/movie/subject/123?from=rec" yields
        // "123".
        Pattern pattern = Pattern.compile("href=\"/movie/subject/(.*?)\\?from=rec\"");
        Pattern pattern1 = Pattern.compile("<h3>(.*?)</h3>");
        Pattern pattern2 = Pattern.compile("<img data-src=\"(.*?)\"");

        for (String s : result) {
            Matcher matcher = pattern.matcher(s);
            String group = matcher.find() ? matcher.group(1) : "";

            Matcher matcher1 = pattern1.matcher(s);
            String group1 = matcher1.find() ? matcher1.group(1) : "";

            Matcher matcher2 = pattern2.matcher(s);
            String group2 = matcher2.find() ? matcher2.group(1) : "";

            String str = TextUtils.isEmpty("") ? "未知评分" : "";

            if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(group1) && !TextUtils.isEmpty(group2)) {
                View buildRecommendView = buildRecommendView(group, group1, group2, str);
                recommendGrid.addView(buildRecommendView);
            }
        }

        // The expand toggle appears only while the section layout is already visible.
        if (sectionLayout.getVisibility() == View.VISIBLE) expandView.setVisibility(View.VISIBLE);
        recommendGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Publishes this selection to the static fields before rendering, so result and its options
     * must be non-null; options are iterated below without a check.
     */
    public void loadSource(String sourceName, FilterGroup result) {
        this.sourceName2 = sourceName;
        headerSource = result;
        if (result != null && result.getOptions() != null) {
            // A copy, so later changes to result's options do not change sourceOptions.
            sourceOptions = new LinkedHashMap<>(result.getOptions());
        }

        previousConfig = searchManager;
        cachedSource = currentSource;
        currentSourceInfo = result;

        // Count entries per source group; section headers are shown only when there is more than one group
        LinkedHashMap map = new LinkedHashMap();
        Iterator iterator = result.getOptions().entrySet().iterator();
        while (iterator.hasNext()) {
            String apiKey = (String) ((Map.Entry) iterator.next()).getKey();
            String sourceName2 = getSourceGroup(apiKey);
            if (sourceName2 != null) {
                // Counts keys per group, e.g. three keys in one group and two in another give
                // {A=3, B=2}.
                Integer count = (Integer) map.get(sourceName2);
                int intValue = count != null ? count : 0;
                map.put(sourceName2, Integer.valueOf(intValue + 1));
            }
        }
        // With a single group (or none) no section headers are inserted.
        boolean showHeaders = map.size() > 1;

        // Flatten sources into a list
        List entries = new ArrayList(result.getOptions().entrySet());
        int total = entries.size();

        // --- Small dataset: render all at once ---
        if (total <= 30) {
            renderLabelsSmall(sourceName, entries, map, showHeaders, total);
            return;
        }

        // --- Large dataset: render in batches on the main looper ---
        renderLabelsBatched(sourceName, entries, map, showHeaders, total);
    }

    /**
     * Builds every label synchronously. A key with no group of its own stays under the previous
     * key's group, and a header is added each time the group changes.
     */
    public final void renderLabelsSmall(String sourceName, List entries, LinkedHashMap map,
                                   boolean showHeaders, int total) {
        String currentSrc = "";
        String lastSrc = "";
        View firstItem = null;
        int measuredWidth = episodeGrid.getMeasuredWidth();
        int columnCount = episodeGrid.getColumnCount();
        // For example, 720 px across 4 columns gives 180 px. If the grid has not been measured
        // yet, -1 is used, which equals ViewGroup.LayoutParams.MATCH_PARENT.
        int itemWidth = (columnCount > 0 && measuredWidth > 0) ? measuredWidth / columnCount : -1;
        for (Map.Entry entry : (List<Map.Entry>) entries) {
            String key = (String) entry.getKey();
            String src = getSourceGroup(key);
            if (src != null) {
                currentSrc = src;
            }
            if (showHeaders && !TextUtils.equals(currentSrc, lastSrc)) {
                addSectionHeader(lastSrc, currentSrc, map);
                lastSrc = currentSrc;
            }
            View inflate = getLayoutInflater().inflate(R.layout.item_video_label, episodeGrid, false);
            ViewGroup.LayoutParams itemLp = inflate.getLayoutParams();
            itemLp.width = itemWidth;
            inflate.setLayoutParams(itemLp);

            TextView itemLabel = (TextView) inflate.findViewById(R.id.item_label);
            itemLabel.setText(stripSourcePrefix(key));

            // The tag keeps the full key while the visible text has the prefix stripped.
            itemLabel.setTag(key);
            episodeGrid.addView(inflate);

            if (selectedKey != null) {
                boolean startsWith = selectedKey.startsWith("源");
                boolean lastHasPrefix = lastSrc.startsWith("源");
                // A key starting with 源 is expected to contain '-'; the substring keeps the dash,
                // e.g. "源1-第01集" becomes "-第01集".
                String substring = startsWith ? selectedKey.substring(selectedKey.indexOf("-")) : selectedKey;
                boolean equals = TextUtils.equals(PlayerActivity.normalizeKey(substring), PlayerActivity.normalizeKey(lastHasPrefix ? key.substring(key.indexOf("-")) : key));
                firstItem = buildView(inflate, key, lastSrc, firstItem);
            }
        }
        // Runs once after all labels exist; firstItem stays null when selectedKey is null.
        selectItem(sourceName, firstItem, total);
    }

    /**
     * Builds an ordered name-to-URL map whose shape depends on videoType, which must be non-null.
     * It then wraps the map as a "Sniffer" source and runs the match task.
     */
    public void loadSiteEpisodes(String site, JSONArray array) throws JSONException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (videoType.equals("综艺")) {
            // Variety shows: one entry per air date of the matching site
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getString("site").equals(site)) {
                    JSONArray dates = item.getJSONArray("date");
                    for (int j = 0; j < dates.length(); j++) {
                        JSONObject date = dates.getJSONObject(j);
                        String yearText = date.getString("year");
                        String monthText = date.getString("month");
                        // A day field such as "[1,5,12]" is stripped of its brackets and split on
                        // commas.
                        for (String day : date.getString("day").replaceAll("\\[", "").replaceAll("\\]", "")
                                .split(",")) {
                            try {
                                // Pads the day to two digits, e.g. year "2023", month "04", day 5
                                // give "20230405". A non-numeric day is skipped by the catch
                                // below.
                                String dateText = yearText + monthText
                                        + new DecimalFormat("00").format(Integer.parseInt(day.trim()));
                                String detailUrl = this.detailUrl;
                                // Starting the search at index 10 steps past the "//" after the
                                // scheme, so the cut keeps only scheme and host.
                                String playUrl = detailUrl.substring(0, detailUrl.indexOf("/", 10))
                                        + "/play?query=" + URLEncoder.encode(keyword) + "%20" + dateText + "&date="
                                        + dateText + "&key=" + apiKey + "&st=5&tvsite=" + site;
                                // A repeated name overwrites the earlier URL but keeps its
                                // original position in the LinkedHashMap.
                                map.put(formatEpisodeName(dateText), playUrl);
                            } catch (NumberFormatException e) {}
                        }
                    }
                }
            }
        } else if (videoType.equals("电影")) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getString("site").equals(site)) {
                    String label;
                    // No language field means a trailer (预告); an empty one means the main feature
                    // (正片).
                    if (item.has("language")) {
                        label = item.getString("language");
                        if (label.isEmpty()) {
                            label = "正片";
                        }
                    } else {
                        label = "预告";
                    }
                    String url = item.getString("url");
                    map.put(formatEpisodeName(label), url);
                }
            }
        } else {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String index = String.valueOf(item.getInt("index"));
                // Index 0 is never listed.
                if (!index.equals("0")) {
                    String detailUrl = this.detailUrl;
                    String url = detailUrl.substring(0, detailUrl.indexOf("/", 10))
                            + item.getString("url");
                    map.put(formatEpisodeName(index), url);
                }
            }
        }
        SniffRequest request = new SniffRequest(keyword);
        request.setShowSourceName(site);
        request.setResult(new FilterGroup(this.detailUrl, "Sniffer", site, map, "unknown"));
        runMatchTask(request);
    }

    public void showSogouRecommendations(JSONArray array) {
        try {
            if (array != null && array.length() > 0) {
                recommendGrid.removeAllViews();
                recommendGrid.setTag(array);
                // Shows at most 12 recommendations.
                for (int i = 0; i < Math.min(array.length(), 12); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String picUrl = item.getString("v_picurl");
                    String name = item.getString("name");
                    String score = item.getString("score");
                    if (score.isEmpty()) {
                        score = "未知";
                    }
                    // The item URL is a path, so the host is prepended.
                    View view = buildRecommendView("https://waptv.sogou.com" + item.getString("url"), name,
                            picUrl, score);
                    recommendGrid.addView(view);
                }
                if (sectionLayout.getVisibility() == View.VISIBLE) expandView.setVisibility(View.VISIBLE);
                recommendGrid.setVisibility(View.VISIBLE);
                return;
            }
        } catch (JSONException e) {
            // fall through and hide the recommendations
        }
        // Reached when the array is null or empty or a field is missing; the whole section is
        // hidden.
        expandView.setVisibility(View.GONE);
        recommendGrid.setVisibility(View.GONE);
    }

    public void startGetItem(String sourceName) {
        // Does nothing once the activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            episodeGrid.removeAllViews();
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingText.setText("加载中...");
            // Clears the previous selection, since its view was just removed from the grid.
            selectedView = null;
            SearchTaskHost.MatchTask task = (SearchTaskHost.MatchTask) sourceMap.get(sourceName);
            currentSource = task;
            if (task == null) {
                loadingIndicator.setVisibility(View.GONE);
                new StringBuilder().append(">>> startGetItem: task is null for ").append(sourceName);
                Toast.makeText(this, "来源数据异常，请刷新重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // The sniffer flag takes precedence over the task type.
            if (useSniffer) {
                currentSource2 = new BookInfo("Sniffer", sourceName, keyword, "unknown") {};
            } else if (task instanceof JarSourceMatchTask) {
                currentSource2 = new BookInfo("JarSources", sourceName, keyword, "m3u8") {};
            } else {
                currentSource2 = searchManager.getSourceInfo(sourceName);
            }
            searchManager.startMatch(currentSource, this);
        }
    }

    /**
     * Adds 20 labels per main-thread run with 5 ms between runs, so a long list does not block the
     * UI. For example, 45 entries take three runs of 20, 20 and 5.
     */
    public final void renderLabelsBatched(final String sourceName,
                                           final List entries,
                                           final LinkedHashMap map,
                                           final boolean showHeaders,
                                           final int total) {
        // Column width is computed once and applied to every label
        final int measuredWidth = episodeGrid.getMeasuredWidth();
        final int columnCount = episodeGrid.getColumnCount();
        final int itemWidth = (columnCount > 0 && measuredWidth > 0) ? measuredWidth / columnCount : -1;

        // Drops any batches still pending from an earlier load before starting the new chain.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        mainHandler = new Handler(Looper.getMainLooper());
        // One-element arrays let the anonymous Runnable carry state from one run to the next.
        final String[] currentSrc = {""};
        final String[] lastSrc = {""};
        final View[] firstItem = {null};
        final int[] index = {0};
        final int BATCH = 20;
        final Runnable batchTask = new Runnable() {
            @Override
            public void run() {
                // Abort if source changed
                if (!sourceName.equals(getCurrentSourceName(PresentationActivity.this))) {
                    return;
                }
                int end = Math.min(index[0] + BATCH, total);
                for (int i = index[0]; i < end; i++) {
                    String key = (String) ((Map.Entry) entries.get(i)).getKey();
                    String src = getSourceGroup(key);
                    if (src != null) { currentSrc[0] = src; }
                    if (showHeaders && !TextUtils.equals(currentSrc[0], lastSrc[0])) {
                        invokePlaySource(PresentationActivity.this, lastSrc[0], currentSrc[0], map);
                        lastSrc[0] = currentSrc[0];
                    }
                    final View inflate = PresentationActivity.this.getLayoutInflater().inflate(R.layout.item_video_label, getGridLayout(PresentationActivity.this), false);
                    ViewGroup.LayoutParams itemLp = inflate.getLayoutParams();
                    itemLp.width = itemWidth;
                    inflate.setLayoutParams(itemLp);
                    TextView itemLabel = (TextView) inflate.findViewById(R.id.item_label);
                    itemLabel.setText(stripSourcePrefix(key));
                    itemLabel.setTag(key);
                    getGridLayout(PresentationActivity.this).addView(inflate);
                    firstItem[0] = invokeBuildView(PresentationActivity.this, inflate, key, lastSrc[0], firstItem[0]);
                }
                index[0] = end;
                if (index[0] < total) {
                    PresentationActivity.getMainHandler(PresentationActivity.this).postDelayed(this, 5L);
                } else {
                    // Fires only after the final batch, with the first built item and the total
                    // count.
                    invokeShowEpisode(PresentationActivity.this, sourceName, firstItem[0], total);
                }
            }
        };
        mainHandler.post(batchTask);
    }

}

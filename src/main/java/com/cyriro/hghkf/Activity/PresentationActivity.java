package com.cyriro.hghkf.Activity;

import ZalteVik.BookInfo;
import ZalteVik.CodeCallback;
import ZalteVik.FilterGroup;
import ZalteVik.SearchCallback;
import ZalteVik.SearchListener;
import app.searcher.AppBootstrap;
import video.match.VideoTask;

import app.activity.AppPlayerActivity;
import app.activity.AppPresentationActivity;
import app.activity.AppSearchActivity;
import app.activity.dialog.AlertDialogWrapper;
import app.config.ArrayCallback;
import app.config.ObjectCallback;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import app.history.EnshrineDao;
import app.history.EnshrineFolderDao;
import app.history.FolderDao;
import app.history.FolderInfo;
import app.history.HistoryDao;
import app.history.HistoryItem;
import app.download.item.DownloadItem;
import app.download.item.MatchCallback;
import app.download.item.SniffResponse;
import app.download.item.SnifferCallback;
import app.image.ImageDisplayOptions;
import app.player.model.PlayerContext;
import app.player.model.TabContext;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.remote.ConfigManager;
import app.json.SubscribeManager;
import app.service.AppDownloadService;
import app.support.SourceSupportChecker;
import app.ads.ActivityChecker;
import app.ads.Blur;
import app.ads.DensityUtil;
import app.ads.FileUtils;
import app.ads.FolderDialog;
import app.ads.NetworkUtils;
import app.ads.QueryParamUtils;
import app.ads.ScreenUtils;
import app.ads.StatusBarHelper;
import ads.AdManager;

import BriveRo.SniffRequest;
import DorveLix.ThemeColors;
import ZenneLio.VideoTypeDetector;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatDialog;
import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceMatchTask;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationActivity extends BaseActivity implements SearchListener, SearchCallback, View.OnClickListener, View.OnLongClickListener {
    /**
     * Static hand-off to the player screen: loadSource and startPlayActivity copy the current
     * search manager, task and episode group here, with sSourceMap as a copy of the options.
     * startPlayActivity also stores the parsed "|Header=" map in jarHeaders. These fields are
     * static, so each new call overwrites what an earlier screen stored.
     */
    public static volatile Map jarHeaders;
    public static volatile LinkedHashMap sSourceMap;
    public static volatile BookInfo sSourceInfo;
    public static volatile VideoTask cachedSource;
    public static volatile FilterGroup sPresentationData;
    public static volatile AppBootstrap sCallback;
    public ImageLoader imageLoader;
    public TextView titleText;
    public TextView bracketView;
    public TextView nameView;
    public View contentView;
    /**
     * True while the reward ad is loading. showRewardLoading sets it and finishRewardLoading
     * clears it, and the reward card click returns early while it is set, so a second ad is not
     * requested.
     */
    public boolean autoPlay;
    public LinearLayout tabContainer;
    public LinearLayout episodeLayout;
    public LinearLayout roleLayout;
    public boolean fromLocal;
    public boolean contentReset;
    /**
     * Set by onPlayRequested once a batch download starts and cleared when the download binder has
     * been handled. While it is set, the back key asks before leaving and a new batch selection is
     * refused.
     */
    public boolean canGoBack;
    public HistoryDao historyDao;
    /**
     * Index passed to ThemeColors.getTheme; element 1 of the returned array serves as the accent
     * colour throughout and element 2 as the second colour.
     */
    public int themeIndex;
    public FolderDao folderDao;
    public EnshrineFolderDao enshrineFolderDao;
    public EnshrineDao collectionManager;
    public SwipeRefreshLayout refreshLayout;
    public SharedPreferences prefs;
    public SharedPreferences prefs2;
    public GridLayout episodeGrid;
    public GridLayout recommendGrid;
    public ImageView blurImage;
    public BottomSheetDialog bottomSheet;
    public ImageView coverView;
    public NormalScrollView scrollView;
    public ImageView expandView;
    public LinearLayout backToTopView;
    public View headerView;
    public ImageView homeBtn;
    public ImageView resetBtn;
    public ImageView actionIcon2;
    public TextView actionBarName;
    public TextView headBtn;
    public ImageView shareBtn;
    public AVLoadingIndicatorView loadingView;
    public String year;
    /**
     * Display name to VideoTask for every tab currently listed. addSource fills it, startGetItem
     * and selectItem read it, and removeSourceAndSwitchNext drops a failed name.
     */
    public LinkedHashMap sourceMap;
    public TextView emptyView;
    /**
     * Comes from the "url" extra and is either a full Sogou page URL or a Douban subject id; many
     * branches test contains("sogou.com") to tell the two apart.
     */
    public String subjectId;
    public String keyword;
    /**
     * Episode data parsed from the page by handleWebCodeSuccess: per-source arrays for Douban, the
     * itemData object for Sogou. It stays null until the page arrives, which is why loadContent
     * sets pendingReload and returns early.
     */
    public JSONObject detailJson;
    public String imageUrl;
    /**
     * Key of the episode last played or to re-select. It is restored from history or favourites
     * and updated by startPlay and startPlayActivity, and resolveSourceView uses it to
     * re-highlight a label.
     */
    public String sourceName;
    public String currentUrl;
    public String playerName;
    /**
     * Episode group of the source whose episodes are shown. Its options map episode key to URL,
     * and its group tag gives the playback format; "unknown" sends playback and downloads through
     * the sniffer.
     */
    public FilterGroup headerSource;
    /**
     * Task of the tab last passed to startGetItem; onParsed only accepts a group whose group value
     * equals this task's display name.
     */
    public VideoTask currentSource;
    public AppBootstrap searchManager;
    public View selectedView;
    /**
     * True while batch download selection is on; label taps then toggle items in historyList
     * instead of playing them.
     */
    public boolean needEpisodeSelect;
    public LinearLayout tabLayout;
    public boolean nightMode;
    public WebCodeGetter webCodeGetter;
    public ArrayList episodeList;
    public Intent launchIntent;
    public TextView descView;
    public String selectedLabel;
    /**
     * Sniffer used for batch downloads. startSniff creates it when it is absent or destroyed, and
     * the back key and closeInnerPanel consult its pending count.
     */
    public MatchCallback playerEventSource;
    public boolean collected;
    /**
     * Site configuration for the current source, set in startGetItem. Its getters supply the sniff
     * rules, the wait seconds and the site URL shown in emptyView.
     */
    public BookInfo currentSource2;
    public boolean previewMode;
    /**
     * Whether the intro and the comment list are expanded. The intro toggle flips it, and
     * handleWebCodeSuccess resets it for Sogou pages.
     */
    public boolean isChecked;
    public LinearLayout commentLayout;
    public Handler mainHandler;
    /**
     * Guards OnPlayNextVideo, so a second next-episode request is refused until the first has been
     * handed to startPlay.
     */
    public boolean busy;
    public View footerView;
    /**
     * SniffResponses waiting to become download tasks. The queue is created lazily in startSniff
     * and drained in downloadServiceBinderToThisMethod.
     */
    public LinkedList pendingQueue;
    /**
     * Delayed auto-selection of the first tab, posted on uiHandler by addSourceTab. It is kept so
     * flushPendingTab, a later auto-select and onDestroy can cancel it.
     */
    public Runnable pendingTabSelect;
    /**
     * Display name of the source whose episodes were last rendered. renderLabelsBatched stops when
     * it changes, and history and favourite records store it as the source.
     */
    public String sourceName2;
    public LinearLayout adContainer;
    public LinearLayout labelLayout;
    public LinearLayout actionBarContainer;
    public LinearLayout headerLayout;
    public ImageView actionIcon1;
    public ImageView actionIcon3;
    public ImageView actionIcon4;
    public View contentView2;
    public TextView titleView;
    public TextView textViewStoryLine;
    public TextView statusView;
    public TextView statusText;
    public TextView hintView;
    public TextView labelView;
    public TextView infoText;
    public TextView typeText;
    public TextView areaText;
    public TextView summaryText;
    /**
     * Sogou "dockey" value from the page state, added as the key parameter of variety-show play
     * URLs.
     */
    public String apiKey;
    public String category;
    /**
     * Name of the first source added. addSourceTab auto-selects and scrolls to a tab with this
     * name.
     */
    public String firstSourceName;
    public String castInfo;
    public String rewardUrl;
    public String pageUrl;
    public String sourceTag;
    public BookInfo currentSite;
    public TabContext detailInfo;
    /**
     * DownloadItems picked in batch mode; a new list is made each time selection mode starts.
     */
    public ArrayList historyList;
    public boolean initialized;
    public boolean loading;
    public boolean forceNetwork;
    public boolean pendingReload;
    public boolean manualSelected;
    public boolean detailLoaded;
    public boolean expanded;
    public boolean requestFlag;
    public boolean configFlag;
    public boolean sourcesLoaded;
    public boolean firstLoad = true;
    public boolean showAbstract = true;
    public boolean actionBarWhite = true;
    public boolean nameHidden = true;
    public Boolean sourceAvailable = null;
    /**
     * Source name to sort priority, used to order tabs in addSourceTab; it is cleared together
     * with the tabs in restoreSavedState.
     */
    public final HashMap cacheMap = new HashMap<>();
    /**
     * Chooses between sniff mode, where tabs come from SniffRequests built from the page's episode
     * data, and search mode, where they come from the source search. addSource lists only tasks of
     * the active kind.
     */
    public boolean useSniffer = false;
    public boolean useCache = true;
    /**
     * Creation time in milliseconds as text, sent to the player as "from". Player events carry it
     * back, and each handler compares it so only the screen that launched the player reacts.
     */
    public String requestStamp = String.valueOf(System.currentTimeMillis());
    /**
     * Three states: null until the subscription answers, then whether the config was non-empty.
     * init() waits for both flags to be non-null, and later code unboxes them without null checks.
     */
    public Boolean hasSearchConfig = null;
    public Boolean analysisApiLoaded = null;
    public ArrayList commentViews = new ArrayList<>();
    /**
     * Handlers waiting on background blurs from loadPoster; onDestroy clears their queued messages
     * and then the list.
     */
    public final List<Handler> encodedUrls = new ArrayList<>();
    /**
     * Answers the "searchConfig" subscription; an empty array and a failure both give false.
     * Either way init() runs again to move on to its next step.
     */
    public final ArrayCallback sourceResultCallback = new ArrayCallback() {
        public void onArrayLoaded(JSONArray jsonArray) {
            PresentationActivity.this.hasSearchConfig = (jsonArray.length() != 0);
            PresentationActivity.this.init();
        }

        @Override
        public void onFailure(String msg) {
            PresentationActivity.this.hasSearchConfig = (Boolean.FALSE);
            PresentationActivity.this.init();
        }

        @Override
        public void onSuccess(Object result) {
            onArrayLoaded((JSONArray) result);
        }
    };
    /**
     * Same pattern for "analysisApi": a non-empty object means loaded, and init() is re-entered to
     * finish setup.
     */
    public final ObjectCallback analysisApiCallback = new ObjectCallback() {
        public void onObjectLoaded(JSONObject jsonObject) {
            PresentationActivity.this.analysisApiLoaded = (jsonObject.length() != 0);
            PresentationActivity.this.init();
        }

        @Override
        public void onFailure(String msg) {
            PresentationActivity.this.analysisApiLoaded = (Boolean.FALSE);
            PresentationActivity.this.init();
        }

        @Override
        public void onSuccess(Object result) {
            onObjectLoaded((JSONObject) result);
        }
    };
    /**
     * Main-thread handler for the deferred first-tab selection.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaces the alpha byte of baseColor; alpha is 0 to 255. Example: 0xFF3366CC with alpha 18
     * (0x12) gives 0x123366CC.
     */
    public static int applyAlpha(int baseColor, int alpha) {
        return (baseColor & 0x00FFFFFF) | (alpha << 24);
    }

    // Returns the "源[...]" or "源..." group prefix of a source name, or null if there is none
    public static String getSourceGroup(String s) {
        if (s == null) {
            return null;
        }
        // Example: "源[A]-1" finds "]-" at index 3, so the first four characters "源[A]" are
        // returned, and "源2-1" gives "源2". A bracket name without "]-" returns null, since the
        // second branch is not tried.
        if (s.startsWith("源[")) {
            int indexOf = s.indexOf("]-");
            if (indexOf != -1) {
                indexOf++;
                return s.substring(0, indexOf);
            }
        } else if (s.startsWith("源") && s.contains("-")) {
            return s.substring(0, s.indexOf("-"));
        }
        return null;
    }

    // Removes the group prefix from a source name
    public static String stripSourcePrefix(String s) {
        // s must be non-null. Example: "源[A]-1" is cut at index 3 + 2, leaving "1", and "源2-1"
        // also leaves "1". Names without a group prefix come back unchanged.
        if (s.startsWith("源[")) {
            int indexOf = s.indexOf("]-");
            if (indexOf != -1) {
                indexOf += 2;
                return s.substring(indexOf);
            }
        } else if (s.startsWith("源")) {
            int indexOf = s.indexOf("-");
            if (indexOf != -1) {
                indexOf++;
                s = s.substring(indexOf);
            }
        }
        return s;
    }

    // Returns the text between the brackets of a "源[...]" source name
    public static String getSourceBracketName(String s) {
        // Example: "源[A]-1" gives start 2 and end 3, so "A"; "源2-1" has no brackets and gives "".
        if (s != null && s.startsWith("源") && s.contains("[") && s.contains("]")) {
            int start = s.indexOf("[") + 1;
            int end = s.indexOf("]");
            if (start < end) {
                return s.substring(start, end);
            }
        }
        return "";
    }

    /**
     * Weighted luma scaled to 0..1, where anything above 0.65 counts as light. Example: white
     * gives 1.0 (light) and pure red gives 0.299 (dark).
     */
    public static boolean isLightColor(int color) {
        double brightness = (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0;
        return brightness > 0.65;
    }

    public static void scrollToChild(HorizontalScrollView scrollView, View child) {
        scrollView.smoothScrollTo(child.getLeft(), 0);
    }

    /**
     * Opens the search screen for keyword and returns true, so a long-click listener reports the
     * event as handled.
     */
    public static boolean launchSearch(String keyword, View v) {
        Intent intent = new Intent(v.getContext(), AppSearchActivity.class);
        intent.putExtra("searchName", keyword);
        intent.putExtra("firstSearchSource", true);
        v.getContext().startActivity(intent);
        return true;
    }

    /**
     * No-op listener for cancel buttons, which close the dialog by themselves.
     */
    public static void ignoreDialogCancel(DialogInterface dialog, int which) {
    }

    /**
     * Pull-to-refresh handler registered in init(); it fetches the page for the same title again.
     */
    private void reloadContent() {
        if (contentReset)
            return;
        // The flag blocks a nested call while this one runs; every exit clears it again.
        contentReset = true;
        if (needEpisodeSelect) {
            Toast.makeText(this, "完成嗅探选择后重试！", Toast.LENGTH_SHORT).show();
            contentReset = false;
            refreshLayout.setRefreshing(false);
            return;
        }
        // Clears the visible detail and comments before loadSourceUrl() refills them, so old data is
        // not shown beside new data.
        bracketView.setText("\ufe40");
        titleText.setText("");
        commentLayout.removeAllViews();
        commentViews.clear();
        emptyView.setVisibility(View.GONE);
        findViewById(R.id.presentation_recommend_top_view).setVisibility(View.GONE);
        recommendGrid.setVisibility(View.GONE);
        // Reloads the cover and the blurred backdrop before the page is fetched again.
        imageLoader.displayImage(imageUrl, (ImageView) findViewById(R.id.presentation_picture), ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL, 5));
        loadPoster(blurImage, imageUrl);
        loadSourceUrl();
        contentReset = false;
    }

    /**
     * Removes every character in the class (ASCII punctuation through \p{Punct}, "~" and the other
     * escaped characters listed), then trims. Example: "(12)" becomes "12". Episode keys pass
     * through this so they stay compact.
     */
    public static String removePunctuation(String str) {
        Pattern p = Pattern.compile("[\u7b2c\u96c6\u671f\u8bdd\u7acb\u5373\u64ad\u653e\\p{Punct}\uff1a\u00b7\uff01\u2014\u3002\uff0c\uff1b\u201c\u201d\u2018\u2019\u3001\u300a\u300b\u3010\u3011\uffe5\u2026~]");
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Called by handleSourceChoice and saveSourceChoice with a row already removed from
     * episodeLayout; the row's own text still names the source it held.
     */
    public void CheckToReGetItem(View view) {
        TextView sourceTitle = view.findViewById(R.id.item_source_name);
        if (sourceTitle == null)
            return;
        String currentName = sourceTitle.getText().toString();
        // Acts only when the tapped item names the current source. It then plays the first entry
        // in episodeLayout, not the tapped one.
        if (currentSource == null || !currentName.equals(currentSource.getShowSourceName()))
            return;
        if (episodeLayout.getChildCount() == 0)
            return;
        View existItem = episodeLayout.getChildAt(0);
        if (existItem == null)
            return;
        existItem = existItem.findViewById(R.id.item_source_name);
        if (existItem == null)
            return;
        String existSource = ((TextView) existItem).getText().toString();
        view = existItem;
        highlightSourceView((TextView) view);
        startGetItem(existSource);
    }

    /**
     * Search callback for each found source; addSource decides whether it is listed in the current
     * mode.
     */
    @Override
    public void onItem(VideoTask source) {
        addSource(source);
    }

    /**
     * Turns one Douban source's array of {ep, play_link} objects into an ordered episode map and
     * lists it as a SniffRequest, which addSource shows only in sniff mode.
     */
    public void loadEpisodes(String source, JSONArray urls) {
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < urls.length(); i++) {
            try {
                JSONObject obj = urls.getJSONObject(i);
                String link = obj.getString("play_link");
                // Douban links wrap the real address after "url="; the rest is URL-decoded, so
                // "…url=a%2Fb" yields "a/b". An object missing either field is skipped by the
                // empty catch.
                if (link.contains("douban.com"))
                    link = URLDecoder.decode(link.substring(link.indexOf("url=") + 4), "utf-8");
                // A repeated ep key replaces the earlier link but keeps the earlier position in
                // the LinkedHashMap.
                map.put(obj.getString("ep"), link);
            } catch (Exception e) {
            }
        }
        SniffRequest source2 = new SniffRequest(keyword);
        source2.setShowSourceName(source);
        source2.setResponse(new FilterGroup("https://movie.douban.com/subject/" + subjectId + "/", "Sniffer", source, map, "unknown"));
        addSource(source2);
    }

    /**
     * Builds recommendation cards from Douban HTML fragments, one fragment per list item; null or
     * empty input hides the section.
     */
    public void showRecommendations(String[] result) {
        if (result == null || result.length == 0) {
            expandView.setVisibility(View.GONE);
            recommendGrid.setVisibility(View.GONE);
            return;
        }

        recommendGrid.removeAllViews();
        recommendGrid.setTag(result);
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

            // A card is added only when the subject id, title and image were all found; any other
            // fragment is dropped.
            if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(group1) && !TextUtils.isEmpty(group2)) {
                View buildRecommendView = createCardView(group, group1, group2, str);
                recommendGrid.addView(buildRecommendView);
            }
        }

        // The expand arrow appears only when the ad container is visible.
        if (adContainer.getVisibility() == View.VISIBLE) expandView.setVisibility(View.VISIBLE);
        recommendGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onParsed with the current tab's name. sourceName2 is set first, so a batched
     * render still running for an older source stops at its next batch. result and its options
     * must be non-null, since the loops below read them without a check.
     */
    public void loadSource(String sourceName, FilterGroup result) {
        this.sourceName2 = sourceName;
        headerSource = result;
        if (result != null && result.getOptions() != null) {
            // A copy, so later changes to result's options do not change sSourceMap.
            sSourceMap = new LinkedHashMap<>(result.getOptions());
        }

        sCallback = searchManager;
        cachedSource = currentSource;
        sPresentationData = result;

        // Count entries per source group; section headers are shown only when there is more than one group
        LinkedHashMap map = new LinkedHashMap();
        Iterator iterator = result.getOptions().entrySet().iterator();
        while (iterator.hasNext()) {
            String apiKey = (String) ((Map.Entry) iterator.next()).getKey();
            String sourceName2 = getSourceGroup(apiKey);
            if (sourceName2 != null) {
                Integer count = (Integer) map.get(sourceName2);
                int intValue = count != null ? count : 0;
                map.put(sourceName2, Integer.valueOf(intValue + 1));
            }
        }
        // Example: keys "源[A]-1", "源[A]-2" and "源[B]-1" give {源[A]=2, 源[B]=1}, so headers show.
        // Keys without a group prefix are not counted.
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
     * Adds one label per episode in map order, inserting group headers when the group changes,
     * then selects the label that matches the last-played episode.
     */
    public final void renderLabelsSmall(String sourceName, List entries, LinkedHashMap map,
                                   boolean showHeaders, int total) {
        String currentSrc = "";
        String lastSrc = "";
        View firstItem = null;
        int measuredWidth = episodeGrid.getMeasuredWidth();
        int columnCount = episodeGrid.getColumnCount();
        // Equal widths per column; for example, 880 px over 10 columns gives 88 px. Before the
        // grid is measured the width is -1, which is MATCH_PARENT.
        int itemWidth = (columnCount > 0 && measuredWidth > 0) ? measuredWidth / columnCount : -1;
        for (Map.Entry entry : (List<Map.Entry>) entries) {
            String key = (String) entry.getKey();
            String src = getSourceGroup(key);
            if (src != null) {
                currentSrc = src;
            }
            // A key without a group keeps the previous group in currentSrc, so no header is
            // inserted for it.
            if (showHeaders && !TextUtils.equals(currentSrc, lastSrc)) {
                addSectionHeader(lastSrc, currentSrc, map);
                lastSrc = currentSrc;
            }
            View inflate = getLayoutInflater().inflate(R.layout.item_video_label, episodeGrid, false);
            ViewGroup.LayoutParams itemLp = inflate.getLayoutParams();
            itemLp.width = itemWidth;
            inflate.setLayoutParams(itemLp);

            TextView itemLabel = inflate.findViewById(R.id.item_label);
            itemLabel.setText(stripSourcePrefix(key));

            // The label shows the stripped name, but its tag keeps the full key, which onClick and
            // selectLabel use to look up the URL.
            itemLabel.setTag(key);
            episodeGrid.addView(inflate);

            if (this.sourceName != null) {
                boolean startsWith = this.sourceName.startsWith("源");
                boolean lastHasPrefix = lastSrc.startsWith("源");
                String substring = startsWith && this.sourceName.contains("-") ? this.sourceName.substring(this.sourceName.indexOf("-")) : this.sourceName;
                boolean equals = TextUtils.equals(PlayerActivity.normalizeKey(substring), PlayerActivity.normalizeKey(lastHasPrefix && key.contains("-") ? key.substring(key.indexOf("-")) : key));
                // Keeps the first label whose key matches the last-played episode after
                // normalising, unless an exact prefixed match turns up later.
                firstItem = resolveSourceView(inflate, key, lastSrc, firstItem);
            }
        }
        // Runs once after all labels exist; firstItem stays null when sourceName is null.
        selectItem(sourceName, firstItem, total);
    }

    /**
     * Builds an ordered name-to-URL map whose shape depends on category, which must be non-null.
     * It then wraps the map as a "Sniffer" source and runs the match task.
     */
    public void loadSiteEpisodes(String site, JSONArray array) throws JSONException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (category.equals("综艺")) {
            // Variety shows: one entry per air date of the matching site
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getString("site").equals(site)) {
                    JSONArray dates = item.getJSONArray("date");
                    for (int j = 0; j < dates.length(); j++) {
                        JSONObject date = dates.getJSONObject(j);
                        String yearText = date.getString("year");
                        String monthText = date.getString("month");
                        // Day lists arrive as text like "[1,5]". Brackets are dropped, each day is
                        // padded to two digits ("5" becomes "05") and the day is joined after the
                        // year and month text. A day that is not a number is skipped by the catch.
                        for (String day : date.getString("day").replaceAll("\\[", "").replaceAll("\\]", "")
                                .split(",")) {
                            try {
                                String dateText = yearText + monthText
                                        + new DecimalFormat("00").format(Integer.parseInt(day.trim()));
                                String subjectId = this.subjectId;
                                // subjectId is a full Sogou URL here. For an https address the
                                // scheme takes eight characters, so the first "/" at index 10 or
                                // later is the one after the host, and this keeps the scheme and
                                // host.
                                String playUrl = subjectId.substring(0, subjectId.indexOf("/", 10))
                                        + "/play?query=" + URLEncoder.encode(keyword) + "%20" + dateText + "&date="
                                        + dateText + "&key=" + apiKey + "&st=5&tvsite=" + site;
                                map.put(removePunctuation(dateText), playUrl);
                            } catch (NumberFormatException e) {}
                        }
                    }
                }
            }
        } else if (category.equals("电影")) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getString("site").equals(site)) {
                    String label;
                    // Movie entries are labelled by language: an empty value becomes "正片", and an
                    // entry with no language field becomes "预告".
                    if (item.has("language")) {
                        label = item.getString("language");
                        if (label.isEmpty()) {
                            label = "正片";
                        }
                    } else {
                        label = "预告";
                    }
                    String url = item.getString("url");
                    map.put(removePunctuation(label), url);
                }
            }
        } else {
            // For series the array is already this site's "info" list, so it is not filtered by
            // site. Index 0 is skipped, and each relative url is appended to the page's scheme and
            // host.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String index = String.valueOf(item.getInt("index"));
                if (!index.equals("0")) {
                    String subjectId = this.subjectId;
                    String url = subjectId.substring(0, subjectId.indexOf("/", 10))
                            + item.getString("url");
                    map.put(removePunctuation(index), url);
                }
            }
        }
        // Each site becomes a SniffRequest named after the site, so it is listed only in sniff
        // mode.
        SniffRequest request = new SniffRequest(keyword);
        request.setShowSourceName(site);
        request.setResponse(new FilterGroup(this.subjectId, "Sniffer", site, map, "unknown"));
        addSource(request);
    }

    /**
     * Builds up to 12 cards from Sogou's "hobby_item" list; an empty score shows as "未知".
     */
    public void showSogouRecommendations(JSONArray array) {
        try {
            if (array != null && array.length() > 0) {
                recommendGrid.removeAllViews();
                recommendGrid.setTag(array);
                for (int i = 0; i < Math.min(array.length(), 12); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String picUrl = item.getString("v_picurl");
                    String name = item.getString("name");
                    String score = item.getString("score");
                    if (score.isEmpty()) {
                        score = "未知";
                    }
                    // Card links are the Sogou host plus the item's relative url, so a tap opens
                    // AppPresentationActivity with that address.
                    View view = createCardView("https://waptv.sogou.com" + item.getString("url"), name,
                            picUrl, score);
                    recommendGrid.addView(view);
                }
                if (adContainer.getVisibility() == View.VISIBLE) expandView.setVisibility(View.VISIBLE);
                recommendGrid.setVisibility(View.VISIBLE);
                return;
            }
        } catch (JSONException e) {
            // fall through and hide the recommendations
        }
        // Reached on null, empty or malformed input. Cards added before a JSON error stay in the
        // grid, but the grid is hidden.
        expandView.setVisibility(View.GONE);
        recommendGrid.setVisibility(View.GONE);
    }

    /**
     * Loads a tab: it clears the episode grid, picks the site configuration and starts the match,
     * whose outcome arrives in onParsed, onEmpty or onError.
     */
    public void startGetItem(String sourceName) {
        if (!isFinishing() && !isDestroyed()) {
            episodeGrid.removeAllViews();
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setText("加载中...");
            selectedView = null;
            VideoTask task = (VideoTask) sourceMap.get(sourceName);
            currentSource = task;
            if (task == null) {
                loadingView.setVisibility(View.GONE);
                new StringBuilder().append(">>> startGetItem: task is null for ").append(sourceName);
                Toast.makeText(this, "来源数据异常，请刷新重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // The configuration follows the mode. Sniff mode and jar tasks get a BookInfo built
            // here with "unknown" or "m3u8" as its last argument, and other tasks get the site
            // found by name.
            if (useSniffer) {
                currentSource2 = new BookInfo("Sniffer", sourceName, keyword, "unknown") {};
            } else if (task instanceof JarSourceMatchTask) {
                currentSource2 = new BookInfo("JarSources", sourceName, keyword, "m3u8") {};
            } else {
                currentSource2 = searchManager.findSite(sourceName);
            }
            // currentSource was set above, so onParsed ignores a parse for any older tab.
            searchManager.startMatch(currentSource, this);
        }
    }

    /**
     * Renders large maps BATCH labels at a time, posting each batch to the main looper 5 ms after
     * the last, so other main-thread work runs in between. Example: 45 labels run as 0-19, 20-39
     * and 40-44, then selectItem.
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

        // Dropping the old handler's callbacks stops a batch run still going for an earlier map.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        mainHandler = new Handler(Looper.getMainLooper());
        // One-element arrays let the Runnable keep its running state between batches.
        final String[] currentSrc = {""};
        final String[] lastSrc = {""};
        final View[] firstItem = {null};
        final int[] index = {0};
        final int BATCH = 20;
        final Runnable batchTask = new Runnable() {
            @Override
            public void run() {
                // Abort if source changed
                if (!sourceName.equals(sourceName2)) {
                    return;
                }
                // The abort check uses sourceName2, which loadSource sets on every call.
                int end = Math.min(index[0] + BATCH, total);
                for (int i = index[0]; i < end; i++) {
                    String key = (String) ((Map.Entry) entries.get(i)).getKey();
                    String src = getSourceGroup(key);
                    if (src != null) { currentSrc[0] = src; }
                    if (showHeaders && !TextUtils.equals(currentSrc[0], lastSrc[0])) {
                        addSectionHeader(lastSrc[0], currentSrc[0], map);
                        lastSrc[0] = currentSrc[0];
                    }
                    final View inflate = PresentationActivity.this.getLayoutInflater().inflate(R.layout.item_video_label, episodeGrid, false);
                    ViewGroup.LayoutParams itemLp = inflate.getLayoutParams();
                    itemLp.width = itemWidth;
                    inflate.setLayoutParams(itemLp);
                    TextView itemLabel = inflate.findViewById(R.id.item_label);
                    itemLabel.setText(stripSourcePrefix(key));
                    itemLabel.setTag(key);
                    episodeGrid.addView(inflate);
                    firstItem[0] = resolveSourceView(inflate, key, lastSrc[0], firstItem[0]);
                }
                index[0] = end;
                if (index[0] < total) {
                    // Reposts this same Runnable, which resumes from the index saved above.
                    mainHandler.postDelayed(this, 5L);
                } else {
                    selectItem(sourceName, firstItem[0], total);
                }
            }
        };
        mainHandler.post(batchTask);
    }

    /**
     * Asks before leaving while batch sniffing runs; leaving destroys the sniffer and finishes the
     * screen.
     */
    public void closeInnerPanel() {
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        AlertDialogWrapper alertDialog = builder.create();
        alertDialog.setTitle("退出提醒");
        // The count shown is the sniffer's pending count plus one.
        alertDialog.setMessage("还有" + (playerEventSource.pendingTaskCount() + 1) + "个任务未完成，退出将停止嗅探！");
        PresentationActivity activity = this;
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出", (dialogInterface, which) -> activity.releaseAndFinish(dialogInterface, which));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialogInterface, which) -> ignoreDialogCancel(dialogInterface, which));
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
    }

    /**
     * Collapsed view shows only the first comment, on one line. Views are detached first, since a
     * cached view can only be added again once it has no parent.
     */
    public final void refreshCommentView() {
        commentLayout.removeAllViews();
        if (commentViews.isEmpty()) {
            return;
        }
        View comment = (View) commentViews.get(0);
        TextView label = comment.findViewById(R.id.item_comment_label);
        label.setLines(1);
        commentLayout.addView(comment);
    }

    /**
     * Swaps the reward button to its spinner and makes it unclickable until finishRewardLoading
     * runs.
     */
    public final void showRewardLoading() {
        if (contentView == null) {
            return;
        }
        autoPlay = true;
        contentView.setClickable(false);
        View playIcon = contentView.findViewById(R.id.reward_play);
        playIcon.setVisibility(View.GONE);
        View buttonText = contentView.findViewById(R.id.reward_btn_text);
        buttonText.setVisibility(View.GONE);
        View loading = contentView.findViewById(R.id.reward_loading);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Restyles the reward card from the theme: a faint accent fill and border with a ripple, a
     * gradient icon and button, and a content colour chosen for contrast.
     */
    public final void styleRewardButton() {
        if (contentView == null) {
            return;
        }
        int accent = (Integer) ThemeColors.getTheme(themeIndex)[1];
        int accentEnd = (Integer) ThemeColors.getTheme(themeIndex)[2];
        // Dark content on light accents, white content otherwise
        boolean lightAccent = isLightColor(accent);
        int contentColor = lightAccent ? 0xff333333 : 0xffffffff;

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At least 1 px: density 3 gives round(1.5) = 2, and density 1 gives round(0.5) = 1.
        int strokeWidth = Math.max(1, Math.round(metrics.density * 0.5F));

        GradientDrawable normal = new GradientDrawable();
        // Alphas 18, 51 and 58 out of 255 are about 7 %, 20 % and 23 % of the accent.
        normal.setColor(applyAlpha(accent, 18));
        normal.setCornerRadius(DensityUtil.dpToPx(this, 14));
        normal.setStroke(strokeWidth, applyAlpha(accent, 51));

        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(DensityUtil.dpToPx(this, 14));

        // The white mask only bounds the ripple to the rounded shape; its colour is not drawn.
        RippleDrawable background = new RippleDrawable(ColorStateList.valueOf(applyAlpha(accent, 58)), normal, mask);
        contentView.setBackground(background);

        GradientDrawable iconDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{accentEnd, accent});
        iconDrawable.setShape(GradientDrawable.OVAL);
        View icon = contentView.findViewById(R.id.reward_icon);
        icon.setBackground(iconDrawable);

        TextView adText = contentView.findViewById(R.id.reward_ad_text);
        adText.setTextColor(contentColor);

        GradientDrawable slashDrawable = new GradientDrawable();
        slashDrawable.setColor(contentColor);
        slashDrawable.setCornerRadius(DensityUtil.dpToPx(this, 2));
        View slash = contentView.findViewById(R.id.reward_slash);
        slash.setBackground(slashDrawable);

        GradientDrawable actionDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{accentEnd, accent});
        actionDrawable.setCornerRadius(DensityUtil.dpToPx(this, 20));
        View button = contentView.findViewById(R.id.reward_btn);
        button.setBackground(actionDrawable);

        TextView buttonText = contentView.findViewById(R.id.reward_btn_text);
        buttonText.setTextColor(contentColor);

        ImageView playIcon = contentView.findViewById(R.id.reward_play);
        playIcon.setColorFilter(contentColor);

        ProgressBar progress = contentView.findViewById(R.id.reward_loading);
        progress.setIndeterminateTintList(ColorStateList.valueOf(contentColor));
    }

    /**
     * Runs when selection mode ends with items chosen, and starts handing the batch off.
     */
    public void onPlayRequested() {
        canGoBack = true;
        // headerSource and its group tag must be non-null here; the "unknown" tag takes the
        // startSniff path instead of starting the service.
        if (headerSource.getGroupTag().equals("unknown")) {
            startSniff();
        } else {
            startSnifferService();
        }
        // Clears the selection marks once the batch has been handed off.
        for (int index = 0; index < episodeGrid.getChildCount(); index = index + 1) {
            View child = episodeGrid.getChildAt(index);
            if (child != null) {
                View selectIndicator = child.findViewById(R.id.item_label_select);
                if (selectIndicator != null) {
                    selectIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The service is started in the foreground on API 26 and later.
     * downloadServiceBinderToThisMethod only accepts a binder carrying this startId.
     */
    public void startSnifferService() {
        launchIntent = new Intent(this, AppDownloadService.class);
        launchIntent.putExtra("startId", DownloadService.CLIENT_ID_PRESENTATION_ACTIVITY);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(launchIntent);
        } else {
            startService(launchIntent);
        }
    }

    /**
     * Favourites are keyed by keyword. An existing record is deleted and a new one inserted with
     * an id one above the current maximum. A null playUrl is stored as "".
     */
    public void saveRecordToPrimaryStore(String playUrl) {
        Integer existingId = collectionManager.findIdByName(keyword);
        if (existingId != null) {
            collectionManager.deleteByIds(new Integer[]{existingId});
        }
        FolderInfo favorite = new FolderInfo();
        favorite.setCount(collectionManager.getMaxId() + 1);
        favorite.setName(keyword);
        favorite.setContent(subjectId);
        favorite.setAlias(year);
        favorite.setTag(category);
        favorite.setInfo(imageUrl);
        favorite.setTitle(sourceName2);
        favorite.setSubtitle(sourceName);
        if (playUrl != null) {
            favorite.setSummary(playUrl);
        } else {
            favorite.setSummary("");
        }
        favorite.setLabel("");
        collectionManager.insert(favorite);
    }

    /**
     * Launches the player for one resolved episode. It records history (and the favourite when
     * collected), fills the static hand-off fields, and passes the sniff settings and the play
     * type as extras. Any Throwable is caught, so a failure here leaves the screen as it was.
     */
    public void startPlayActivity(String item, String playUrl, String episodePlayUrl, Object config) {
        try {
            new StringBuilder().append("startPlayActivity BEGIN: playUrl=").append(playUrl).append(", episodePlayUrl=").append(episodePlayUrl);
            // item is the episode key and sourceName2 the source name; the history write below
            // reads both.
            sourceName = item;
            currentUrl = sourceName2;
            saveRecordToHistoryStore(null);
            if (collected) {
                saveRecordToPrimaryStore(null);
            }
            // Headers come from a "|Header={...}" suffix on config when config is a String;
            // otherwise jarHeaders becomes null.
            Map headers = parseHeaders(config);
            jarHeaders = headers;
            if (headerSource != null && headerSource.getOptions() != null) {
                LinkedHashMap snapshot = new LinkedHashMap(headerSource.getOptions());
                sSourceMap = snapshot;
            }
            AppBootstrap config2 = searchManager;
            sCallback = config2;
            VideoTask source = currentSource;
            cachedSource = source;
            FilterGroup group = headerSource;
            sPresentationData = group;
            Intent intent = new Intent(this, AppPlayerActivity.class);
            intent.putExtra("name", keyword);
            intent.putExtra("item", item);
            intent.putExtra("url", playUrl);
            intent.putExtra("episodePlayUrl", episodePlayUrl);
            intent.putExtra("source", sourceName2);
            intent.putExtra("actionbarIsWhite", actionBarWhite);
            intent.putExtra("from", requestStamp);
            // Sniff extras come from the current site configuration; without it the player gets
            // none of them.
            if (currentSource2 != null) {
                String targetRegex = currentSource2.getSummary();
                intent.putExtra("sniffTargetRegex", targetRegex);
                String targetExtensions = currentSource2.getChapterUrl();
                intent.putExtra("sniffTargetExtensions", targetExtensions);
                String excludeRegex = currentSource2.getIntro();
                intent.putExtra("sniffExcludeRegex", excludeRegex);
                String javaScript = currentSource2.getStatus();
                intent.putExtra("sniffJavaScript", javaScript);
                String sniffPlayUrl = currentSource2.getCategory();
                intent.putExtra("sniffPlayUrl", sniffPlayUrl);
                String playerBoot = currentSource2.getChapterName();
                intent.putExtra("playerBoot", playerBoot);
                String playerBoot2 = currentSource2.getChapterName();
                intent.putExtra("playerBoot", playerBoot2);
                long playPosition = currentSource2.getUpdateTime();
                intent.putExtra("playPosition", playPosition);
                int wait = waitSecondsFor("sniffWait");
                intent.putExtra("snifferWaitTime", wait);
            }
            // The play type follows resolveSource: "unknown" in sniff mode, otherwise a format
            // taken from the group tag, the URL or the config suffix.
            String playType = resolveSource(playUrl, config);
            intent.putExtra("playType", playType);
            boolean hasHeader = jarHeaders != null && !jarHeaders.isEmpty();
            intent.putExtra("hasJarHeader", hasHeader);
            new StringBuilder().append("startActivity: playUrl=").append(playUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.entry, R.anim.exit);
        } catch (Throwable error) {
            new StringBuilder().append("startPlayActivity crashed: ").append(error.getClass().getName()).append(": ").append(error.getMessage());
        }
    }

    /**
     * Called after each sniff response, error or resolve. Once nothing is pending, the download
     * service is started to collect the queue; otherwise the badge shows the count.
     */
    public void refreshTaskBadge() {
        int pending = playerEventSource.pendingTaskCount();
        if (pending == 0) {
            startSnifferService();
        } else {
            if (titleView.getVisibility() == View.GONE) {
                titleView.setVisibility(View.VISIBLE);
            }
            titleView.setText(String.valueOf(pending));
        }
    }

    /**
     * Same replace-by-keyword pattern as the favourite store, applied to history: one record per
     * title, inserted again with the next id.
     */
    public void saveRecordToHistoryStore(String playUrl) {
        Integer existingId = historyDao.findIdByName(keyword);
        if (existingId != null) {
            historyDao.deleteByIds(new Integer[]{existingId});
        }
        HistoryItem historyRecord = new HistoryItem();
        historyRecord.setId(historyDao.getMaxId() + 1);
        historyRecord.setName(keyword);
        historyRecord.setHref(subjectId);
        historyRecord.setYear(year);
        historyRecord.setType(category);
        historyRecord.setSrc(imageUrl);
        historyRecord.setSource(sourceName2);
        historyRecord.setItem(sourceName);
        if (playUrl != null) {
            historyRecord.setPlayUrl(playUrl);
        } else {
            historyRecord.setPlayUrl("");
        }
        historyRecord.setHeader("");
        historyDao.insert(historyRecord);
    }

    /* 弹出嗅探跳转输入框 */
    public void openUrl(final String str) {
        final EditText editText = new EditText(this);
        editText.setLines(1);
        editText.setBackgroundResource(R.drawable.bg_ellipse);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTextSize(14.0f);
        editText.setHint("请输入跳转链接！");
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("嗅探跳转：");
        builder.setView(editText);
        // The confirmed text is saved as "skipUrl" under the original address str, in the
        // "videoManager" section.
        builder.setPositiveButton("确定", (dialogInterface, i) -> onUrlInputConfirm(editText, str, dialogInterface, i));
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(((Integer) ThemeColors.getTheme(this.themeIndex)[1]).intValue());
        // The 25dp margin insets the field on every side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int dip2px = DensityUtil.dpToPx(this, 25.0f);
        layoutParams.setMargins(dip2px, dip2px, dip2px, dip2px);
        editText.setLayoutParams(layoutParams);
        int dip2px2 = DensityUtil.dpToPx(this, 10.0f);
        editText.setPadding(dip2px2, dip2px2, dip2px2, dip2px2);
    }

    /**
     * Sniff-mode load: it switches to sniff mode, clears the previous tabs and restarts the
     * search, then builds tabs from detailJson through renderEpisodes once that data exists.
     */
    public void loadContent() {
        flushPendingTab();
        this.useSniffer = true;  
        this.loading = true;
        this.refreshLayout.setRefreshing(true);
        this.searchManager.refreshSources();
        // Without episode JSON, the search has already been started, but nothing below runs until
        // the page arrives and reloadIfPending() runs this again.
        if (this.detailJson == null) {
            pendingReload = true;
            return;
        }
        try {
            // analysisApiLoaded and hasSearchConfig are unboxed here, which needs init() to have
            // set both. With preview mode on and no analysis API, the page's own episodes are not
            // listed; the intro is expanded instead when there are no recommendations.
            if (this.previewMode && !this.analysisApiLoaded) {
                this.adContainer.setVisibility(View.GONE);
                this.expandView.setVisibility(View.GONE);
                this.coverView.setVisibility(View.GONE);
                
                if (this.recommendGrid.getVisibility() == View.GONE) {
                    this.bracketView.setVisibility(View.GONE);
                    this.titleText.setMaxHeight(Integer.MAX_VALUE);
                    this.refreshCommentViews();
                    this.isChecked = true;
                } else {
                    this.bracketView.setVisibility(View.VISIBLE);
                }
                if (this.hasSearchConfig) {
                    this.onConfigurationChanged(getResources().getConfiguration());
                }
            } else {
                renderEpisodes(this.detailJson);
            }
            // The tip is shown only without an analysis API, only while "addConfigTips" is on, and
            // never in quiet mode.
            if (this.prefs2.getBoolean("addConfigTips", true) && !this.analysisApiLoaded) {
                String str = this.hasSearchConfig ? "请添加 解析接口 或 订阅！" : "请添加 自定义 或 订阅！";
                if (!APPApplication.quietMode)
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Reached when the page had no usable episode data. With no tabs yet, the saved
            // preference decides: off shows the empty tip and returns (showEmptyTip stops the
            // refresh itself), on switches to search matching.
            if (this.episodeLayout.getChildCount() == 0) {
                if (!this.prefs2.getBoolean("useSniffer", false)) {
                    showEmptyTip();
                    return;
                }
                Toast.makeText(this, "切换为搜索匹配模式", Toast.LENGTH_SHORT).show();
                this.fallbackToMatchSearch();
            }
        }
        this.refreshLayout.setRefreshing(false);
        this.loading = false;
    }

    public void fallbackToMatchSearch() {
        flushPendingTab();
        // This sets useSniffer the opposite way from loadContent and refreshes the sources as
        // loadContent does.
        this.useSniffer = false;
        this.loading = true;
        this.refreshLayout.setRefreshing(true);
        this.searchManager.refreshSources();
    }

    /**
     * Cancels a tab selection still waiting on uiHandler and clears the tabs, episodes and
     * priorities of the previous search, so the new search starts from an empty source list.
     */
    public final void flushPendingTab() {
        if (pendingTabSelect != null) {
            uiHandler.removeCallbacks(pendingTabSelect);
            pendingTabSelect = null;
        }
        restoreSavedState();
    }

    // Runs loadContent() again once the page it waited for has filled detailJson.
    public final void reloadIfPending() {
        if (pendingReload) {
            pendingReload = false;
            loadContent();
        }
    }

    /**
     * Next-episode request from the player. The current label is the one whose tag equals the
     * event value, and the next one is the larger of its two neighbours by pickLargerLabel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnPlayNextVideo(PlayerContext playerContext) {
        if (playerContext.getName().equals(this.requestStamp)) {
            if (this.busy) {
                Toast.makeText(this, "任务未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            this.busy = true;
            // Every label is reset to the normal style while the current one is located.
            int childCount = this.episodeGrid.getChildCount();
            int selectedIndex = -1;
            View current = null;
            for (int i = 0; i < childCount; i++) {
                View childAt = this.episodeGrid.getChildAt(i);
                if (childAt != null) {
                    TextView textView = childAt.findViewById(R.id.item_label);
                    if (textView != null) {
                        textView.setTextColor(getResources().getColor(R.color.textShallowColor));
                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        textView.setSelected(false);
                        Object tag = textView.getTag();
                        if (tag != null && tag.equals(playerContext.getValue())) {
                            current = childAt;
                            selectedIndex = i;
                        }
                    }
                }
            }
            if (current == null) {
                this.busy = false;
                return;
            }
            // Comparing against both neighbours works in either order. Example: with labels "3",
            // "4", "5" and "4" current, "3" loses to "4" and then "5" wins, so "5" plays; reversed
            // as "5", "4", "3", "5" wins again.
            int i2 = selectedIndex - 1;
            View prev = i2 >= 0 ? this.episodeGrid.getChildAt(i2) : null;
            int i3 = selectedIndex + 1;
            
            View next = i3 < childCount ? this.episodeGrid.getChildAt(i3) : null;
            if (prev != null) {
                current = pickLargerLabel(prev, current);
            }
            if (next != null) {
                current = pickLargerLabel(next, current);
            }
            
            TextView textView2 = current.findViewById(R.id.item_label);
            if (textView2 == null) {
                this.busy = false;
                return;
            }
            textView2.setTextColor(((Integer) ThemeColors.getTheme(this.themeIndex)[1]).intValue());
            textView2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView2.setSelected(true);
            selectedView = textView2;
            Object tag2 = textView2.getTag();
            // If neither neighbour is larger, the current label stays chosen and the "no next
            // episode" toast is shown instead.
            if (tag2 == null || !tag2.equals(playerContext.getValue())) {
                if (this.headerSource == null || this.headerSource.getOptions() == null) {
                    Toast.makeText(this, "选集数据异常，请返回重试", Toast.LENGTH_SHORT).show();
                    this.busy = false;
                    return;
                } else {
                    String str = (String) textView2.getTag();
                    String str2 = (String) this.headerSource.getOptions().get(str);
                    if (str2 == null) {
                        Toast.makeText(this, "选集地址为空", Toast.LENGTH_SHORT).show();
                        this.busy = false;
                        return;
                    } else {
                        startPlay(str, str2, playerContext.getActivity());
                    }
                }
            } else {
                Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
            }
            this.busy = false;
        }
    }
    /*显示选集*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSetItemMenu(TabContext detailInfo) {
        // Fills the player's episode menu, a grid inside a ScrollView, for this screen. It uses
        // the same group headers as the main grid, and the played episode is tinted and scrolled
        // into view.
        if (detailInfo.getTabName().equals(this.requestStamp)) {
            this.detailInfo = detailInfo;
            GridLayout grid = detailInfo.getGridLayout();
            grid.removeAllViews();
            headerView = null;
            if (this.headerSource != null && this.headerSource.getOptions() != null) {
                int cols = grid.getColumnCount();
                int grWidth = grid.getWidth();
                // Cell width is the grid width divided by its columns; each label below takes 10
                // dp off it. While the grid is unmeasured, labels keep their layout width.
                int cellWidthPx = (cols > 0 && grWidth > 0) ? (grWidth / cols) : -1;
                // ====== 收集所有来源的分组前缀 ======
                java.util.LinkedHashMap<String, Integer> prefixCount = new java.util.LinkedHashMap<>();
                for (Map.Entry e : (Set<Map.Entry>) headerSource.getOptions().entrySet()) {
                    String p = getSourceGroup((String) e.getKey());
                    if (p != null) {
                        Integer c = prefixCount.get(p);
                        prefixCount.put(p, c == null ? 1 : c + 1);
                    }
                }
                boolean needGroup = prefixCount.size() > 1;
                // ============================================
                String curGroup = "";
                String prevGroup = "";
                for (Map.Entry entry2 : (Set<Map.Entry>) headerSource.getOptions().entrySet()) {
                    String name = (String) entry2.getKey();
                    String grp = getSourceGroup(name);
                    if (grp != null) curGroup = grp;
                    
                    // ====== 来源组分隔标记 ======
                    if (needGroup && !TextUtils.equals(curGroup, prevGroup)) {
                        if (!TextUtils.isEmpty(prevGroup)) {
                            // 占一整行横跨全列的空间
                            View gap = new View(this);
                            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                            p.columnSpec = GridLayout.spec(0, grid.getColumnCount());
                            p.height = DensityUtil.dpToPx(this, 12f);
                            p.width = GridLayout.LayoutParams.MATCH_PARENT;
                            gap.setLayoutParams(p);
                            grid.addView(gap);
                        }
                        if (!TextUtils.isEmpty(curGroup)) {
                            String bname = getSourceBracketName(curGroup);
                            if (!TextUtils.isEmpty(bname)) {
                                // 分组名（来源名）单独一行左对齐: 白色加粗
                                int cnt0 = prefixCount.get(curGroup) != null ? prefixCount.get(curGroup) : 0;
                                TextView gh = new TextView(this);
                                gh.setText(bname + "（" + cnt0 + "）");
                                gh.setTextSize(14f);
                                gh.setTextColor(Color.WHITE);
                                gh.setTypeface(gh.getTypeface(), android.graphics.Typeface.BOLD);
                                gh.setPadding(DensityUtil.dpToPx(this, 12f), DensityUtil.dpToPx(this, 10f), 
                                    0, DensityUtil.dpToPx(this, 6f));
                                GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
                                gp.columnSpec = GridLayout.spec(0, grid.getColumnCount());
                                gp.width = GridLayout.LayoutParams.MATCH_PARENT;
                                gh.setLayoutParams(gp);
                                grid.addView(gh);
                            }
                        }
                        prevGroup = curGroup;
                    }
                    // ====== 分隔标记结束 ======

                    // 创建集数按钮
                    View label = getLayoutInflater().inflate(R.layout.item_menu_label, grid, false);
                    if (cellWidthPx > 0) { // 显式宽度：全局统一
                        ViewGroup.LayoutParams lp = label.getLayoutParams();
                        lp.width = cellWidthPx - DensityUtil.dpToPx(this, 10f);
                        label.setLayoutParams(lp);
                    }
                    TextView tvItem = label.findViewById(R.id.item_menu_label);
                    tvItem.setText(stripSourcePrefix(name)); // 去掉来源前缀
                    tvItem.setTag(name); // 保留原始 key，点击用于加载源
                    tvItem.setOnClickListener(this);
                    
                    // Compared with the full key, so the prefixed name must match exactly. The
                    // match is kept in headerView, which onResume may hide.
                    if (name.equals(this.sourceName)) {
                        headerView = label;
                        tvItem.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(this.themeIndex)[1]));
                        tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tvItem.setSelected(true);
                    } else {
                        tvItem.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY).withAlpha(80));
                        tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        tvItem.setSelected(false);
                    }
                    grid.addView(label);
                }
                
                if (headerView != null) {
                    // 滚动到当前选中项
                    grid.setTag(headerView);
                    ScrollView sv = (ScrollView) grid.getParent();
                    // The grid's parent must be a ScrollView. The scroll is posted so it runs
                    // after layout has given headerView a position.
                    sv.post(() -> scrollToHeader(sv));
                }
            }
        }
    }

    /*
      * 构建并显示来源选择 BottomSheetDialog
      */
    public final void showSourceSelectDialog() {
        // Opens a bottom sheet that lists the same tabs as episodeLayout, three per row.
        if (isFinishing() || isDestroyed()) return;
        if (episodeLayout == null || episodeLayout.getChildCount() == 0) {
            Toast.makeText(this, "暂无来源", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only one sheet at a time; onBottomSheetDismiss clears the field so the sheet can open
        // again.
        if (bottomSheet != null && bottomSheet.isShowing()) return;

        bottomSheet = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View root = getLayoutInflater().inflate(R.layout.dialog_source_select, null);
        final LinearLayout grid = root.findViewById(R.id.dialog_source_grid);
        final TextView countView = root.findViewById(R.id.dialog_source_count);
        final View scroll = root.findViewById(R.id.dialog_source_scroll);

        // 显示来源数。
        countView.setText("共 " + episodeLayout.getChildCount() + " 个来源");

        // 高度为屏幕高度的 60%。
        int maxH = (int) (ScreenUtils.getScreenHeight(this) * 0.60f);
        android.view.ViewGroup.LayoutParams sl = scroll.getLayoutParams();
        sl.height = maxH;
        scroll.setLayoutParams(sl);

        // 把来源列表写到这个网格
        layoutSourceItems(grid);

        bottomSheet.setContentView(root);
        // 直接展开并跳过折叠状态（skipCollapsed）。
        View bsView = bottomSheet.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bsView != null) {
            BottomSheetBehavior<View> beh = BottomSheetBehavior.from(bsView);
            beh.setState(BottomSheetBehavior.STATE_EXPANDED);
            beh.setSkipCollapsed(true);
        }
        bottomSheet.setOnDismissListener(dialog -> onBottomSheetDismiss(dialog));
        bottomSheet.show();
    }

    /**
     * Expanded view shows every comment, the first with no height limit. Detaching the views first
     * lets the cached views be added again.
     */
    public final void refreshCommentViews() {
        commentLayout.removeAllViews();
        for (int i = 0; i < commentViews.size(); i++) {
            View item = (View) commentViews.get(i);
            if (i == 0) {
                TextView commentLabel = item.findViewById(R.id.item_comment_label);
                commentLabel.setMaxHeight(Integer.MAX_VALUE);
            }
            commentLayout.addView(item);
        }
    }

    /**
     * Both branches need headerSource, and each needs the list it reads (historyList or
     * pendingQueue) to be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadServiceBinderToThisMethod(DownloadService.DownloadBinder binder) {
        // Only handle binders delivered for this screen's request.
        if (binder.getStartId() != DownloadService.CLIENT_ID_PRESENTATION_ACTIVITY) {
            return;
        }
        // A known source type is resolved per episode; an unknown one falls back to the sniffed links.
        if (!headerSource.getGroupTag().equals("unknown")) {
            for (final DownloadItem bookInfo : (ArrayList<DownloadItem>) historyList) {
                searchManager.resolveMatchInternal(currentSource, headerSource, bookInfo.getUrl(), new CodeCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(PresentationActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String url, Object response) {
                        if (ThunderLinkChecker.isThunderLink(url)) {
                            Snackbar.make(PresentationActivity.this, refreshLayout, "请在《播放页》下载！", Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // Links that ThunderLinkChecker flags, or for which
                        // SourceSupportChecker.isSupported returns true, are not added.
                        if (SourceSupportChecker.isSupported(url)) {
                            Snackbar.make(PresentationActivity.this, refreshLayout, "暂不支持此来源视频下载！", Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // The task type is the format detected from the URL, or the group tag when
                        // none is detected.
                        String mimType = VideoTypeDetector.getVideoFormat(url);
                        binder.addTask(mimType == null ? headerSource.getGroupTag() : mimType, true, bookInfo.getName(), bookInfo.getSource(), stripSourcePrefix(bookInfo.getEpisode()), url, null, null);
                    }
                }, false);
            }
        } else {
            for (SniffResponse sniffResponse : (LinkedList<SniffResponse>) pendingQueue) {
                if (ThunderLinkChecker.isThunderLink(sniffResponse.getPlayUrl())) {
                    Snackbar.make(this, refreshLayout, "请在《播放页》下载！", Snackbar.LENGTH_SHORT).show();
                } else if (SourceSupportChecker.isSupported(sniffResponse.getPlayUrl())) {
                    Snackbar.make(this, refreshLayout, "暂不支持此来源视频下载！", Snackbar.LENGTH_SHORT).show();
                } else {
                    binder.addTask(sniffResponse.getExtension(), false, sniffResponse.getName(), sniffResponse.getSource(), stripSourcePrefix(sniffResponse.getEpisode()), sniffResponse.getPlayUrl(), sniffResponse.getHeaders(), sniffResponse.getResponse());
                }
            }
            // Only the "unknown" branch drains the queue, starts all tasks and destroys the
            // sniffer; the resolve branch adds its tasks from each callback as they arrive.
            pendingQueue.clear();
            titleView.setVisibility(View.GONE);
            binder.startAllTasks();
            playerEventSource.destroy();
        }
        canGoBack = false;
    }

    /**
     * Two-step gate. The first call subscribes to "searchConfig", whose callback calls init()
     * again; that call subscribes to "analysisApi", whose callback calls init() a third time, and
     * only then does setup run.
     */
    public void init(){
        // 搜索配置或解析接口尚未就绪时，先请求配置并结束本次初始化
        if (hasSearchConfig==null){
            SubscribeManager.getInstance(this).subscribe("searchConfig", sourceResultCallback);
            return ;
        }else {
            if (analysisApiLoaded == null){
                SubscribeManager.getInstance(this).subscribe("analysisApi", analysisApiCallback);
                return ;
            }
        }
        // Registration comes after both flags are set, so event handlers that reach loadContent or
        // showEmptyTip find them non-null.
        EventBus.getDefault().register(this);
        //初始化部分配置信息
        ConfigManager.getInstance(getApplicationContext());
        //获取传递过来的信息
        Intent intent = getIntent();
        // Without this extra, year stays null and is passed to AppBootstrap that way.
        if (intent.hasExtra("year")){
            year = intent.getStringExtra("year");
        }
        // Without a "type" extra, the category is derived from this URL below.
        subjectId = intent.getStringExtra("url");
        imageUrl = intent.getStringExtra("src");
        keyword = intent.getStringExtra("title");
        if (intent.hasExtra("type")){
            category = intent.getStringExtra("type");
        }else {
            category = QueryParamUtils.resolveCategory(subjectId);
        }
        webCodeGetter = new WebCodeGetter(this,this);
        // year may still be null here; handleWebCodeSuccess can fill it later and pass it on
        // through setWebCodeKeyword.
        searchManager = new AppBootstrap(this,keyword,category,year,true,this);
        DatabasePathContext bookContext = new DatabasePathContext(this);
        historyDao = new HistoryDao(bookContext);
        collectionManager = new EnshrineDao(bookContext);
        folderDao= new FolderDao(bookContext);
        enshrineFolderDao = new EnshrineFolderDao(bookContext);
        // 新建一个imageLoard
        ImageLoaderConfiguration configuration = ImageDisplayOptions.createConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);

        prefs = XmlPreferences.open(this,"themes");
        prefs2 = XmlPreferences.open(this,"setting");
        //配置好主题色
        themeIndex = prefs.getInt("theme",0);
        useSniffer = prefs2.getBoolean("useSniffer",false);
        //插屏广告
        if (!APPApplication.adFree)
        if (prefs2.getBoolean("insert",true))
            AdManager.showInterstitialAd(this);
        ((TextView)findViewById(R.id.presentation_intro_more)).setTextColor((int)ThemeColors.getTheme(themeIndex)[1]);
        sourceMap = new LinkedHashMap<>();
        ImageView picture = findViewById(R.id.presentation_picture);
        imageLoader.displayImage(imageUrl,picture, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL,5));
        actionBarName = findViewById(R.id.presentation_actionbar_name);
        actionBarName.setText(keyword);
        picture.setOnLongClickListener(this);
        actionBarName.setOnLongClickListener(this);
        titleText = findViewById(R.id.presentation_intro_text);
        // Sogou intros show three collapsed lines and Douban intros one; the intro toggle restores
        // the same count.
        titleText.setMaxLines(subjectId.contains("sogou.com")?3:1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        episodeLayout = findViewById(R.id.presentation_source_layout);
        ImageView sourceSwitch = findViewById(R.id.presentation_source_switch);
        if (sourceSwitch != null) {
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(DensityUtil.dpToPx(this, 10));
            d.setColor(getResources().getColor(R.color.backgroundLabelColor));
            sourceSwitch.setBackground(d);
            sourceSwitch.setColorFilter((int) ThemeColors.getTheme(themeIndex)[1]);
        }
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(150L);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        episodeLayout.setLayoutTransition(transition);
        emptyView = findViewById(R.id.video_search_info);
        labelLayout = findViewById(R.id.presentation_flag_Layout);
        roleLayout = findViewById(R.id.presentation_role_layout);
        backToTopView = findViewById(R.id.presentation_jump_bar);
        loadingView = findViewById(R.id.presentation_indicator);
        loadingView.setIndicatorColor((int)ThemeColors.getTheme(themeIndex)[1]);
        textViewStoryLine = findViewById(R.id.presentation_org_link);
        // The source line shows the Sogou URL as it is, or the Douban subject page built from the
        // id, with the prefix coloured by colorPrefix.
        textViewStoryLine.setText(colorPrefix("来源：" + (subjectId.contains("sogou.com") ? (subjectId) : ("https://movie.douban.com/subject/" + subjectId + "/"))));
        expandView = findViewById(R.id.presentation_recommend_top_view);
        coverView = findViewById(R.id.presentation_info_bottom_view);
        adContainer = findViewById(R.id.activity_presentation_item_view_parent);
        bracketView = findViewById(R.id.presentation_intro_more);
        bracketView.setTextColor((int)ThemeColors.getTheme(themeIndex)[1]);
        contentView = findViewById(R.id.presentation_reward_card);
        contentView.setVisibility(APPApplication.adFree? View.GONE:View.VISIBLE);
        styleRewardButton();
        commentLayout = findViewById(R.id.comment_layout);
        previewMode = prefs2.getBoolean("previewMode", true);
        useSniffer=prefs2.getBoolean("useSniffer", false);
        // Preview mode without an analysis API forces sniff mode off and writes that back to the
        // "useSniffer" preference.
        if (previewMode && !analysisApiLoaded && useSniffer){
        useSniffer = false;
        SharedPreferences.Editor editor = prefs2.edit();
        editor.putBoolean("useSniffer",false);
        editor.apply();
        }
        // The intro toggle and the tips bar are shown unless preview mode is on and neither config
        // is present.
        if (previewMode && (!hasSearchConfig) && (!analysisApiLoaded)){
        }else {
            bracketView.setVisibility(View.VISIBLE);
            findViewById(R.id.presentation_source_tips_bar).setVisibility(View.VISIBLE);
        }
        StatusBarHelper.initStatusBar(this);
        StatusBarHelper.setLightStatusBar(this);
        float statusHeight = StatusBarHelper.getStatusBarHeight(this);
        int padding = DensityUtil.dpToPx(this,10);
        actionBarContainer = findViewById(R.id.presentation_actionbar_container);
        actionBarContainer.setPadding(0, (int) statusHeight,0,0);
        findViewById(R.id.presentation_info_layout).setPadding(padding,
                (int) statusHeight + DensityUtil.dpToPx(this,60), padding, padding);
        actionBarContainer.setBackgroundResource(R.drawable.bg_card_center);
        actionBarContainer.getBackground().setAlpha(0);
        actionIcon1 = findViewById(R.id.back);
        actionIcon1.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        actionIcon4 = findViewById(R.id.presentation_download);
        actionIcon4.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        actionIcon2 = findViewById(R.id.presentation_enshirne);
        actionIcon2.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        actionIcon3 = findViewById(R.id.presentation_source_error);
        actionIcon3.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        nameView = findViewById(R.id.presentation_actionbar_title);
        nameView.setSelected(true);
        nameView.setTextColor(Color.WHITE);
        nameView.setText(keyword);
        nameView.setAlpha(0);
        nameView.setOnLongClickListener(this);
        contentView2 = findViewById(R.id.presentation_gap);
        contentView2.setAlpha(0);
        titleView = findViewById(R.id.presentation_download_tips);
        titleView.setBackgroundTintList(ColorStateList.valueOf((int)ThemeColors.getTheme(themeIndex)[1]));
        //初始化数据
        FolderInfo info = collectionManager.findByName(keyword);
        ImageView imageView;
        // A saved favourite restores its source and episode and switches the star icon to its
        // filled state.
        if (info!=null){
            collected=true;
            sourceName2 = info.getTitle();
            sourceName = info.getSubtitle();
            imageView = actionIcon2;
            imageView.setBackgroundResource(R.drawable.action_bar_enshirned);
        }
        blurImage = findViewById(R.id.presentation_blur);
        loadPoster(blurImage, imageUrl);
        episodeGrid = findViewById(R.id.presentation_grid);
        // Columns fit 88 dp cells: a 1080 px wide screen at density 3 (264 px per cell) gets 4
        // columns. The recommendation grid uses 116 dp cells, which gives 3.
        episodeGrid.setColumnCount(ScreenUtils.getScreenWidth(this)/ DensityUtil.dpToPx(this,88));
        recommendGrid = findViewById(R.id.presentation_recommend);
        recommendGrid.setColumnCount(ScreenUtils.getScreenWidth(this)/ DensityUtil.dpToPx(this,116));
        refreshLayout = findViewById(R.id.presentation_swipe_layout);
        refreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        refreshLayout.setColorSchemeColors((int)ThemeColors.getTheme(themeIndex)[2],(int)ThemeColors.getTheme(themeIndex)[1],
                (int)ThemeColors.getTheme(themeIndex)[2],(int)ThemeColors.getTheme(themeIndex)[1]);
        refreshLayout.setOnRefreshListener(()->reloadContent());
        scrollView = findViewById(R.id.presentation_scroll);
        scrollView.setOnScrollChanged((x,y,oldX,oldY)-> applyHeaderAlpha(x,y,oldX,oldY));
        // The expand arrow and the cover strip show only when some config exists or preview mode
        // is off, and only when the ad container is not gone.
        if (!previewMode || analysisApiLoaded || hasSearchConfig){
            if (adContainer.getVisibility() != View.GONE){
                if (recommendGrid.getChildCount() != 0)
                    expandView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.VISIBLE);
            }
        }
        nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        refreshLayout.setRefreshing(true);
        initialized = true;
        // Starts the page fetch. In search mode the source search also starts here when a year is
        // already known; otherwise it starts after handleWebCodeSuccess finds one.
        loadSourceUrl();
    }

    /**
     * Adds one white single-line meta label, such as a rating or year, to the label row.
     */
    public void addLabelView(String labelName) {
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.WHITE);
        textView.setText(labelName);
        labelLayout.addView(textView);
    }


    /**
     * 添加分隔和分组标题。
     */
    public final void addSectionHeader(String titleName, String mkey, LinkedHashMap countList) {
        // A spacer goes in only when there was a previous group, so none precedes the first.
        // Example: "源[A]" adds the header "A（2）" with its count, while "源1" has no bracket name
        // and gets no header.
        if (!TextUtils.isEmpty(titleName)) {
            View spaceX = new View(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.columnSpec = GridLayout.spec(0, episodeGrid.getColumnCount());
            lp.height = DensityUtil.dpToPx(this, 12.0F);
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            spaceX.setLayoutParams(lp);
            episodeGrid.addView(spaceX);
        }

        if (!TextUtils.isEmpty(mkey)) {
            String sourceName = getSourceBracketName(mkey);
            if (!TextUtils.isEmpty(sourceName)) {
                Integer countObj = (Integer) countList.get(mkey);
                int count = countObj != null ? countObj : 0;
                TextView header = new TextView(this);
                header.setText(sourceName + "（" + count + "）");
                header.setTextSize(14);
                header.setTextColor(Color.parseColor("#666666"));
                header.setTypeface(header.getTypeface(), Typeface.BOLD);
                header.setPadding(DensityUtil.dpToPx(this, 12.0F), DensityUtil.dpToPx(this, 10.0F), 0,
                        DensityUtil.dpToPx(this, 6.0F));

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.columnSpec = GridLayout.spec(0, episodeGrid.getColumnCount());
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                header.setLayoutParams(lp);
                episodeGrid.addView(header);
            }
        }
    }

    /**
     * Newlines are removed. The first comment is shown at once on one line, and every comment is
     * kept in commentViews for the expanded view.
     */
    public final void addCommentLabel(String label) {
        if (TextUtils.isEmpty(label)) return;
        label = label.replace("\n", "");
        View view = getLayoutInflater().inflate(R.layout.item_comment_label, commentLayout, false);
        TextView textView = view.findViewById(R.id.item_comment_label);
        textView.setText(label);
        commentViews.add(view);
        if (commentLayout.getChildCount() == 0) {
            textView.setLines(1);
            commentLayout.addView(view);
        }
    }

    /**
     * Writes into the "customData" JSON of the "subscribe" preferences at [str][str2][str3]. When
     * z is false the value is appended with "@", so "a" plus "b" gives "a@b"; when z is true it
     * overwrites. searchManager.reinitialize() then applies the change.
     */
    public void saveCustomData(String str, String str2, String str3, String str4, boolean z) {

        try {
            SharedPreferences aSharedPreferences = XmlPreferences.open(this, "subscribe");
            JSONObject jSONObject = new JSONObject(aSharedPreferences.getString("customData", "{}"));
            // A missing top-level section is created, as a missing entry is below.
            JSONObject optJSONObject = jSONObject.has(str) ? jSONObject.getJSONObject(str) : new JSONObject();
            JSONObject jSONObject3 = optJSONObject.has(str2) ? optJSONObject.getJSONObject(str2) : new JSONObject();
            String tempUrls;
            if (!z) {
                String sList = jSONObject3.has(str3) ? jSONObject3.getString(str3) : "";
                if (TextUtils.isEmpty(sList)) {
                    tempUrls = sList + str4;
                } else {
                    tempUrls = sList + "@" + str4;
                }
            } else {
                tempUrls = str4;
                // A title rule is either "replace" or "final": saving one drops the other.
                if (str3.equals("replace") || str3.equals("final")) {
                    jSONObject3.remove(str3.equals("replace") ? "final" : "replace");
                }
            }
            jSONObject3.putOpt(str3, tempUrls);
            optJSONObject.putOpt(str2, jSONObject3);
            jSONObject.putOpt(str, optJSONObject);
            SharedPreferences.Editor editor = aSharedPreferences.edit();
            editor.putString("customData", jSONObject.toString());
            editor.apply();
            searchManager.reinitialize();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns detailJson into source tabs. Douban data is keyed by source name, while Sogou data is
     * read from a node chosen by category and by whether subjectId is on the "v." Sogou host.
     * JSONException on empty or unusable data reaches loadContent's handler.
     */
    public void renderEpisodes(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return;
        episodeLayout.removeAllViews();
        if (!subjectId.contains("sogou.com")) {
            // An empty object is treated as an error, so loadContent falls back to search matching
            // or the empty tip.
            if (jsonObject.length() == 0) throw new JSONException("豆瓣原始选集为空");
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray jSONArray = jsonObject.getJSONArray(key);
                loadEpisodes(key, jSONArray);
            }
        } else {
            boolean isUrlPlay = subjectId.startsWith("https://v.sogou.com");
            String nodeKey;
            String childKey;
            String listKey = "item_list";
            switch (category) {
                case "动漫":
                case "剧集":
                case "系列":
                    nodeKey = isUrlPlay ? "play" : "ipad_play";
                    childKey = "info";
                    break;
                case "电影":
                    nodeKey = "ipad_play";
                    childKey = null;
                    if (isUrlPlay) nodeKey = "play";
                    break;
                case "综艺":
                    nodeKey = "play_from_open_index";
                    if (!isUrlPlay) nodeKey = "ipad_play_from_open_index";
                    childKey = null;
                    break;
                default:
                    nodeKey = null;
                    childKey = null;
                    listKey = null;
                    break;
            }

            // For series each item carries its own "info" list. For movies and variety shows the
            // whole list is passed, and loadSiteEpisodes keeps only entries for the item's site.
            JSONArray items = jsonObject.getJSONObject(nodeKey).getJSONArray(listKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String site = item.getString("site");
                loadSiteEpisodes(site, childKey != null ? item.getJSONArray(childKey) : items);
            }
        }
    }


    /**
     * Adds a home-screen shortcut that opens AppPresentationActivity for this title.
     */
    public void createShortcut() {
        Intent shortcutIntent = new Intent(this, AppPresentationActivity.class);
        shortcutIntent.putExtra("url", subjectId);
        shortcutIntent.putExtra("title", keyword);
        shortcutIntent.putExtra("src", imageUrl);
        shortcutIntent.putExtra("year", year);

        // On API 26 and later the launcher is asked to pin a shortcut whose id is the title, if
        // pinning is supported. Older versions send the legacy install broadcast with "duplicate"
        // set to false.
        if (Build.VERSION.SDK_INT >= 26) {
            android.content.pm.ShortcutManager shortcutManager = (android.content.pm.ShortcutManager) getApplicationContext().getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager.isRequestPinShortcutSupported()) { //判断当前手机或者说启动器是否支持
                Intent shortcutInfoIntent = new Intent(getApplicationContext(), AppPresentationActivity.class);
                shortcutInfoIntent.putExtras(shortcutIntent);
                shortcutInfoIntent.setAction(Intent.ACTION_VIEW);

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(
                        getApplicationContext(), keyword)
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.logo_ekan_pro))
                        .setShortLabel(keyword)
                        .setIntent(shortcutInfoIntent)
                        .build();
                PendingIntent successCallback = PendingIntent.getBroadcast(getApplicationContext(), 0,
                        new Intent(getApplicationContext(), AppPresentationActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
            }
        } else {
            Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, keyword);
            addIntent.putExtra("duplicate", false);
            // 获取当前应用的图标
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.logo_ekan_pro);
            //按下后要进入的程序的意图（这里是本程序）
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

            // 发送广播
            sendBroadcast(addIntent);
        }
        Toast.makeText(this, "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
    }

    public final void addSource(VideoTask source) {
        boolean isCustom = source instanceof SniffRequest;
        boolean useSniffer = this.useSniffer;
        // Only sources matching the current mode are shown
        if (useSniffer && isCustom || !useSniffer && !isCustom) {
            sourceMap.put(source.getShowSourceName(), source);
            // Set only while null. Nothing in this class clears it, so a later search keeps
            // auto-selecting a tab of that name.
            if (firstSourceName == null) {
                firstSourceName = source.getShowSourceName();
            }
            addSourceTab(source.getShowSourceName(), source.getSortPriority());
        }
    }

    /**
     * Inserts a tab in priority order and may auto-select it.
     */
    public void addSourceTab(String name, int priority) {
        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout layout = episodeLayout;
        int index = 0;
        View view = layoutInflater.inflate(R.layout.item_source, layout, false);
        view.setOnLongClickListener(this);
        TextView nameText = view.findViewById(R.id.item_source_name);
        // The priority is recorded before the scan, so later inserts can compare against this tab.
        cacheMap.put(name, priority);
        // Insert before the first tab with a lower priority value, else append
        int insertAt = episodeLayout.getChildCount();
        for (int i = 0; i < episodeLayout.getChildCount(); i++) {
            TextView otherText = (TextView) episodeLayout.getChildAt(i).findViewById(R.id.item_source_name);
            if (otherText != null) {
                String otherName = otherText.getText().toString();
                Integer otherPriority = (Integer) cacheMap.get(otherName);
                if (otherPriority == null) {
                    otherPriority = Integer.MAX_VALUE;
                }
                // Strict less-than puts equal priorities after existing ones. Example: with
                // existing priorities 1, 3, 3, a new 3 goes last and a new 2 goes in at index 1.
                if (priority < otherPriority.intValue()) {
                    insertAt = i;
                    break;
                }
            }
        }
        // Auto-selection applies to the first-listed source name or to the very first tab. Every
        // existing tab is un-highlighted and the new one highlighted.
        if (name.equals(firstSourceName) && !manualSelected || episodeLayout.getChildCount() == 0) {
            for (; index < episodeLayout.getChildCount(); index++) {
                resetSourceView((TextView) episodeLayout.getChildAt(index).findViewById(R.id.item_source_name));
            }
            highlightSourceView(nameText);
            Runnable pending = this.pendingTabSelect;
            if (pending != null) {
                uiHandler.removeCallbacks(pending);
                this.pendingTabSelect = null;
            }
            // With no tabs yet, loading is delayed 500 ms through uiHandler. Any earlier pending
            // selection was cancelled above, so only the latest one runs.
            if (episodeLayout.getChildCount() == 0) {
                PresentationActivity activity = this;
                Runnable runnable = this.pendingTabSelect = () -> activity.playSourceAndClearPending(name);
                uiHandler.postDelayed(runnable, 500L);
            } else {
                startGetItem(name);
            }
        }
        nameText.setText(name);
        episodeLayout.addView(view, insertAt);
        // The scroll is posted so it runs after the new tab has been laid out.
        if (name.equals(firstSourceName) && !manualSelected) {
            HorizontalScrollView parent = (HorizontalScrollView) episodeLayout.getParent();
            parent.post(() -> scrollToChild(parent, view));
        }
    }

    /**
     * Batch path for "unknown" sources. It resolves each selected episode, queues direct links and
     * passes unresolved pages to the sniffer; refreshTaskBadge starts the download service once
     * nothing is pending.
     */
    public void startSniff() {
        if (pendingQueue == null) {
            pendingQueue = new LinkedList<>();
        }
        MatchCallback playerEventSource = this.playerEventSource;
        // The sniffer is reused while alive; a destroyed one, such as after a finished batch, is
        // replaced.
        if (playerEventSource == null || playerEventSource.isDestroyed()) {
            (this.playerEventSource = new MatchCallback(this, this,
                    new LinearLayout(this))).setSniffListener(new SnifferCallback() {
                @Override
                public void onResponse(SniffResponse item) {
                    pendingQueue.add(item);
                    PresentationActivity.this.refreshTaskBadge();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(PresentationActivity.this, message, Toast.LENGTH_SHORT).show();
                    PresentationActivity.this.refreshTaskBadge();
                }

                @Override
                public void onComplete() {}
            });
        }
        // historyList must be non-null; the download button creates it when selection starts.
        if (historyList.size() != 0) {
            for (DownloadItem task : (ArrayList<DownloadItem>) historyList) {
                searchManager.resolveMatch(currentSource, headerSource,
                        task.getUrl(), new CodeCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(PresentationActivity.this,
                                task.getEpisode() + "失败！", Toast.LENGTH_SHORT).show();
                        PresentationActivity.this.refreshTaskBadge();
                    }

                    @Override
                    public void onSuccess(String s, Object o) {
                        // A result still typed "unknown" that ThunderLinkChecker does not flag and
                        // isSupported rejects needs sniffing. Everything else is queued as a ready
                        // SniffResponse.
                        String type = PresentationActivity.this.resolveSource(s, o);
                        // Unrecognised results go through the sniffer instead of the queue
                        if (type.equals("unknown")
                                && !ThunderLinkChecker.isThunderLink(s)
                                && !SourceSupportChecker.isSupported(s)) {
                            task.setUrl(s);
                            PresentationActivity.this.playerEventSource
                                    .enqueue(task);
                        } else {
                            SniffResponse item = new SniffResponse(task.getName(),
                                    task.getSource(), task.getEpisode(), s,
                                    null, type, s, null, null);
                            pendingQueue.add(item);
                        }
                        PresentationActivity.this.refreshTaskBadge();
                    }
                });
            }
        }
    }

    /**
     * 收藏当前页面
     */
    public final void collectPage(int folderId, String folderName) {

        // Marks the title as a favourite and saves the record again; a folder id above 0 also
        // links it to that folder.
        collected = true;

        // 更新UI
        actionIcon2.setBackgroundResource(R.drawable.action_bar_enshirned);

        // 更新浏览历史
        saveRecordToPrimaryStore(null);

        // 更新指定收藏文件夹
        if (folderId > 0) {
            Integer collectionId = collectionManager.findIdByName(keyword);
            if (collectionId != null) {
                enshrineFolderDao.addIfAbsent(collectionId, folderId);
            }
        }

        Toast.makeText(this, "已收藏到「" + folderName + "」", Toast.LENGTH_SHORT).show();
    }
    /**
     * Mirrors episodeLayout as rows of three equal-weight buttons; the current source is filled
     * with the accent colour.
     */
    public final void layoutSourceItems(LinearLayout container) {
        if (container == null) return;

        container.removeAllViews();

        String currentName = null;

        if (currentSource != null) {
            currentName = currentSource.getShowSourceName();


        }

        int itemHeight = DensityUtil.dpToPx(this, 32.0F);
        int margin = DensityUtil.dpToPx(this, 8.0F);
        int paddingH = DensityUtil.dpToPx(this, 10.0F);
        int radius = DensityUtil.dpToPx(this, 16.0F);
        int themeColor = (Integer) ThemeColors.getTheme(themeIndex)[1];

        LinearLayout rowLayout = null;

        int childCount = episodeLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View v = episodeLayout.getChildAt(i);
            if (v == null) continue;

            TextView nameView = v.findViewById(R.id.item_source_name);
            if (nameView == null) continue;

            String name = nameView.getText().toString();

            // 3个一行
            if (rowLayout == null || rowLayout.getChildCount() == 3) {

                // A new row starts after every third button, so 7 sources give rows of 3, 3 and 1.
                rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams rowParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                rowParams.bottomMargin = margin;
                rowLayout.setLayoutParams(rowParams);

                container.addView(rowLayout);
            }

            // ===== 创建复刻按钮 =====
            TextView tv = new TextView(this);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            0,
                            itemHeight,
                            1
                    );

            // Only buttons after the first in a row get a left margin.
            if (rowLayout.getChildCount() > 0) {
                params.leftMargin = margin;
            }

            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(paddingH, 0, paddingH, 0);
            tv.setText(name);
            tv.setTextSize(12);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            // 背景
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(radius);

            if (name.equals(currentName)) {
                bg.setColor(themeColor);
                tv.setTextColor(Color.WHITE);
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                bg.setColor(getResources().getColor(R.color.backgroundLabelColor));
                tv.setTextColor(getResources().getColor(R.color.textDefaultColor));
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            tv.setBackground(bg);

            // 点击模拟
            tv.setOnClickListener(v1 -> dismissAndClick(v, v1));

            // A tap dismisses the sheet and clicks the original tab, so it takes the same onClick
            // path as tapping the tab itself.
            rowLayout.addView(tv);
        }

        // ===== 补齐空位（保证三列对齐）=====
        if (rowLayout != null) {
            // The last row is padded with empty views, for example one button plus two blanks, so
            // its buttons keep a third of the width each.
            while (rowLayout.getChildCount() < 3) {
                View empty = new View(this);

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                0,
                                itemHeight,
                                1
                        );
                params.leftMargin = margin;

                empty.setLayoutParams(params);
                rowLayout.addView(empty);
            }
        }
    }

    /**
     * Highlights the label whose tag equals the key and resets all others; selectedView becomes
     * that label's item view.
     */
    public void selectLabel(String chromeTitle) {
        for (int i = 0; i < episodeGrid.getChildCount(); i++) {
            View item = episodeGrid.getChildAt(i);
            if (item == null) continue;

            TextView label = item.findViewById(R.id.item_label);
            if (label == null) continue;

            // 直接判断 Tag
            Object tag = label.getTag();

            if (tag != null && tag.equals(chromeTitle)) {

                label.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                selectedView = item;
                label.setSelected(true);

            } else {

                label.setTextColor(getResources().getColor(R.color.textShallowColor));
                label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                label.setSelected(false);
            }
        }
    }

    /**
     * Returns the label to mark as the last-played episode. It compares sourceName with the label
     * key after dropping any "源…-" prefix.
     */
    public final View resolveSourceView(View view, String tileName, String value, View selected) {

        if (sourceName != null) {

            boolean hasDashCurrent = sourceName.startsWith("源")&&sourceName.contains("-");
            boolean hasDashTarget = tileName.startsWith("源")&&tileName.contains("-");

            String cur = hasDashCurrent ? sourceName.substring(sourceName.indexOf("-") + 1) : sourceName;
            String target = hasDashTarget ? tileName.substring(tileName.indexOf("-") + 1) : tileName;

            // 规范化
            String curNorm = PlayerActivity.normalizeSourceName(cur);
            // Example: with sourceName "源[A]-3" and labels "源[B]-3" then "源[A]-3", the first
            // matches after normalising and is kept. The second also matches, but it replaces the
            // first only through the exact prefixed comparison.
            String targetNorm = PlayerActivity.normalizeSourceName(target);

            // 1️⃣ 归一化后匹配
            if (TextUtils.equals(curNorm, targetNorm) && selected == null) {
                return view;
            }

            // 2️⃣ 带前缀的完整匹配
            if (hasDashCurrent && hasDashTarget && TextUtils.equals(sourceName, tileName)) {
                return view;
            }
        }

        return selected;
    }

    /**
     * Builds cast cards from the Douban credits JSON; a parse error leaves any cards already
     * added.
     */
    public void populateRoles(ResultInfo source) {

        String raw = source.getSource();

        try {
            JSONObject json = new JSONObject(raw);
            JSONArray items = json.getJSONArray("items");

            // The layout is cleared only when there are items; an empty list hides it.
            if (items.length() > 0) {
                roleLayout.setVisibility(View.VISIBLE);
                roleLayout.removeAllViews();
            } else {
                roleLayout.setVisibility(View.GONE);
            }

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                String name = item.getString("name");
                String role = item.getString("simple_character");

                JSONObject avatar = item.getJSONObject("avatar");
                String imgUrl = avatar.getString("normal");

                View v = createRoleView(imgUrl, name, role);
                roleLayout.addView(v);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void copyToClipboard(String text) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("易看Pro", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, "复制成功！", Toast.LENGTH_LONG).show();
    }

    /**
     * Marks the chosen label, links emptyView to the site page and scrolls to the selection.
     * Callers pass the label count as scrollY, so the back-to-top bar appears only for more than
     * 80 labels.
     */
    public final void selectItem(String tileName, View view, int scrollY) {

        if (view != null) {

            TextView label = view.findViewById(R.id.item_label);

            label.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
            label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            label.setSelected(true);

            selectedView = view;
        }

        VideoTask source1 = (VideoTask) sourceMap.get(tileName);

        if (source1 != null && currentSource2 != null) {
            String c = source1.getFindName();

            // The link text needs both the task and the site configuration.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("前往《" + (currentSource2.getSiteUrl() + "-" + c) + "》页面");

        }

        // 👉 控制“回到顶部”按钮显示
        if (scrollY > 80) {
            backToTopView.setVisibility(View.VISIBLE);
        } else {
            backToTopView.setVisibility(View.GONE);
        }

        // 👉 滚动到选中项
        View finalView = selectedView;
        scrollView.post(() -> scrollToView(finalView));
    }

    /**
     * Returns the part before the first "|", so "m3u8|Header=..." gives "m3u8". A leading "|"
     * keeps the whole text, and a non-String gives "".
     */
    public final String trimAfterBar(Object obj) {

        if (!(obj instanceof String)) return "";

        String s = (String) obj;

        int idx = s.indexOf("|");

        if (idx > 0) {
            return s.substring(0, idx);
        }
        return s;
    }

    /**
     * Returns the view with the larger label value. Example: "9" and "10" compare as numbers, so
     * "10" wins.
     */
    public View pickLargerLabel(View v1, View v2) {

        TextView label1 = v1.findViewById(R.id.item_label);
        TextView label2 = v2.findViewById(R.id.item_label);

        // 👉 兜底防 null
        if (label1 == null) return v2;
        if (label2 == null) return v1;

        String value1 = label1.getText().toString();
        String value2 = label2.getText().toString();

        try {
            // 👉 尝试按数字比较
            int num1 = Integer.parseInt(value1);
            int num2 = Integer.parseInt(value2);

            return num1 > num2 ? v1 : v2;

        } catch (NumberFormatException e) {
            // 👉 非数字 → 字符串比较
            if (value1.compareTo(value2) < 0) {
                // For text, v2 wins only when it sorts later and is not shorter. "A" against "B"
                // gives "B", "AB" against "B" gives "AB", and ties give v1.
                if (value2.length() >= value1.length()) {
                    return v2;
                }
                return v1;
            } else {
                return v1;
            }
        }
    }

    /**
     * Appends a fixed "&Header={...}" set of request headers. The credits check comes first
     * because credits URLs are also on the Douban domain. Those get API-style headers with the
     * subject page as referrer, other Douban pages get navigation-style headers, and other URLs
     * get none.
     */
    public final String appendRequestHeaders(String url) {
        if (url.contains("credits")) {
            url += "&Header={\"Accept\":\"*/*\",\"Accept-Encoding\":\"gzip, deflate, br, zstd\",\"Accept-Language\":\"zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6\",\"Priority\":\"u=1, i\",\"Referer\":\"https://m.douban.com/movie/subject/" + subjectId + "/\",\"Sec-Ch-Ua\":\"\\\"Not(A:Brand\\\";v=\\\"8\\\", \\\"Chromium\\\";v=\\\"144\\\", \\\"Microsoft Edge\\\";v=\\\"144\\\"\",\"Sec-Ch-Ua-Mobile\":\"?1\",\"Sec-Ch-Ua-Platform\":\"\\\"Android\\\"\",\"Sec-Fetch-Dest\":\"empty\",\"Sec-Fetch-Mode\":\"cors\",\"Sec-Fetch-Site\":\"same-origin\",\"User-Agent\":\"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Mobile Safari/537.36 Edg/144.0.0.0\"}";
        } else if (url.contains("douban.com")) {
            url += "&Header={\"Accept\":\"text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7\",\"Accept-Encoding\":\"gzip, deflate, br, zstd\",\"Accept-Language\":\"zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6\",\"Priority\":\"u=0, i\",\"Referer\":\"https://m.douban.com/tv/\",\"Sec-Ch-Ua\":\"\\\"Not(A:Brand\\\";v=\\\"8\\\", \\\"Chromium\\\";v=\\\"144\\\", \\\"Microsoft Edge\\\";v=\\\"144\\\"\",\"Sec-Ch-Ua-Mobile\":\"?1\",\"Sec-Ch-Ua-Platform\":\"\\\"Android\\\"\",\"Sec-Fetch-Dest\":\"empty\",\"Sec-Fetch-Mode\":\"navigate\",\"Sec-Fetch-Site\":\"same-origin\",\"Upgrade-Insecure-Requests\":\"1\",\"User-Agent\":\"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Mobile Safari/537.36 Edg/144.0.0.0\"}";
        }
        return url;
    }

    /**
     * Plays episode s in the given player. A downloaded local file is used first; otherwise the
     * URL is resolved and either played directly or sniffed.
     */
    public void startPlay(String s, String str, PlayerActivity player) {
        this.sourceName = s;
        String localPlayUrl = FileUtils.findLocalVideoUrl(this, this.keyword, this.sourceName2, stripSourcePrefix(s));

        if (localPlayUrl != null) {
            // The suffix from the last ".", such as ".mp4", is passed as both type arguments.
            String downloadSuffix = localPlayUrl.substring(localPlayUrl.lastIndexOf("."));
            player.loadVideo(this.sourceName, localPlayUrl, localPlayUrl, null, downloadSuffix, downloadSuffix);
            saveRecordToHistoryStore(localPlayUrl);
            if (this.collected) {
                saveRecordToPrimaryStore(localPlayUrl);
                return;
            }
            return;
        }

        // History, and the favourite when collected, is written before resolving and written again
        // with the resolved URL on success.
        saveRecordToHistoryStore(null);
        if (this.collected) {
            saveRecordToPrimaryStore(null);
        }

        this.searchManager.resolveMatch(this.currentSource, this.headerSource, str, new CodeCallback() {
            @Override
            public void onFailure(Exception exc) {
                Toast.makeText(PresentationActivity.this, "获取失败，请重试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String url, Object obj) {
                String strConvertToKey = trimAfterBar(obj);
                String toastMsg;
                // Precedence is (known tag and known rule) or ThunderLinkChecker link or
                // isSupported. Any of these plays the URL directly, with headers from the rule.
                if (!headerSource.getGroupTag().equals("unknown")
                        && !"unknown".equals(strConvertToKey)
                        || com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker.isThunderLink(url)
                        || SourceSupportChecker.isSupported(url)) {
                    Map mapInvokeParseMap = parseHeaders(obj);
                    player.loadVideo(s, str, url, mapInvokeParseMap,
                            PresentationActivity.this.resolveSource(url, obj),
                            PresentationActivity.this.resolveSource(url, obj));
                    busy = false;
                    PresentationActivity.this.saveRecordToHistoryStore(url);
                    if (collected) {
                        PresentationActivity.this.saveRecordToPrimaryStore(url);
                    }
                    toastMsg = "视频获取中！";
                } else {
                    // Otherwise a one-off sniffer loads the page. It is destroyed on the first
                    // response or error, and busy is cleared there.
                    final MatchCallback webViewLoader = new MatchCallback(PresentationActivity.this, PresentationActivity.this, new LinearLayout(PresentationActivity.this));
                    webViewLoader.setSniffListener(new SnifferCallback() {
                        @Override
                        public void onResponse(SniffResponse sniffResponse) {
                            player.loadVideo(sniffResponse.getEpisode(), sniffResponse.getPageUrl(),
                                    sniffResponse.getPlayUrl(), sniffResponse.getHeaders(),
                                    "unknown", PresentationActivity.this.resolveSource(sniffResponse.getPlayUrl(), obj));
                            webViewLoader.destroy();
                            busy = false;
                            PresentationActivity.this.saveRecordToHistoryStore(sniffResponse.getPlayUrl());
                            if (collected) {
                                PresentationActivity.this.saveRecordToPrimaryStore(sniffResponse.getPlayUrl());
                            }
                        }

                        @Override
                        public void onError(String str2) {
                            webViewLoader.destroy();
                            busy = false;
                            Toast.makeText(PresentationActivity.this, str2, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                    // In sniffer mode the five sniff settings stay null; otherwise they come from the
                    // current source's config, in the same order as selectItemForDownloadEvent.
                    if (useSniffer || currentSource2 == null) {
                        webViewLoader.enqueue(new DownloadItem(keyword, sourceName2, s, url, null, null, null, null, null, waitSecondsFor("sniffWait")));
                    } else {
                        webViewLoader.enqueue(new DownloadItem(keyword, sourceName2, s, url, currentSource2.getSummary(), currentSource2.getChapterUrl(), currentSource2.getIntro(), currentSource2.getStatus(), currentSource2.getCategory(), waitSecondsFor("sniffWait")));
                    }
                    toastMsg = "视频嗅探中！";
                }
                Toast.makeText(PresentationActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final View createCardView(String url, String title, String remoteImgLink, String episode) {
        // Width is the screen width divided by the grid's columns, for example 1080 / 3 = 360 px.
        int cardWidth = ScreenUtils.getScreenWidth(this) / this.recommendGrid.getColumnCount();
        View cardView = getLayoutInflater().inflate(R.layout.item_video_card, this.recommendGrid, false);
        cardView.setLayoutParams(new ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img = cardView.findViewById(R.id.video_card_src);
        TextView title2 = cardView.findViewById(R.id.video_card_name);
        TextView episode2 = cardView.findViewById(R.id.video_card_info);
        this.imageLoader.displayImage(remoteImgLink, img, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL, 5));
        title2.setText(title);
        episode2.setText(episode);
        final String inTitle = title;
        final String link = url;
        final String imgLink = remoteImgLink;
        // A tap opens this title's detail screen, and a long press searches for it.
        cardView.setOnClickListener(v -> {
            openPresentation(link, inTitle, imgLink, v);
        });
        cardView.setOnLongClickListener(v -> {
            return launchSearch(inTitle, v);
        });
        return cardView;
    }

    public View createRoleView(String roleImgLink, String roleName, String portray) {
        View roleView = getLayoutInflater().inflate(R.layout.item_role, this.roleLayout, false);
        ImageView roleImg = roleView.findViewById(R.id.item_role_image);
        TextView nameView = roleView.findViewById(R.id.item_role_name);
        TextView portrayView = roleView.findViewById(R.id.item_role_portray);
        this.imageLoader.displayImage(roleImgLink, roleImg, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.CIRCLE));
        nameView.setText(roleName);
        portrayView.setText(portray);
        return roleView;
    }

    /**
     * Colours the text up to and including the first "：", such as the "简介：" of an intro.
     */
    public SpannableString colorPrefix(String s) {
        int separatorIndex = s.indexOf("：") + 1;
        SpannableString span = new SpannableString(s);
        span.setSpan(new ForegroundColorSpan(((Integer) ThemeColors.getTheme(this.themeIndex)[1])), 0, separatorIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Wait seconds from the site configuration, or 0 when there is none.
     */
    public int waitSecondsFor(String waitType) {
        BookInfo bookInfo = this.currentSource2;
        if (bookInfo == null) {
            return 0;
        }
        return bookInfo.getWaitSeconds(waitType);
    }

    // Joins name, tag and year with "@"; a checked but blank part takes its default, an unchecked one becomes a space.
    public final String buildRuleText(Matcher matcher, CheckBox tagBox, CheckBox yearBox) {
        // Example: "X@ @ " with both boxes checked gives "X@" plus category plus "@" plus year;
        // with both unchecked it gives "X@ @ ".
        String name = matcher.group(1);
        String tag = matcher.group(2);
        String yearText = matcher.group(3);
        if (tagBox.isChecked()) {
            if (tag.trim().isEmpty()) {
                tag = this.category;
            }
        } else {
            tag = " ";
        }
        if (yearBox.isChecked()) {
            if (yearText.trim().isEmpty()) {
                yearText = this.year;
            }
        } else {
            yearText = " ";
        }
        return name + "@" + tag + "@" + yearText;
    }

    // Warns before opening the source page in a browser.
    public void showBrowserWarning(String url) {
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("\u5371\u9669\u8b66\u544a\uff01");
        builder.setMessage("\u6b64\u64cd\u4f5c\u5c06\u8df3\u8f6c\u5230\u6d4f\u89c8\u5668\u5e76\u6253\u5f00\u5f53\u524d\u89c6\u9891\u5bf9\u5e94\u7684\u6765\u6e90\u9875\u9762\uff0c\u9875\u9762\u4e2d\u53ef\u80fd\u5b58\u5728\u8d4c\u535a\u4e0e\u8272\u60c5\u7b49\u65b9\u9762\u7684\u5185\u5bb9\uff0c\u8df3\u8f6c\u540e\uff0c\u60a8\u53ef\u80fd\u4f1a\u9762\u4e34\u9690\u79c1\u6cc4\u9732\u548c\u7f51\u7edc\u8bc8\u9a97\u7b49\u95ee\u9898\uff0c\u60a8\u7684\u5b89\u5168\u5c06\u5f97\u4e0d\u5230\u4fdd\u969c\u3002\n\n\u6ce8\u610f\uff1a\u8df3\u8f6c\u7684\u94fe\u63a5\u672a\u8fdb\u884c\u4efb\u4f55\u6280\u672f\u5904\u7406\uff0c\u4f46\u7531\u4e8e\u6d4f\u89c8\u5668\u4e0d\u652f\u6301Post\u3001Header\u3001Body\uff0c\u56e0\u6b64\u4e0d\u4e00\u5b9a\u80fd\u6b63\u5e38\u8bbf\u95ee\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u524d\u5f80\u9996\u9875\u5e76\u4f9d\u6b21\u70b9\u51fb\uff1a\u201c\u6211\u7684\u201d\uff0c\u201c\u8ba2\u9605\u7ba1\u7406\u201d\uff0c\u8054\u7cfb\u6b64\u89c6\u9891\u6e90\u5bf9\u5e94\u7684\u7684\u8ba2\u9605\u4f5c\u8005\u3002");
        builder.setPositiveButton("\u575a\u6301\u8df3\u8f6c", (dialogInterface, which) -> openLinkFromText(url, dialogInterface, which));
        builder.setNegativeButton("\u53d6\u6d88", (dialogInterface, which) -> ignoreDialogCancel(dialogInterface, which));
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        // The buttons are looked up only after show(), as AlertDialog buttons are created then. The
        // cancel button takes theme colour 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(((Integer) ThemeColors.getTheme(this.themeIndex)[2]));
    }

    /**
     * Clears tabs, episodes and priorities, then restores the last played episode and source for
     * this title from history, so the auto-selection can find them again.
     */
    public void restoreSavedState() {
        this.episodeLayout.removeAllViews();
        this.episodeGrid.removeAllViews();
        this.cacheMap.clear();
        HistoryItem historyItem = this.historyDao.findByName(this.keyword);
        if (historyItem != null) {
            this.sourceName = historyItem.getItem();
            this.currentUrl = historyItem.getSource();
        }
    }

    // Shows the reward button's normal state again once loading is over.
    public final void finishRewardLoading() {
        View view = this.contentView;
        // With no reward button, autoPlay is left as it was.
        if (view == null) {
            return;
        }
        this.autoPlay = false;
        view.setClickable(true);
        this.contentView.findViewById(R.id.reward_loading).setVisibility(View.GONE);
        this.contentView.findViewById(R.id.reward_play).setVisibility(View.VISIBLE);
        this.contentView.findViewById(R.id.reward_btn_text).setVisibility(View.VISIBLE);
    }

    /**
     * headerView must be non-null; OnSetItemMenu posts this only after setting it.
     */
    public final void scrollToHeader(ScrollView scrollView) {
        scrollView.smoothScrollTo(0, this.headerView.getTop());
    }

    /**
     * Match failure for a tab: the tab is dropped and the first remaining one loaded. Throwables
     * inside are caught, so a callback arriving late is contained here.
     */
    @Override
    public void onError(VideoTask request, Exception e) {
        try {
            if (isFinishing() || isDestroyed()) return;
            if (request == null) return;

            String sourceName = request.getShowSourceName();
            new StringBuilder().append("onFailure: ").append(sourceName).append(", error: ").append(e != null ? e.getMessage() : "null");

            loadingView.setVisibility(View.GONE);

            removeSourceAndSwitchNext(sourceName, "获取选集失败");

        } catch (Throwable t) {
            new StringBuilder().append("onFailure crashed: ").append(t.getMessage());
        }
    }


    /**
     * Runs the delayed first-tab selection. The field is cleared first, so flushPendingTab has
     * nothing to cancel afterwards.
     */
    public final void playSourceAndClearPending(String s) {
        pendingTabSelect = null;
        startGetItem(s);
    }

    /**
     * Sheet button handler: it closes the sheet, then clicks the original tab.
     */
    public final void dismissAndClick(View clickTarget, View dismissView) {
        AppCompatDialog dialog = bottomSheet;
        if (dialog != null) dialog.dismiss();
        clickTarget.performClick();
    }

    public final void scrollToView(View target) {
        if (target != null) scrollView.smoothScrollTo(0, target.getTop());
    }

    /**
     * Starts a detail screen for a recommendation; chapterName carries the poster URL into "src".
     */
    public final void openPresentation(String url, String title, String chapterName, View unused) {
        Intent intent = new Intent(this, AppPresentationActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("src", chapterName);
        startActivity(intent);
    }

    /**
     * Like onError, for a match that found no episodes.
     */
    @Override
    public void onEmpty(VideoTask request) {
        try {
            if (isFinishing() || isDestroyed()) return;
            if (request == null) return;
            String sourceName = request.getShowSourceName();
            new StringBuilder().append("onEmpty: ").append(sourceName);
            loadingView.setVisibility(View.GONE);
            removeSourceAndSwitchNext(sourceName, "此资源无选集");
        } catch (Throwable t) {
            new StringBuilder().append("onEmpty crashed: ").append(t.getMessage());
        }
    }

    /**
     * Match success. A group for another source, or one arriving when the grid already has labels,
     * is ignored; otherwise it is rendered through loadSource.
     */
    @Override
    public void onParsed(FilterGroup parsed) {
        if (!isFinishing() && !isDestroyed()) {
            loadingView.setVisibility(View.GONE);
            if (currentSource == null) return;
            if (!currentSource.getShowSourceName().equals(parsed.getGroupValue())) {
                new StringBuilder().append("onSuccess ignored: source mismatch ")
                        .append(currentSource.getShowSourceName()).append(" vs ").append(parsed.getGroupValue());
                return;
            }
            if (episodeGrid.getChildCount() != 0) {
                new StringBuilder().append("onSuccess ignored: grid already has ")
                        .append(episodeGrid.getChildCount()).append(" items");
                return;
            }
            new StringBuilder().append("onSuccess: ").append(parsed.getGroupValue()).append(", episodes=")
                    .append(parsed.getOptions() != null ? parsed.getOptions().size() : 0);
            loadSource(currentSource.getShowSourceName(), parsed);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;

            // Episode label: in selection mode it toggles a download pick, otherwise it plays the
            // episode.
            case R.id.item_label: {
                if (needEpisodeSelect) {
                    selectItemForDownloadEvent(v);
                } else {
                    onSourceTagClick((TextView) v);
                }
                break;
            }

            // Label in the player's episode menu, which OnSetItemMenu wires to this listener. It
            // plays in that player and marks the same key here; detailInfo is set whenever that
            // menu exists.
            case R.id.item_menu_label: {
                if (headerSource == null || headerSource.getOptions() == null) {
                    Toast.makeText(this, "选集数据异常", Toast.LENGTH_SHORT).show();
                    break;
                }
                String tag = (String) v.getTag();
                String episodeUrl = (String) headerSource.getOptions().get(tag);
                PlayerActivity chapterName = detailInfo.getActivity();

                startPlay(tag, episodeUrl, chapterName);
                selectLabel(tag);

                break;
            }

            // Cast card: searches for the person's name.
            case R.id.item_role_view: {
                final String roleName = ((TextView) v.findViewById(R.id.item_role_name)).getText().toString();
                Intent intent = new Intent(this, AppSearchActivity.class);
                intent.putExtra("searchName", roleName);
                startActivity(intent);
                break;
            }

            // Tapping a tab leaves batch selection first and discards the picks.
            case R.id.item_source_linearlayout: {
                final TextView sourceTag = v.findViewById(R.id.item_source_name);

                if (needEpisodeSelect) {
                    needEpisodeSelect = false;
                    findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_off);
                    historyList.clear();
                    for (int i = 0; i < episodeGrid.getChildCount(); i++) {
                        View child = episodeGrid.getChildAt(i);
                        if (child != null) {
                            View selectMark = child.findViewById(R.id.item_label_select);
                            if (selectMark != null) selectMark.setVisibility(View.GONE);
                        }
                    }
                    titleView.setVisibility(View.GONE);
                    Toast.makeText(this, "已退出批量下载模式", Toast.LENGTH_SHORT).show();
                }

                if (currentSource == null
                        || !sourceTag.getText().toString().equals(currentSource.getShowSourceName())) {
                    // Another source tapped → switch to it.
                    for (int i = 0; i < episodeLayout.getChildCount(); i++) {
                        TextView tv = episodeLayout.getChildAt(i).findViewById(R.id.item_source_name);
                        resetSourceView(tv);
                    }

                    highlightSourceView(sourceTag);

                    startGetItem(sourceTag.getText().toString());
                } else {
                    // Current source re-tapped: reverse the episode order if its episodes are loaded.
                    if (headerSource == null
                            || !headerSource.getGroupValue().equals(currentSource.getShowSourceName())) {
                        // Loaded episodes belong to another source → load this one.
                        for (int i = 0; i < episodeLayout.getChildCount(); i++) {
                            TextView tv = episodeLayout.getChildAt(i).findViewById(R.id.item_source_name);
                            resetSourceView(tv);
                        }
                        highlightSourceView(sourceTag);
                        startGetItem(sourceTag.getText().toString());
                    } else {
                        // Same source re-tap → reverse episode order.
                        LinkedHashMap<String, String> options = headerSource.getOptions();
                        LinkedHashMap<String, String> reversedOptions = new LinkedHashMap<>();

                        ListIterator<Map.Entry<String, String>> iter =
                                new ArrayList<>(options.entrySet()).listIterator(options.size());
                        while (iter.hasPrevious()) {
                            Map.Entry<String, String> entry = iter.previous();
                            reversedOptions.put(entry.getKey(), entry.getValue());
                        }

                        // The map is reversed in place, so headerSource keeps the new order, while
                        // sSourceMap is a separate copy and keeps the old one. Example: 1, 2, 3
                        // becomes 3, 2, 1.
                        options.clear();
                        options.putAll(reversedOptions);

                        // The grid is emptied first because onParsed ignores a group when labels
                        // are already shown.
                        episodeGrid.removeAllViews();
                        onParsed(headerSource);
                    }
                }
                break;
            }

            // Intro toggle: collapsed shows the short intro and the first comment, expanded shows
            // everything.
            case R.id.presentation_intro_more: {
                if (isChecked) {
                    ((TextView) v).setText("\ufe40");
                    titleText.setMaxLines(subjectId.contains("sogou.com") ? 3 : 1);
                    refreshCommentView();
                    isChecked = false;
                } else {
                    ((TextView) v).setText("︿");
                    titleText.setMaxHeight(Integer.MAX_VALUE);
                    refreshCommentViews();
                    isChecked = true;
                }
                break;
            }

            // Scrolls back to the selected episode.
            case R.id.presentation_jump_last_time: {
                if (selectedView == null) break;
                final PresentationActivity act = this;
                scrollView.post(() -> act.scrollToTop());
                break;
            }

            case R.id.presentation_jump_top:
                scrollView.fullScroll(View.FOCUS_UP);
                break;

            case R.id.presentation_jump_bottom:
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;

            case R.id.presentation_source_switch:
                showSourceSelectDialog();
                break;

            // Download button: the first tap enters selection mode, and the second tap leaves it
            // and starts the batch if anything was picked.
            case R.id.presentation_download_layout: {
                if (needEpisodeSelect) {
                    needEpisodeSelect = false;
                    v.findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_off);
                    if (historyList.size() != 0) onPlayRequested();
                } else {
                    // Episodes of the current source are not loaded yet.
                    if (headerSource == null || headerSource.getOptions() == null || headerSource.getOptions().size() == 0) {
                        Toast.makeText(this, "请等待当前源加载完成！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (canGoBack) {
                        Toast.makeText(this, "批量添加完成后重试！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A fresh list for each selection round.
                    historyList = new ArrayList<>();
                    needEpisodeSelect = true;
                    v.findViewById(R.id.presentation_download).setBackgroundResource(R.drawable.action_bar_download_on);
                    titleView.setVisibility(View.GONE);
                    Toast.makeText(this, "请选择需要下载的视频！", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // Reward card: taps are ignored while an ad is loading, and the button returns to
            // normal when the ad closes.
            case R.id.presentation_reward_card: {
                if (autoPlay) break;
                showRewardLoading();
                AdManager.showRewardAd(
                        this, contentView, new AdManager.AdCallback() {
                            @Override
                            public void onAdClosed() {
                                finishRewardLoading();
                            }

                            @Override
                            public void onAdRewarded() {
                            }
                        });
                break;
            }

            // Opens the title's page, either the Sogou URL or the Douban subject page, after the
            // warning.
            case R.id.presentation_org_link: {
                showBrowserWarning(subjectId.contains("sogou.com") ? subjectId : "https://movie.douban.com/subject/" + subjectId + "/");
                break;
            }

            case R.id.presentation_shortcut_layout:
                createShortcut();
                break;

            // Toggles the favourite. Removing it deletes the record; adding it asks for a folder
            // first and saves in collectPage.
            case R.id.presentation_enshirne_layout: {
                if (collected) {
                    collected = false;
                    actionIcon2.setBackgroundResource(R.drawable.action_bar_enshirne);
                    Integer collectionId = collectionManager.findIdByName(keyword);
                    // Its folder links go too, or the next favourite given the same id would be in them.
                    if (collectionId != null) enshrineFolderDao.deleteByEnshrine(collectionId);
                    collectionManager.deleteByName(keyword);
                } else {
                    FolderDialog dialog =
                            new FolderDialog(this, folderDao, enshrineFolderDao);
                    dialog.setListener(new FolderDialog.FolderSelectListener() {
                        @Override
                        public void onFolderSelected(int folderId, String folderName) {
                            collectPage(folderId, folderName);
                        }

                        @Override
                        public void onFolderCreated(int folderId, String folderName) {
                            collectPage(folderId, folderName);
                        }
                    });
                    dialog.showSelectFolderDialog();
                }
                break;
            }

            // Passes the current group's name as the address to open after the warning; it needs a
            // selected episode.
            case R.id.video_search_info: {
                if (selectedView == null) break;
                showBrowserWarning(headerSource.getGroupName());
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate runs the SDK setup before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);
        init();
    }

    /**
     * Stops every pending main-thread task (tab selection, batch rendering, blur deliveries)
     * before the search, EventBus and the sniffer are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingTabSelect != null) {
            uiHandler.removeCallbacks(pendingTabSelect);
            pendingTabSelect = null;
        }
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        for (Handler h : encodedUrls) {
            h.removeCallbacksAndMessages(null);
        }
        encodedUrls.clear();
        // Each cleanup step is isolated; a failure in release, including a null searchManager, does
        // not stop unregistering or stopping the loader.
        try {
            searchManager.destroy();
        } catch (Throwable ignored) {
        }
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable ignored) {
        }
        if (playerEventSource != null && !playerEventSource.isDestroyed()) {
            playerEventSource.destroy();
        }
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("MissingPermission")
    public void onExitPIPModel(PlayerActivity.ExitPipEvent event) {
        // Only the screen whose requestStamp launched the player reacts. The flag 2 is
        // ActivityManager.MOVE_TASK_NO_USER_ACTION.
        if (!TextUtils.equals(event.mode, requestStamp)) return;
        // Bring this screen's task back to the front
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), 2);
    }

    /**
     * Tells the player through the shared playbackState event that this screen resumed, and may
     * hide the menu selection view.
     */
    @Override
    public void onResume() {
        super.onResume();
        PlayerActivity.playbackState.mode = "resume";
        EventBus.getDefault().post(PlayerActivity.playbackState);
        if (headerView != null && APPApplication.hideOnResume)
            headerView.setVisibility(View.GONE);
    }

    /**
     * Page fetch failed. Without a network a retry hint shows; with a network and no year, the
     * search screen opens to look for sources.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo error) {
        if (error.getTag() != this) return;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "请检查网络后重试！", Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isEmpty(year)) {
                Toast.makeText(this, "获取失败，为您开启搜来源功能！", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, AppSearchActivity.class);
                intent.putExtra("searchName", keyword);
                intent.putExtra("firstSearchSource", true);
                startActivity(intent);
            } else Toast.makeText(this, "获取失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo result) {
        if (result.getTag() != this) return;
        // Codes match the request ids: 0 for the detail page from loadSourceUrl, 1 for the
        // real-link fetch from a long press, 2 for the credits from handleWebCodeSuccess.
        switch (result.getCode()) {
            case 0 -> handleWebCodeSuccess(result);
            case 1 -> {
                String html = result.getSource();
                String url;
                // A script redirect page: follow its target instead
                if (html.contains("window.location.replace('")) {
                    // 25 is the length of "window.location.replace('", so start is the first
                    // character of the target. Without a closing quote the requested URL is used.
                    int start = html.indexOf("window.location.replace('") + 25;
                    int end = html.indexOf("'", start);
                    url = end < 0 ? result.getMessage() : html.substring(start, end);
                } else url = result.getMessage();
                openUrl(url);
            }
            case 2 -> populateRoles(result);
        }
    }

    @Override
    public void onFinish() {
        // Runs when the source search ends with nothing listed. If sniff mode is already on (the
        // preference, or the one round started below), only the empty tip is shown.
        if (episodeLayout.getChildCount() == 0) {
            if (useSniffer || prefs2.getBoolean("useSniffer", false)) {
                showEmptyTip();
                return;
            }
            // Sniff mode is always entered here; the toast appears only when the analysis API is
            // loaded or preview mode is off.
            if (analysisApiLoaded || !previewMode)
                Toast.makeText(this, "切换为解析嗅探模式", Toast.LENGTH_SHORT).show();
            loadContent();
        }
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the inner panel only when a sniffer exists, is not destroyed and canGoBack is set.
        // Otherwise normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && playerEventSource != null
                && !playerEventSource.isDestroyed() && canGoBack) {
            closeInnerPanel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Long press on a tab offers either a minus rule for this source or a hide rule for its site
     * URL.
     */
    public void onSourceLongClickEvent(View view) {
        TextView textView = view.findViewById(R.id.item_source_name);
        String key = textView.getText().toString();
        BookInfo site = searchManager != null ? searchManager.findSite(key)
                : null; // 根据关键字到搜素结果中匹配链接
        String url;
        // Without a known site, the tab name itself is used as the URL.
        if (site == null) {
            url = key;
        } else {
            url = site.getSiteUrl();
        }

        VideoTask item = (VideoTask) sourceMap.get(key);
        // When the task is missing, a fixed text is shown as its name.
        String name = (item != null ? item.getFindName() : "\u93c8\ue046\u7161");

        String[] items = new String[]{"“" + key + "” 的 《" + name + "》 匹配错了", "此视频不使用 “" + url + "”"};
        var builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("调整匹配来源：");
        String finalUrl = url;
        builder.setItems(items, (dia, i) -> handleSourceChoice(key, view, finalUrl, dia, i));
        builder.create().show();
    }

    /**
     * Every case returns true, consuming the long press.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.item_source_linearlayout:
                // Match rules only apply to searched sources, so sniff mode ignores long presses
                // on tabs.
                if (!useSniffer) onSourceLongClickEvent(view);
                break;
            case R.id.item_label:
                String key = (String) view.getTag();
                FilterGroup providerClass = headerSource;
                if (providerClass == null || providerClass.getOptions() == null || currentSource == null) {
                    Toast.makeText(this, "数据加载中，请稍候", Toast.LENGTH_SHORT).show();
                } else {
                    // Resolves the episode and opens the jump-link dialog for results that need
                    // sniffing.
                    String url = (String) headerSource.getOptions().get(key);
                    selectLabel(key);
                    searchManager.resolveMatch(currentSource, headerSource, url, new CodeCallback() {
                        @Override
                        public void onSuccess(String url, Object rule) {
                            // Sogou query links are fetched as request 1 first;
                            // onGetWebCodeSuccess then opens the dialog with the real address.
                            if (url.contains("query=") && url.contains("sogou.com")) {
                                webCodeGetter.getWebCodeWithData(1, url, key);
                                Toast.makeText(PresentationActivity.this, "获取真实连接！", Toast.LENGTH_LONG).show();
                                return;
                            }
                            String ruleKey = trimAfterBar(rule);
                            // Same direct-play test as startPlay; links that pass it get the
                            // refusal toast here.
                            if ((!headerSource.getGroupTag().equals("unknown")
                                    && !"unknown".equals(ruleKey))
                                    || ThunderLinkChecker.isThunderLink(url) || SourceSupportChecker.isSupported(url))
                                Toast.makeText(PresentationActivity.this, "非嗅探类型无法设置跳转！", Toast.LENGTH_LONG).show();
                            else
                                PresentationActivity.this.openUrl(url);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(PresentationActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case R.id.presentation_actionbar_title:
            case R.id.presentation_actionbar_name:
                loadSearchRule();
                break;
            case R.id.presentation_picture:
                try {
                    if (ActivityChecker.isAlive(this)) {
                        // Keeps the text from the last "http" onward, URL-decoded, so an image
                        // address wrapped inside another keeps only the inner one.
                        String enUrl = imageUrl.substring(imageUrl.lastIndexOf("http"));
                        String deUrl = URLDecoder.decode(enUrl, "utf-8");
                        copyToClipboard(deUrl);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
        return true;
    }

    public final void handleSourceChoice(String key, View view, String finalUrl, DialogInterface dia, int i) {
        switch (i) {
            case 0: // 减除规则
                // Rules are keyed by keyword@category@year. "minus" drops this source, and
                // its row is removed before the list is refetched.
                saveCustomData("searchManager", keyword + "@" + category + "@" + year, "minus", key, false);
                episodeLayout.removeView(view);
                CheckToReGetItem(view);
                fallbackToMatchSearch();
                break;
            case 1:
                // "hide" keeps the match but stops this video from using the URL, the source name
                // that the dialog shows and the search compares.
                saveCustomData("searchManager", keyword + "@" + category + "@" + year, "hide", finalUrl, false);
                saveSourceChoice(finalUrl, null);
        }
    }

    /**
     * Saves the edited keyword@category@year rule. The name box chooses "replace" or "final", and
     * the other two boxes decide whether a blank category or year takes the current value.
     */
    public final void saveSearchRule(EditText editText, CheckBox checkboxOneKeyword, CheckBox checkboxTwo1, String key, CheckBox checkboxTwo2, boolean reset, DialogInterface dialogInterface, int i) {
        String selectKeyword = editText.getText().toString();
        Matcher matcher = Pattern.compile("(.+)@(.+)@(.+)").matcher(selectKeyword);
        if (matcher.find()) {
            selectKeyword = buildRuleText(matcher, checkboxOneKeyword, checkboxTwo1);
            // Nothing is saved when the rule text and the replace box both match what the dialog
            // opened with.
            if (selectKeyword.equals(key) && checkboxTwo2.isChecked() == reset) {
                Toast.makeText(getApplication(), "未修改！", Toast.LENGTH_SHORT).show();
            } else {
                // Overwrite mode, so saving "replace" drops any "final" rule and the other way
                // round; the search then restarts.
                saveCustomData("searchManager", keyword + "@" + category + "@" + year,
                        checkboxTwo2.isChecked() ? "replace" : "final", selectKeyword, true);
                fallbackToMatchSearch();
            }
        } else {
            Toast.makeText(getApplication(), "格式不正确！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Strips request decorations before opening the address in an external app: a "POST:" prefix,
     * "Header={" with the one character before it, and "Body={" with the five characters before
     * it. Failures, such as having no app to open it, are ignored.
     */
    public final void openLinkFromText(String text, DialogInterface dialogInterface, int i) {
        try {
            text = text.startsWith("POST:") ? text.substring(5) : text;
            text = text.contains("Header={") ? text.substring(0, text.indexOf("Header={") - 1) : text;
            text = text.contains("Body={") ? text.substring(0, text.indexOf("Body={") - 5) : text;

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(text));
            startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Despite the name, this scrolls to the selected episode; the caller checks selectedView
     * first.
     */
    public final void scrollToTop() {
        scrollView.smoothScrollTo(0, selectedView.getTop());
    }

    /**
     * Dialog action: stops the batch sniffer, then closes the screen.
     */
    public final void releaseAndFinish(DialogInterface dialogInterface, int i) {
        playerEventSource.destroy();
        finish();
    }

    // Fades the action bar in and recolors its icons as the page scrolls
    public final void applyHeaderAlpha(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Alpha follows the scroll position, clamped to 0..255, so 300 px gives 255 and a negative
        // overscroll gives 0. The title fades in as the large name fades out.
        int alpha = scrollY > 255 ? 255 : Math.max(scrollY, 0);
        actionBarContainer.getBackground().setAlpha(alpha);
        nameView.setAlpha(alpha / 255f);
        contentView2.setAlpha(alpha / 255f);
        actionBarName.setAlpha((255 - alpha) / 255f);

        actionBarContainer.getBackground().setAlpha(alpha);
        nameView.setAlpha(alpha / 255f);
        contentView2.setAlpha(alpha / 255f);
        actionBarName.setAlpha((255 - alpha) / 255f);
        if (!nightMode) {
            // Past 70 px the status bar turns dark and the name shows. This is skipped in night
            // mode.
            if (scrollY < 70) {
                StatusBarHelper.setLightStatusBar(this);
                nameHidden = true;
                nameView.setVisibility(View.INVISIBLE);
            } else {
                StatusBarHelper.setDarkStatusBar(this);
                nameHidden = false;
                nameView.setVisibility(View.VISIBLE);
            }
            // The icon grey runs opposite to the bar alpha. At alpha 0, "ff" becomes "ffffff"
            // (white). At alpha 100, 155 is "9b", giving "9b9b9b". At alpha 255, "00" becomes
            // "000000" (black).
            String light = String.format("%02x", 255 - alpha);
            String dark = light + light + light;
            if (dark.length() == 3) dark += dark;
            ColorStateList stateList = ColorStateList.valueOf(Color.parseColor("#" + dark));
            actionIcon1.setBackgroundTintList(stateList);
            actionIcon2.setBackgroundTintList(stateList);
            actionIcon4.setBackgroundTintList(stateList);
            actionIcon3.setBackgroundTintList(stateList);
            nameView.setTextColor(Color.parseColor("#" + dark));
        }
    }

    /**
     * Lets showSourceSelectDialog build a new sheet next time.
     */
    public final void onBottomSheetDismiss(DialogInterface dialogInterface)
    {
        bottomSheet=null;
    }

    // Headers are appended to the url as "|Header={json}"
    public final Map parseHeaders(Object source)
    {
        if(!(source instanceof String))return null;

        String str=(String)source;
        String mark = "|Header=";

        // Example: "u|Header={"A":"b"}" gives {A=b}. The marker must not be at index 0, and a
        // parse error returns null.
        int index = str.indexOf(mark);
        if (index > 0)
        {
            try
            {
                JSONObject json=new JSONObject(str.substring(index + mark.length()));

                Map<String, String> map=new HashMap<>();

                Iterator<String> keys = json.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();

                    String value = json.getString(key);

                    map.put(key, value);
                }

                return map;

            }catch(Exception e){

                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Plays a tapped episode on the player screen. It marks the label, resolves the URL and calls
     * startPlayActivity unless the screen is finishing.
     */
    public void onSourceTagClick(TextView tv)
    {
        if(tv==null || tv.getTag()==null) return;

        selectLabel((String)tv.getTag());

        final String key = (String) tv.getTag();

        final FilterGroup filter = this.headerSource;

        if(filter!=null && filter.getOptions()!=null)
        {
            if(currentSource==null)
            {
                showToast("来源数据异常，请刷新重试");
                return;
            }

            final String source = (String) headerSource.getOptions().get(key);

            if (source == null)
            {
                showToast("选集数据异常");

                return;
            }

            searchManager.resolveMatch(currentSource, headerSource, source, new CodeCallback()
            {
                @Override
                public void onFailure(Exception e)
                {
                    showToast("获取失败，请换源重试！");
                }

                @Override
                public void onSuccess(String code, Object data)
                {
                    if (!isFinishing()) startPlayActivity(key, code, source, data);
                }
            });

            try
            {
                // selectedView becomes the label's grandparent, the item row, for later scrolling.
                selectedView = (ViewGroup) tv.getParent().getParent();
            }
            catch (Exception ignored)
            {
            }

        }else showToast("选集数据加载中，请稍候");
    }

    public String resolveSource(String url, Object data)
    {
        // Checked first, so offline mode never touches headerSource. Otherwise headerSource
        // and its group tag must be non-null.
        if(useSniffer)return "unknown";

        String format=headerSource.getGroupTag();

        // An "undetermined" tag is replaced by the format detected from the URL when there is one.
        if (format.equals("undetermined"))
        {
            String detected = VideoTypeDetector.getVideoFormat(url);

            if (detected != null) return detected;
        }

        if (data instanceof String)
        {
            String subFormat = trimAfterBar(data);

            if (subFormat.equals("unknown")) return "unknown";

            // Example: data "hls|Header=..." trims to "hls" and maps to "m3u8". Other values fall
            // back to the group tag.
            return (subFormat.equals("m3u8") || subFormat.equals("hls")) ? "m3u8" : subFormat.equals("mp4") ? "mp4" : subFormat.equals("flv") ? "flv" : format;
        }

        return format;
    }

    /**
     * Stops refreshing and explains the empty result according to which configs are missing.
     */
    public void showEmptyTip()
    {
        refreshLayout.setRefreshing(false);

        loading=false;

        loadingView.setVisibility(View.GONE);

        emptyView.setVisibility(View.GONE);

        // Message order: with neither config, the "custom or subscription" hint wins. Otherwise
        // sniff mode reports a missing analysis API or no result, and search mode a missing search
        // config or no match.
        String tip = useSniffer ? (!analysisApiLoaded ? "请添加 解析接口 或 订阅！" : "无结果！") : (!hasSearchConfig ? "请添加 搜索配置 或 订阅！" : "未匹配到资源！");

        Toast.makeText(this,
                (!hasSearchConfig && !analysisApiLoaded ? "请添加 自定义 或 订阅！" : tip), Toast.LENGTH_SHORT).show();
    }

    /**
     * Validates the jump URL: it must be non-empty, must not start with whitespace and must start
     * with "http". Text starting with a space fails the second check, and "ftp" text fails the
     * third. A valid value overwrites "skipUrl" under the original address.
     */
    public final void onUrlInputConfirm(EditText et, String mark, DialogInterface dialogInterface, int which)
    {
        String msg = null, text = et.getText().toString();

        if (text.equals("")) msg = "数据不能为空！";

        else if (text.matches("\\s+.*")) msg = "不能以空字符开头！";

        else if (!text.startsWith("http")) msg = "请输入链接！";

        if (msg != null) Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();

        else saveCustomData("videoManager", mark, "skipUrl", text, true);
    }

    /**
     * An empty value becomes "未知" and each ";" becomes a space, so "A;B" gives "A B".
     */
    public String cleanField(String key)
    {
        if(key.equals("")) return "未知";

        return key.replaceAll(";", " ");
    }

    /**
     * Parses a fetched detail page. Douban pages give meta labels, year and category guesses, the
     * intro, recommendations, comments and per-source episode arrays, and Sogou pages give the
     * same from their embedded state JSON. In both cases detailJson is stored for loadContent.
     */
    public void handleWebCodeSuccess(ResultInfo info)
    {
        String html = info.getSource();

        forceNetwork = info.isSuccess();

        // The requested URL picks the parser: a Douban address uses HTML patterns, and anything
        // else uses the Sogou state JSON.
        if (info.getMessage().contains("douban.com"))
        {
            try
            {
                labelLayout.removeAllViews();

                Pattern pat = Pattern.compile("<div class=\"sub-meta\">([\\w\\W]*?)</div>");

                Matcher mat = pat.matcher(html);

                if (mat.find())
                {
                    String doubanMeta = PlayerActivity.stripHtmlTags(mat.group());
                    
                    // The sub-meta text is split on "/" and each part becomes a label. The first
                    // four-digit run in a premiere or release part fills an empty year.
                    String[] metaParts = AppBootstrap.splitIfContains(doubanMeta, "/");

                    boolean flag = false;

                    for (String meta : metaParts)
                    {
                        addLabelView(meta.trim());

                        if (TextUtils.isEmpty(year))
                        {
                            if (meta.contains("首播") || meta.contains("上映"))
                            {
                                Pattern pat2 = Pattern.compile("\\d{4}");

                                Matcher mat2 = pat2.matcher(meta);

                                if (mat2.find())
                                {
                                    year = mat2.group();
                                    flag = true;
                                }
                            }
                        }

                        // Only an empty category is guessed here: animation gives 动漫, reality and
                        // talk shows give 综艺. The title meta check below sets 电影 even when a
                        // category was given, and anything still empty becomes 剧集.
                        if (TextUtils.isEmpty(category))
                        {
                            if (meta.contains("动画")) category = "动漫";

                            if (meta.contains("真人秀") || meta.contains("脱口秀")) category = "综艺";
                        }
                    }

                    Pattern pat2 = Pattern.compile("<meta itemprop=\"name\" content=\".*?-(.*?)\">");

                    Matcher mat3 = pat2.matcher(html);
                        
                    if(mat3.find())
                    {
                        String matStr = mat3.group(1);
                            
                        if((matStr != null) && matStr.contains("电影")) category = "电影";
                    }

                    Pattern reviewPat = Pattern.compile("<meta itemprop=\"reviewCount\" content=\"(.*?)\">");

                    Matcher reviewMat = reviewPat.matcher(html);
                        
                    if (reviewMat.find()) addLabelView("豆瓣" + reviewMat.group(1) + "看过");
                        
                    Pattern scorePat = Pattern.compile("<meta itemprop=\"ratingValue\" content=\"(.*?)\">");
                        
                    Matcher scoreMat = scorePat.matcher(html);
                        
                    if (scoreMat.find()) addLabelView("豆瓣" + scoreMat.group(1) + "分");
                        
                    if (TextUtils.isEmpty(category)) category = "剧集";

                    // A year found only now changes the search keyword and, outside sniff mode,
                    // restarts search matching.
                    if (flag)
                    {
                        searchManager.setWebCodeKeyword(year);
                        
                        if (!useSniffer) fallbackToMatchSearch();
                    }
                }

                // The credits endpoint uses "movie" or "tv" according to the category reached
                // above.
                String creditsUrl = "https://m.douban.com/rexxar/api/v2/" + (Objects.equals(category, "电影") ? "movie" : "tv") + "/" + subjectId + "/credits";

                // The cache policy for credits follows info.isSuccess(): true prefers the local
                // copy, false the network.
                webCodeGetter.getWebCodeWithPolicy(2, appendRequestHeaders(creditsUrl), info.isSuccess() ? WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst : WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn);


                Pattern descPat = Pattern.compile("简介</h2>([\\w\\W]*?)</p>");
                    
                Matcher descMat = descPat.matcher(html);
                
                if (descMat.find())
                {
                    titleText.setText(colorPrefix("简介：" + PlayerActivity.stripHtmlTags(descMat.group(1)).replaceAll("\\s", "").
                            replaceAll("\\n", "")));

                    bracketView.setVisibility(View.VISIBLE);
                }

                // Recommendations are the list between this heading and the next, split into items
                // at "</li>".
                Pattern recPattern = Pattern.compile("<h2>喜欢这部电影的人也喜欢</h2>([\\w\\W]*?)</h2>");

                Matcher recMatcher = recPattern.matcher(html);

                if (recMatcher.find()) showRecommendations(recMatcher.group(1).split("</li>"));

                String absRegex = "<p class=\"abstract abs-clamp clamp-\\d*\">(.*?)</p>";

                Pattern absPattern = Pattern.compile(absRegex);

                Matcher absMatcher = absPattern.matcher(html);

                while (absMatcher.find())
                {
                    String str=absMatcher.group(1);

                    if(str==null)continue;

                    addCommentLabel(str);
                }

                // When the intro is already expanded, the new comments are shown in full.
                if(isChecked) refreshCommentViews();

                // source id -> source display name
                Map<String, String> sourceMap = new HashMap<>();

                // data-source ids map to display names, so the episode arrays below can be keyed
                // by name.
                String pattern3Str = "data-cn=\"(.*?)\" data-source=\"(\\d*?)\"";
                    
                Pattern infoPattern1 = Pattern.compile(pattern3Str);
                    
                Matcher infoMatcher1 = infoPattern1.matcher(html);

                while (infoMatcher1.find()) sourceMap.put(infoMatcher1.group(2), infoMatcher1.group(1));

                JSONObject json = new JSONObject();

                // the page script assigns each source's episode list as a JS array literal
                String infoRegex = "var sources = \\{\\};([\\w\\W]*\\]);\\n\\s*\\$\\(";

                Pattern infoPattern2 = Pattern.compile(infoRegex);

                Matcher infoMatcher2 = infoPattern2.matcher(html);

                if (infoMatcher2.find())
                {
                    json = new JSONObject();

                    String s1 = infoMatcher2.group(1);

                    // Each piece is read as a key between its first brackets and a value after its
                    // first "=". The bare play_link and ep keys are quoted so the value parses as
                    // a JSON array. Pieces that fail are skipped.
                    for (String sub : AppBootstrap.splitIfContains(s1, ";\\n\\s*source"))
                    {
                        try
                        {
                            String key = sub.substring(sub.indexOf("[") + 1, sub.indexOf("]"));

                            String value = sub.substring(sub.indexOf("=") + 1);

                            value = value.replaceAll("play_link:", "\"play_link\":").
                                    replaceAll("ep:", "\"ep\":");

                            JSONArray sourceJson = new JSONArray(value);

                            json.put(sourceMap.get(key), sourceJson);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Stored even when empty; renderEpisodes then throws and loadContent takes its
                // fallback.
                detailJson = json;

                // In sniff mode, a loadContent that was waiting for this data runs now.
                if (useSniffer) reloadIfPending();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Pattern pattern = Pattern.compile("window\\.__INITIAL_STATE__=(.*?\\});\\(function");

            Matcher matcher = pattern.matcher(html);

            if (!matcher.find()) return;

            try
            {
                // The itemData object supplies the meta labels and, as detailJson, the episode
                // nodes for renderEpisodes.
                JSONObject json = new JSONObject(matcher.group(1)).
                        getJSONObject("detail").getJSONObject("itemData");

                if (json.has("dockey")) apiKey = json.getString("dockey");

                if (json.has("introduction"))
                {
                    titleText.setText(colorPrefix("简介：" + json.getString("introduction")));

                    bracketView.setVisibility(View.VISIBLE);

                    isChecked=false;
                }

                labelLayout.removeAllViews();

                if (TextUtils.isEmpty(year) && json.has("year"))
                {
                    // Runs only when itemData has a year; otherwise year stays empty.
                    year = json.getString("year");

                    // Same keyword update and search restart as for a year found on a Douban page.
                    searchManager.setWebCodeKeyword(year);
                    
                    if (!useSniffer) fallbackToMatchSearch();
                }

                // Each field that is present becomes a labelled line, with cleanField turning an
                // empty value into 未知.
                if (json.has("score")) addLabelView("评分：" + cleanField(json.getString("score")));

                if (json.has("year")) addLabelView("年份：" + cleanField(json.getString("year")));

                if (json.has("zone")) addLabelView("标签：" + cleanField(json.getString("zone")));

                if (json.has("style")) addLabelView("类型：" + cleanField(json.getString("style")));

                if (json.has("starring")) addLabelView("演员：" + cleanField(json.getString("starring")));

                if (json.has("director")) addLabelView("导演：" + cleanField(json.getString("director")));

                if (json.has("tv_station")) addLabelView("电视台：" + cleanField(json.getString("tv_station")));

                if (json.has("update_wordstr")) addLabelView("更新：" + cleanField(json.getString("update_wordstr")));

                if (json.has("duration")) addLabelView("时间：" + cleanField(json.getString("duration")) + "分钟");

                if (json.has("role_info"))
                {
                    roleLayout.setVisibility(View.VISIBLE);

                    roleLayout.removeAllViews();

                    JSONArray roleInfo = json.getJSONArray("role_info");

                    for (int i = 0; i < roleInfo.length(); i++)
                    {
                        JSONObject item = roleInfo.getJSONObject(i);

                        String image = item.getString("image");
                        String star = item.getString("star");

                        String role;

                        // Directors are labelled 导演; actors use their role, or 主演 when the role is
                        // empty.
                        if (item.getString("cate").equals("director"))
                            role = "导演";
                        else
                            role = item.getString("role").isEmpty() ? "主演" : item.getString("role");

                        roleLayout.addView(createRoleView(image, star, role));
                    }
                }

                if (json.has("hobby_item")) showSogouRecommendations(json.getJSONArray("hobby_item"));

                detailJson = json;

                if (useSniffer) reloadIfPending();
            }
            catch (JSONException ignored)
            {
            }
        }
    }

    /**
     * Requests the detail page as request 0. A bare numeric id becomes the Douban mobile subject
     * page.
     */
    public final void loadSourceUrl() {
        String url = this.subjectId;
        if (!this.subjectId.contains("sogou.com") && this.subjectId.matches("\\d*")) {
            url = "https://m.douban.com/movie/subject/" + this.subjectId + "/?refer=home";
        }
        
        // Sniff mode always goes to the network first. Search mode uses the cache unless fromLocal
        // is set or "webCodeUseCache" is off.
        if (useSniffer) {
            webCodeGetter.getWebCodeWithPolicy(0, appendRequestHeaders(url), WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn);
        } else {
            WebCodeGetter.FetchPolicy mode;
            if (fromLocal || !prefs2.getBoolean("webCodeUseCache", true)) {
                mode = WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn;
            } else {
                mode = WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst;
            }
            webCodeGetter.getWebCodeWithPolicy(0, appendRequestHeaders(url), mode);
            
            // With a year set, the match search starts right after the request is issued,
            // without waiting for its result.
            if (!TextUtils.isEmpty(year)) {
                fallbackToMatchSearch();
            }
        }
    }

    /**
     * Removes every tab whose name contains source as a substring, except the one equal to
     * excludeSource; for example, "abc" removes "abc" and "abc2".
     */
    public void saveSourceChoice(String source, String excludeSource) {
        List toRemove = new LinkedList<>();
        for (int i = 0; i < episodeLayout.getChildCount(); i++) {
            View child = episodeLayout.getChildAt(i);
            if (child != null) {
                TextView tv = child.findViewById(R.id.item_source_name);
                if (tv != null) {
                    String sourceText = tv.getText().toString();
                    if (sourceText.contains(source) && (excludeSource == null || !sourceText.equals(excludeSource))) {
                        toRemove.add(child);
                    }
                }
            }
        }
        // Rows are collected first and removed afterwards, so removing them does not shift the
        // indices being scanned.
        for (View view : (List<View>) toRemove) {
            TextView sourceNameView = view.findViewById(R.id.item_source_name);
            if (sourceNameView != null) {
                cacheMap.remove(sourceNameView.getText().toString());
            }
            episodeLayout.removeView(view);
            CheckToReGetItem(view);
        }
    }

    /**
     * Drops the failed tab and its map entries, then loads the first remaining tab; when none
     * remain, emptyView says so.
     */
    public final void removeSourceAndSwitchNext(String sourceName, String reason) {
        try {
            new StringBuilder().append("removeSourceAndSwitchNext: ").append(sourceName).append(", reason: ").append(reason).append(", sourceCount: ").append(episodeLayout.getChildCount());
            View failedView = null;
            // Every tab is un-highlighted while the failed one is being looked for.
            for (int i = 0; i < episodeLayout.getChildCount(); i++) {
                View child = episodeLayout.getChildAt(i);
                if (child != null) {
                    TextView tv = child.findViewById(R.id.item_source_name);
                    if (tv != null) {
                        String name = tv.getText().toString();
                        if (name.equals(sourceName)) {
                            failedView = child;
                        }
                        resetSourceView(tv);
                    }
                }
            }
            // Only a tab actually found is removed from the layout, sourceMap and cacheMap.
            if (failedView != null) {
                episodeLayout.removeView(failedView);
                sourceMap.remove(sourceName);
                cacheMap.remove(sourceName);
                new StringBuilder().append("removed source: ").append(sourceName).append(", remaining: ").append(episodeLayout.getChildCount());
            }
            // The next tab is the first listed, which is the remaining tab with the lowest
            // priority value.
            if (episodeLayout.getChildCount() > 0) {
                View nextView = episodeLayout.getChildAt(0);
                if (nextView != null) {
                    TextView nextTv = nextView.findViewById(R.id.item_source_name);
                    if (nextTv != null) {
                        String nextSource = nextTv.getText().toString();
                        new StringBuilder().append("switching to: ").append(nextSource);
                        showToast(sourceName + " " + reason + "，正在切换...");
                        highlightSourceView(nextTv);
                        startGetItem(nextSource);
                    }
                }
            } else {
                showToast("所有来源均无法获取选集");
                emptyView.setText("暂无可用来源，请返回重试或切换其他影片");
            }
        } catch (Throwable e) {
            new StringBuilder().append("removeSourceAndSwitchNext crashed: ").append(e.getMessage());
            showToast("切换来源异常");
        }
    }

    /**
     * Undoes highlightSourceView: default text colour and no background.
     */
    public void resetSourceView(TextView sourceNameView) {
        sourceNameView.setTextColor(getResources().getColor(R.color.textDefaultColor));
        sourceNameView.setBackground(null);
    }

    /**
     * Uses the application context and skips the toast while finishing; any error is ignored.
     */
    public final void showToast(String message) {
        try {
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void loadPoster(final ImageView imageView, String imageUrl) {
        // These Blur settings are static, so they are set on every call before the blur
        // starts.
        Blur.halfHeight = false;
        Blur.horizontalRadius = 5.0f;
        Blur.verticalRadius = 5.0f;
        Blur.passCount = 8;
        // Each completed load posts its blur result to a new handler.
        this.imageLoader.loadImage(imageUrl, ImageDisplayOptions.createOptions(), new ImageLoadingListener() { 

            @Override 
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override 
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override 
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    // The blurred drawable arrives as msg.obj, and the source bitmap is recycled
                    // once the result is shown.
                    final Handler delayHandler = new Handler(){

                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Drawable blurredDrawable = (Drawable) msg.obj;
                            imageView.setImageDrawable(blurredDrawable);
                            bitmap.recycle();
                        }
                    };
                    // Handlers are tracked so onDestroy can drop blur results that arrive after
                    // the screen is gone.
                    encodedUrls.add(delayHandler);
                    Blur.blurInBackground(bitmap, delayHandler);
                }
            }

            @Override 
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Opens the match-rule editor for this title, prefilled from any saved rule; a JSON error
     * opens nothing.
     */
    public void loadSearchRule() {
        SharedPreferences sharedPreferences = XmlPreferences.open(this, "subscribe");
        try {
            // A missing "customData" or "searchManager" section is an empty rule set.
            JSONObject customData = new JSONObject(sharedPreferences.getString("customData", "{}"));
            JSONObject searchRule = customData.optJSONObject("searchManager");
            if (searchRule == null) searchRule = new JSONObject();
            // Rules are stored under "name@channel@year"
            String keyword = PresentationActivity.this.keyword + "@" + PresentationActivity.this.category + "@" + PresentationActivity.this.year;
            boolean needReplace = true;
            boolean matchYear = true;
            boolean matchName = true;
            String data = keyword;
            if (searchRule.has(keyword)) {
                JSONObject jsonData = searchRule.getJSONObject(keyword);
                // "final" wins over "replace", and a final rule leaves the replace box unchecked.
                if (jsonData.has("final")) {
                    data = jsonData.getString("final");
                    needReplace = false;
                } else if (jsonData.has("replace")) {
                    data = jsonData.getString("replace");
                }
                Matcher matcher = Pattern.compile("(.+)@(.+)@(.+)").matcher(data);
                // A blank category or year part unchecks its box; for example, "A@ @ " unchecks
                // both.
                if (matcher.find()) {
                    String matchType = matcher.group(2);
                    if (matchType == null || matchType.trim().isEmpty()) {
                        matchName = false;
                    }
                    String matchYearStr = matcher.group(3);
                    if (matchYearStr == null || matchYearStr.trim().isEmpty()) {
                        matchYear = false;
                    }
                }
            }
            View v = getLayoutInflater().inflate(R.layout.item_presentation_search_edit, null);
            final EditText editText = v.findViewById(R.id.item_presentation_search_edit_view);
            editText.setText((CharSequence)data);
            final CheckBox radioButton = v.findViewById(R.id.search_manager_name_split);
            radioButton.setButtonTintList(ColorStateList.valueOf((int)((Integer) ThemeColors.getTheme(themeIndex)[1])));
            radioButton.setChecked(needReplace);
            final CheckBox radioButton2 = v.findViewById(R.id.search_manager_matche_type);
            radioButton2.setButtonTintList(ColorStateList.valueOf((int)((Integer)ThemeColors.getTheme(themeIndex)[1])));
            radioButton2.setChecked(matchName);
            final CheckBox radioButton3 = v.findViewById(R.id.search_manager_matche_year);
            radioButton3.setButtonTintList(ColorStateList.valueOf((int)((Integer)ThemeColors.getTheme(themeIndex)[1])));
            radioButton3.setChecked(matchYear);
            final AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
            builder.setTitle("调整匹配数据：");
            builder.setView(v);
            final boolean oldIsReplace = needReplace;
            final String oldData = data;
            // The dialog keeps the opening text and replace state, so saveSearchRule can detect
            // when nothing changed.
            builder.setPositiveButton("确定", (dialog1, which) -> saveSearchRule(editText, radioButton2, radioButton3, oldData, radioButton, oldIsReplace, dialog1, which));
            final AlertDialogWrapper dialog = builder.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(((Integer)ThemeColors.getTheme(themeIndex)[1]).intValue());
        } catch (JSONException e) {
        }
    }

    /**
     * Fills the tab with the accent colour and white text; the corner radius is half the layout
     * height, which gives round ends.
     */
    public void highlightSourceView(TextView textView) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(textView.getLayoutParams().height / 2);
        drawable.setColor(((Integer)ThemeColors.getTheme(themeIndex)[1]).intValue());
        textView.setTextColor(Color.WHITE);
        textView.setBackground(drawable);
    }

    public void selectItemForDownloadEvent(View v) {
        // Items need the source map, and outside sniffer mode they also need currentSource2, whose
        // fields fill the download item.
        if (headerSource == null || headerSource.getOptions() == null) {
            Toast.makeText(this, "选集数据加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!useSniffer && currentSource2 == null) {
            Toast.makeText(this, "来源配置加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        ViewGroup parentView;
        try {
            // The label's grandparent row holds the selection mark; any other layout is ignored.
            parentView = (ViewGroup) v.getParent().getParent();
        } catch (Exception e) {
            return;
        }
        ImageView selectIcon = parentView.findViewById(R.id.item_label_select);
        if (selectIcon == null) {
            return;
        }
        String sourceName = (String) v.getTag();
        if (sourceName == null) {
            return;
        }
        // The URL may be null when the key is missing from the options; it is stored in the item
        // as it is.
        String sourceContent = (String) headerSource.getOptions().get(sourceName);
        
        // A visible mark means the episode is picked. Tapping again hides the mark and removes the
        // first item with that episode key.
        if (selectIcon.getVisibility() == View.VISIBLE) {
            selectIcon.setVisibility(View.GONE);
            Iterator it = historyList.iterator();
            while (it.hasNext()) {
                DownloadItem item = (DownloadItem) it.next();
                if (item.getEpisode().equals(sourceName)) {
                    it.remove();
                    break;
                }
            }
        } else {
            // Otherwise the episode is added with its URL and the current wait seconds.
            selectIcon.setVisibility(View.VISIBLE);
            DownloadItem downloadItem;
            if (useSniffer) {
                // In sniffer mode the five sniff rules (as AppBootstrap.fillBookInfo stores them) are left null.
                downloadItem = new DownloadItem(keyword, sourceName2, sourceName, sourceContent, null, null, null, null, null, waitSecondsFor("sniffWait"));
            } else {
                downloadItem = new DownloadItem(keyword, sourceName2, sourceName, sourceContent, currentSource2.getSummary(), currentSource2.getChapterUrl(), currentSource2.getIntro(), currentSource2.getStatus(), currentSource2.getCategory(), waitSecondsFor("sniffWait"));
            }
            historyList.add(downloadItem);
        }
    }
}

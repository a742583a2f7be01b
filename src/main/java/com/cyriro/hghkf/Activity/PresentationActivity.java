package com.cyriro.hghkf.Activity;

import ZalteVik.BookInfo;
import ZalteVik.FilterGroup;
import search.LoadCallback;
import ZalteVik.SearchManager;
import search.SourceSelectListener;

import app.activity.AppSearchActivity;
import app.config.ArrayCallback;
import app.config.ObjectCallback;
import app.dns.WebCodeGetter;
import history.CollectionDao;
import app.history.EnshrineFolderDao;
import history.FolderDao;
import app.history.HistoryDao;
import image.ImageDisplayOptions;
import app.download.item.SourceLoader;
import source.SearchSource;
import store.DetailStore;

import BriveRo.SniffRequest;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class PresentationActivity extends BaseActivity implements LoadCallback, View.OnClickListener, View.OnLongClickListener, SourceSelectListener {
    /**
     * These static fields are shared by every instance. Volatile makes writes visible across
     * threads but does not make read-then-write updates atomic.
     */
    public static volatile Map jarHeaders;
    public static volatile LinkedHashMap urlMap;
    public static volatile BookInfo cachedBookInfo;
    public static volatile SearchSource cachedSource;
    public static volatile FilterGroup currentSourceInfo;
    public ImageLoader imageLoader;
    public TextView titleText;
    public TextView bracketView;
    public TextView nameView;
    public View contentView;
    public boolean autoPlay;
    public LinearLayout tabContainer;
    public LinearLayout episodeLayout;
    public LinearLayout roleLayout;
    public boolean fromLocal;
    public boolean contentReset;
    public boolean canGoBack;
    public HistoryDao historyDao;
    public int themeIndex;
    public FolderDao folderDao;
    public EnshrineFolderDao enshrineDao;
    public CollectionDao collectionDao;
    public SwipeRefreshLayout refreshLayout;
    public SharedPreferences prefs;
    public SharedPreferences settingsPrefs;
    public GridLayout episodeGrid;
    public GridLayout recommendGrid;
    public ImageView blurImage;
    public BottomSheetDialog bottomSheet;
    public LinearLayout sourceItemContainer;
    public ImageView coverView;
    public DetailStore detailStore;
    public NormalScrollView scrollView;
    public ImageView expandView;
    public LinearLayout backToTopView;
    public View headerView;
    public ImageView homeBtn;
    public ImageView resetBtn;
    public ImageView collectBtn;
    public TextView actionBarName;
    public TextView headBtn;
    public ImageView shareBtn;
    public AVLoadingIndicatorView loadingView;
    public String year;
    public LinkedHashMap sourceMap;
    public TextView emptyView;
    public String subjectId;
    public String keyword;
    public JSONObject episodeJson;
    public String imageUrl;
    public String sourceName;
    public String currentUrl;
    public String playerName;
    public FilterGroup headerSource;
    public SearchSource currentSource;
    public SearchManager searchManager;
    public View selectedView;
    public boolean needEpisodeSelect;
    public LinearLayout tabLayout;
    public boolean hasSelection;
    public WebCodeGetter webCodeGetter;
    public ArrayList episodeList;
    public Intent launchIntent;
    public TextView descView;
    public String selectedLabel;
    public SourceLoader sourceLoader;
    public boolean collected;
    public BookInfo bookInfo;
    public boolean cacheEnabled;
    public boolean isChecked;
    public LinearLayout commentLayout;
    public Handler mainHandler;
    public boolean pageLoading;
    public View footerView;
    public LinkedList pendingQueue;
    public Runnable pendingTabSelect;
    public String pageKey;
    public final HashMap cacheMap = new HashMap<>();
    public boolean useSniffer = false;
    public boolean useCache = true;
    /**
     * Fixed when the activity object is created and not refreshed on reload.
     */
    public String requestStamp = String.valueOf(System.currentTimeMillis());
    public Boolean hasSearchConfig = null;
    public Boolean analysisApiLoaded = null;
    public ArrayList commentViews = new ArrayList<>();
    public final List pendingViews = new ArrayList<>();
    /**
     * Success and failure both store a non-null flag and then call init(). An empty array is
     * stored as false, the same as a failure. The flag stays null until a callback arrives.
     */
    public final ArrayCallback sourceResultCallback = new ArrayCallback() {
        public void onArrayLoaded(JSONArray jsonArray) {
            PresentationActivity.setHasSearchConfig(PresentationActivity.this, jsonArray.length() != 0);
            PresentationActivity.this.init();
        }

        @Override
        public void onFailure(String msg) {
            PresentationActivity.setHasSearchConfig(PresentationActivity.this, Boolean.FALSE);
            PresentationActivity.this.init();
        }

        @Override
        public void onSuccess(Object result) {
            // The result is cast to JSONArray, so any other type throws ClassCastException here.
            onArrayLoaded((JSONArray) result);
        }
    };
    /**
     * Same pattern as sourceResultCallback. An empty JSON object counts as not loaded.
     */
    public final ObjectCallback objectCallback = new ObjectCallback() {
        public void onObjectLoaded(JSONObject jsonObject) {
            PresentationActivity.setAnalysisApiLoaded(PresentationActivity.this, jsonObject.length() != 0);
            PresentationActivity.this.init();
        }

        @Override
        public void onFailure(String msg) {
            PresentationActivity.setAnalysisApiLoaded(PresentationActivity.this, Boolean.FALSE);
            PresentationActivity.this.init();
        }

        @Override
        public void onSuccess(Object result) {
            onObjectLoaded((JSONObject) result);
        }
    };
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the RGB bits of baseColor and replaces the top byte with alpha, e.g. 0xFF336699 with
     * alpha 0x80 gives 0x80336699. Alpha is meant to be 0 to 255; higher bits are shifted out of
     * the int.
     */
    public static int applyAlpha(int baseColor, int alpha) {
        return (baseColor & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * These static forwarders give callbacks and helper classes outside this class access to its
     * fields and methods.
     */
    public static SearchManager accessSearchManager(PresentationActivity activity) {
        return activity.searchManager;
    }

    public static FilterGroup accessHeaderSource(PresentationActivity activity) {
        return activity.headerSource;
    }

    public static WebCodeGetter accessWebCodeGetter(PresentationActivity activity) {
        return activity.webCodeGetter;
    }

    public static GridLayout accessEpisodeGrid(PresentationActivity activity) {
        return activity.episodeGrid;
    }

    public static boolean accessCanGoBack(PresentationActivity activity) {
        return activity.canGoBack;
    }

    public static boolean accessUseSniffer(PresentationActivity activity) {
        return activity.useSniffer;
    }

    public static List accessPendingViews(PresentationActivity activity) {
        return activity.pendingViews;
    }

    public static Handler accessMainHandler(PresentationActivity activity) {
        return activity.mainHandler;
    }

    public static SwipeRefreshLayout accessRefreshLayout(PresentationActivity activity) {
        return activity.refreshLayout;
    }

    public static LinkedList accessPendingQueue(PresentationActivity activity) {
        return activity.pendingQueue;
    }

    public static String accessPageKey(PresentationActivity activity) {
        return activity.pageKey;
    }

    public static String accessKeyword(PresentationActivity activity) {
        return activity.keyword;
    }

    public static DetailStore accessDetailStore(PresentationActivity activity) {
        return activity.detailStore;
    }

    public static void setAnalysisApiLoaded(PresentationActivity activity, Boolean value) {
        activity.analysisApiLoaded = value;
    }

    public static String accessSubjectId(PresentationActivity activity) {
        return activity.subjectId;
    }

    public static void setHasSearchConfig(PresentationActivity activity, Boolean value) {
        activity.hasSearchConfig = value;
    }

    public static void callUpdateEpisodes(PresentationActivity activity, String first, String second, LinkedHashMap map) {
        activity.updateEpisodes(first, second, map);
    }

    public static void callUpdateStatus(PresentationActivity activity, int status, String message) {
        activity.updateStatus(status, message);
    }

    public static void setPageLoading(PresentationActivity activity, boolean value) {
        activity.pageLoading = value;
    }

    public static View callCreateEpisodeView(PresentationActivity activity, View view, String first, String second, View other) {
        return activity.createEpisodeView(view, first, second, other);
    }

    public static void callSelectItem(PresentationActivity activity, String source, View view, int position) {
        activity.selectItem(source, view, position);
    }

    public static void callUpdateViews(PresentationActivity activity) {
        activity.updateViews();
    }

    public static Map callToMap(PresentationActivity activity, Object value) {
        return activity.toMap(value);
    }

    public static void callProcessResult(PresentationActivity activity, String result) {
        activity.processResult(result);
    }

    // Returns the "源[...]" or "源..." group prefix of a source name, or null if there is none
    public static String getSourcePrefix(String s) {
        if (s == null) {
            return null;
        }
        if (s.startsWith("源[")) {
            // For "源[A]-name" the match is at 3, and one is added so the prefix keeps "]" but not
            // "-", giving "源[A]". A "源[" name without "]-" falls through and returns null.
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
        if (s.startsWith("源[")) {
            int indexOf = s.indexOf("]-");
            if (indexOf != -1) {
                // Adds two to skip both "]" and "-", so "源[A]-name" becomes "name". The argument
                // must not be null.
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
    public static String extractSourceTag(String s) {
        if (s != null && s.startsWith("源") && s.contains("[") && s.contains("]")) {
            // Uses the first "[" and the first "]". "源[]" and names with "]" before "[" give ""
            // rather than null.
            int start = s.indexOf("[") + 1;
            int end = s.indexOf("]");
            if (start < end) {
                return s.substring(start, end);
            }
        }
        return "";
    }

    public static boolean isLightColor(int color) {
        // Weighted brightness from 0.0 to 1.0: white gives 1.0, pure green 0.587 and pure red
        // 0.299. Only values above 0.65 count as light.
        double brightness = (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0;
        return brightness > 0.65;
    }

    public static void scrollToChild(HorizontalScrollView scrollView, View child) {
        // Aligns the child's left edge with the start of the scroll view. The child must already
        // be laid out, or getLeft() is 0.
        scrollView.smoothScrollTo(child.getLeft(), 0);
    }

    /**
     * Always returns true, so when this is used as a long-click handler it consumes the event.
     */
    public static boolean launchSearch(String keyword, View v) {
        Intent intent = new Intent(v.getContext(), AppSearchActivity.class);
        intent.putExtra("searchName", keyword);
        intent.putExtra("firstSearchSource", true);
        v.getContext().startActivity(intent);
        return true;
    }

    public static String callStringify(PresentationActivity activity, Object value) {
        return activity.stringify(value);
    }

    /**
     * No-op handlers for dialog buttons that only need to close the dialog.
     */
    public static void ignoreDialogCancel(DialogInterface dialog, int which) {
    }

    private void reloadContent() {
        if (contentReset)
            return;
        // The flag is set before the sniffing check, so a call that stops at the toast still
        // blocks later calls while contentReset stays true.
        contentReset = true;
        if (needEpisodeSelect) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, "完成嗅探选择后重试！", 0).show();
            return;
        }
        // Clears the visible detail and comments before loadDetail() refills them, so old data is
        // not shown beside new data.
        bracketView.setText("\ufe40");
        titleText.setText("");
        commentLayout.removeAllViews();
        commentViews.clear();
        emptyView.setVisibility(View.GONE);
        findViewById(R.id.presentation_recommend_top_view).setVisibility(View.GONE);
        recommendGrid.setVisibility(View.GONE);
        imageLoader.displayImage(imageUrl, (ImageView) findViewById(R.id.presentation_picture), ImageDisplayOptions.createOptions(5));
        loadBlurImage(blurImage, imageUrl);
        loadDetail();
    }

    public static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    public static String removePunctuation(String str) {
        // Each listed character is removed on its own, not as part of a word, and \p{Punct} covers
        // ASCII punctuation. The trim runs after removal, so spaces left at either end are
        // dropped. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("[\u7b2c\u96c6\u671f\u8bdd\u7acb\u5373\u64ad\u653e\\p{Punct}\uff1a\u00b7\uff01\u2014\u3002\uff0c\uff1b\u201c\u201d\u2018\u2019\u3001\u300a\u300b\u3010\u3011\uffe5\u2026~]");
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    public void CheckToReGetItem(View view) {
        TextView sourceTitle = (TextView) view.findViewById(R.id.item_source_name);
        if (sourceTitle == null)
            return;
        String currentName = sourceTitle.getText().toString();
        // Acts only when the tapped item names the current source. It then plays the first entry
        // in sourceItemContainer, not the tapped one.
        if (currentSource == null || !currentName.equals(currentSource.getShowSourceName()))
            return;
        // An empty container or a first child without a name view makes this a silent no-op.
        if (sourceItemContainer.getChildCount() == 0)
            return;
        View existItem = sourceItemContainer.getChildAt(0);
        if (existItem == null)
            return;
        existItem = existItem.findViewById(R.id.item_source_name);
        if (existItem == null)
            return;
        String existSource = ((TextView) existItem).getText().toString();
        view = existItem;
        highlightView((TextView) view);
        playSource(existSource);
    }

    @Override
    public void onSourceSelected(SearchSource source) {
        addSource(source);
    }

    public void loadEpisodes(String source, JSONArray urls) {
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < urls.length(); i++) {
            try {
                JSONObject obj = urls.getJSONObject(i);
                String link = obj.getString("play_link");
                // Only links that contain "douban.com" are unwrapped: the text after "url=" is
                // URL-decoded as UTF-8.
                if (link.contains("douban.com"))
                    link = URLDecoder.decode(link.substring(link.indexOf("url=") + 4), "utf-8");
                // A repeated "ep" replaces the earlier link but keeps its first position. Episode
                // order follows the array.
                map.put(obj.getString("ep"), link);
            } catch (Exception e) {
            }
        }
        SniffRequest source2 = new SniffRequest(keyword);
        source2.setShowSourceName(source);
        // The sniffer source is tied to the subject page built from subjectId and holds the
        // episode map built above.
        source2.setResponse(new FilterGroup("https://movie.douban.com/subject/" + subjectId + "/", "Sniffer", source, map, "unknown"));
        addSource(source2);
    }
}

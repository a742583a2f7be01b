package com.cyriro.hghkf.Activity;

import app.history.HistoryDao;
import app.ads.DensityUtil;
import sniff.SniffItem;
import sniff.SniffTask;
import sniff.Sniffer;
import app.download.item.SnifferCallback;
import search.ItemSelectListener;
import search.LoadCallback;
import search.ParseConfig;
import search.ParseListener;
import ZalteVik.SearchManager;
import search.SourceParser;
import source.SourceItem;
import custom.CustomSource;
import app.prefs.XmlPreferences;
import policy.SniffPolicy;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderHelper;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.activity.AppPresentationActivity;

public class PresentationActivity extends BaseActivity implements ParseListener, View.OnClickListener, View.OnLongClickListener, ItemSelectListener {

    /**
     * Static, so shared by every instance of this activity; volatile so a write is seen by other
     * threads.
     */
    public static volatile SearchManager previousConfig;
    public static volatile SourceItem cachedSource;
    public View contentView;
    public boolean needEpisodeSelect;
    public LinearLayout labelLayout;
    public boolean isChecked;
    public HistoryDao dataHelper;
    public GridLayout episodeGrid;
    public LinearLayout episodeLayout;
    public ImageView coverView;
    public TextView titleView;
    public LinkedHashMap sourceMap;
    public TextView nameView;
    public String subjectId;
    public String keyword;
    public String imageUrl;
    public String year;
    public String firstSourceName;
    public ParseConfig parseConfig;
    public SourceItem currentSource;
    public SourceParser sourceParser;
    public View selectedView;
    public boolean manualSelected;
    public LinearLayout headerLayout;
    public boolean autoPlay;
    public Sniffer sniffer;
    public ArrayList sniffTasks;
    public String category;
    public SearchManager searchManager;
    public LinearLayout commentLayout;
    public LinkedList pendingQueue;
    public Runnable selectRunnable;
    public String currentUrl;
    public final HashMap cacheMap = new HashMap<>();
    public boolean customMode = false;
    public boolean firstLoad = true;
    public Boolean analysisApiLoaded = null;
    public ArrayList commentViews = new ArrayList<>();
    /**
     * Bound to the main looper, so posted runnables may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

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
        if (!TextUtils.isEmpty(titleName)) {
            View spaceX = new View(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Spans every column so the spacer starts a new row of the grid.
            lp.columnSpec = GridLayout.spec(0, episodeGrid.getColumnCount());
            lp.height = DensityUtil.dip2px(this, 12.0F);
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            spaceX.setLayoutParams(lp);
            episodeGrid.addView(spaceX);
        }

        if (!TextUtils.isEmpty(mkey)) {
            String sourceName = getSourceBracketName(mkey);
            // The header is added only when the key yields a non-empty bracket name.
            if (!TextUtils.isEmpty(sourceName)) {
                Integer countObj = (Integer) countList.get(mkey);
                // A missing count shows as 0.
                int count = countObj != null ? countObj : 0;
                TextView header = new TextView(this);
                header.setText(sourceName + "（" + count + "）");
                header.setTextSize(14);
                header.setTextColor(Color.parseColor("#666666"));
                header.setTypeface(header.getTypeface(), Typeface.BOLD);
                header.setPadding(DensityUtil.dip2px(this, 12.0F), DensityUtil.dip2px(this, 10.0F), 0,
                        DensityUtil.dip2px(this, 6.0F));

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.columnSpec = GridLayout.spec(0, episodeGrid.getColumnCount());
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                header.setLayoutParams(lp);
                episodeGrid.addView(header);
            }
        }
    }

    public final void addCommentLabel(String label) {
        if (TextUtils.isEmpty(label)) return;
        // Newlines are removed so the label reads as one line.
        label = label.replace("\n", "");
        View view = getLayoutInflater().inflate(R.layout.item_comment_label, commentLayout, false);
        TextView textView = view.findViewById(R.id.item_comment_label);
        textView.setText(label);
        commentViews.add(view);
        // Every label is kept in commentViews, but only the first is added to the layout, limited
        // to one line.
        if (commentLayout.getChildCount() == 0) {
            textView.setLines(1);
            commentLayout.addView(view);
        }
    }

    public void saveCustomData(String str, String str2, String str3, String str4, boolean z) {

        try {
            SharedPreferences aSharedPreferences = XmlPreferences.open(this, "subscribe");
            JSONObject jSONObject = new JSONObject(aSharedPreferences.getString("customData", "{}"));
            // Throws when the top-level key is missing; the catch below then skips the save and
            // the reload.
            JSONObject optJSONObject = jSONObject.getJSONObject(str);
            JSONObject jSONObject3 = optJSONObject.has(str2) ? optJSONObject.getJSONObject(str2) : new JSONObject();
            String tempUrls;
            // Without z the new value is appended with an "@" separator, e.g. "a" plus "b" gives
            // "a@b", and an empty or missing value gives just "b"; with z it replaces the old
            // value.
            if (!z) {
                String sList = jSONObject3.has(str3) ? jSONObject3.getString(str3) : "";
                if (TextUtils.isEmpty(sList)) {
                    tempUrls = sList + str4;
                } else {
                    tempUrls = sList + "@" + str4;
                }
            } else {
                tempUrls = str4;
            }
            jSONObject3.putOpt(str3, tempUrls);
            optJSONObject.putOpt(str2, jSONObject3);
            jSONObject.putOpt(str, optJSONObject);
            SharedPreferences.Editor editor = aSharedPreferences.edit();
            editor.putString("customData", jSONObject.toString());
            // apply() writes asynchronously, but the in-memory preferences already hold the new
            // JSON when reload runs.
            editor.apply();
            searchManager.reload();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void renderEpisodes(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return;
        // Clears old tabs first so a reload does not stack tabs from the previous result.
        episodeLayout.removeAllViews();
        // Subject ids containing "sogou.com" use the nested per-site layout below; all others map
        // each key to an episode array.
        if (!subjectId.contains("sogou.com")) {
            // An empty object is an error here, not an empty list, so callers get a JSONException.
            if (jsonObject.length() == 0) throw new JSONException("豆瓣原始选集为空");
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray jSONArray = jsonObject.getJSONArray(key);
                loadEpisodes(key, jSONArray);
            }
        } else {
            // Ids starting with the https v.sogou.com prefix read the "play" nodes; others read
            // the "ipad_play" variants.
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

            JSONArray items = jsonObject.getJSONObject(nodeKey).getJSONArray(listKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String site = item.getString("site");
                openSourceFromJson(site, childKey != null ? item.getJSONArray(childKey) : items);
            }
        }
    }


    public void createShortcut() {
        Intent shortcutIntent = new Intent(this, AppPresentationActivity.class);
        shortcutIntent.putExtra("url", subjectId);
        shortcutIntent.putExtra("title", keyword);
        shortcutIntent.putExtra("src", imageUrl);
        shortcutIntent.putExtra("year", year);

        // From API 26 the shortcut is requested through ShortcutManager; older launchers get the
        // legacy install broadcast instead.
        if (Build.VERSION.SDK_INT >= 26) {
            android.content.pm.ShortcutManager shortcutManager = (android.content.pm.ShortcutManager) getApplicationContext().getSystemService(Context.SHORTCUT_SERVICE);
            // If the launcher cannot pin, no request is made, yet the toast below still appears.
            if (shortcutManager.isRequestPinShortcutSupported()) { //判断当前手机或者说启动器是否支持
                Intent shortcutInfoIntent = new Intent(getApplicationContext(), AppPresentationActivity.class);
                shortcutInfoIntent.putExtras(shortcutIntent);
                shortcutInfoIntent.setAction(Intent.ACTION_VIEW);
                androidx.core.content.pm.O0Ooou16bO0Ooou6d0u16b_2.oOooOęoOooOၑę();

                ShortcutInfo shortcutInfo = androidx.core.content.pm.O0Oo0u169O0Oo0uc92u169_2.oOooOęoOooOၑę(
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
            // Asks the launcher not to add a second icon with the same name.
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
        // Shown whatever the outcome; pinning needs user confirmation and the broadcast gives no
        // result.
        Toast.makeText(this, "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
    }

    public final void addSource(SourceItem source) {
        boolean isCustom = source instanceof CustomSource;
        boolean customMode = this.customMode;
        // Only sources matching the current mode are shown
        if (customMode && isCustom || !customMode && !isCustom) {
            // Same display name replaces the map entry, yet a second tab is still added.
            sourceMap.put(source.getShowSourceName(), source);
            // Set once, from the first accepted source; later sources never change it.
            if (firstSourceName == null) {
                firstSourceName = source.getShowSourceName();
            }
            addSourceTab(source.getShowSourceName(), source.getSortPriority());
        }
    }

    public void addSourceTab(String name, int priority) {
        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout layout = episodeLayout;
        int index = 0;
        View view = layoutInflater.inflate(R.layout.item_source, layout, false);
        view.setOnLongClickListener(this);
        TextView nameText = (TextView) view.findViewById(R.id.item_source_name);
        // Keyed by display name: a second source with the same name overwrites the priority that
        // later inserts compare against.
        cacheMap.put(name, priority);
        // Insert before the first tab with a lower priority value, else append
        int insertAt = episodeLayout.getChildCount();
        for (int i = 0; i < episodeLayout.getChildCount(); i++) {
            TextView otherText = (TextView) episodeLayout.getChildAt(i).findViewById(R.id.item_source_name);
            if (otherText != null) {
                String otherName = otherText.getText().toString();
                Integer otherPriority = (Integer) cacheMap.get(otherName);
                // A tab whose name has no cached priority counts as Integer.MAX_VALUE, so any new
                // tab with a smaller value goes before it.
                if (otherPriority == null) {
                    otherPriority = Integer.MAX_VALUE;
                }
                if (priority < otherPriority.intValue()) {
                    insertAt = i;
                    break;
                }
            }
        }
        // Selects this tab when it is the first source and the user has not picked one, or when no
        // tab exists yet; the child count is read before this view is added, so zero means this is
        // the very first tab.
        if (name.equals(firstSourceName) && !manualSelected || episodeLayout.getChildCount() == 0) {
            for (; index < episodeLayout.getChildCount(); index++) {
                resetTabStyle((TextView) episodeLayout.getChildAt(index).findViewById(R.id.item_source_name));
            }
            selectTab(nameText);
            Runnable pending = this.selectRunnable;
            if (pending != null) {
                handler.removeCallbacks(pending);
                this.selectRunnable = null;
            }
            if (episodeLayout.getChildCount() == 0) {
                PresentationActivity activity = this;
                // With no tabs yet, selection waits 500 ms and replaces any earlier pending
                // selection, so only the latest first tab gets selected; otherwise playback starts
                // at once.
                Runnable runnable = this.selectRunnable = () -> activity.selectSource(name);
                handler.postDelayed(runnable, 500L);
            } else {
                playSource(name);
            }
        }
        nameText.setText(name);
        episodeLayout.addView(view, insertAt);
        if (name.equals(firstSourceName) && !manualSelected) {
            HorizontalScrollView parent = (HorizontalScrollView) episodeLayout.getParent();
            // Posted so the scroll runs after the new tab has been laid out and has a position.
            parent.post(() -> scrollToView(parent, view));
        }
    }

    public void startSniff() {
        // Created lazily; found items and task results are queued here.
        if (pendingQueue == null) {
            pendingQueue = new LinkedList<>();
        }
        Sniffer sniffer = this.sniffer;
        // A released sniffer cannot be reused, so a new one is built with its callback.
        if (sniffer == null || sniffer.isReleased()) {
            (this.sniffer = new Sniffer(this, this,
                    new LinearLayout(this))).setCallback(new SnifferCallback() {
                @Override
                public void onFound(SniffItem item) {
                    PresentationActivity.getPendingQueue(PresentationActivity.this).add(item);
                    PresentationActivity.this.refreshTaskBadge();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(PresentationActivity.this, message, Toast.LENGTH_SHORT).show();
                    PresentationActivity.this.refreshTaskBadge();
                }

                @Override
                public void onFinish() {}
            });
        }
        if (sniffTasks.size() != 0) {
            for (SniffTask task : (ArrayList<SniffTask>) sniffTasks) {
                searchManager.load(currentSource, parseConfig,
                        task.getUrl(), new LoadCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(PresentationActivity.this,
                                task.getName() + "失败！", Toast.LENGTH_SHORT).show();
                        // The badge is refreshed after every outcome, success or failure, so it
                        // follows the queue.
                        PresentationActivity.this.refreshTaskBadge();
                    }

                    @Override
                    public void onSuccess(String s, Object o) {
                        String type = PresentationActivity.this.resolveSource(s, o);
                        // Unrecognised results go through the sniffer instead of the queue
                        if (type.equals("unknown")
                                && !ThunderHelper.isThunderLink(s)
                                && !SniffPolicy.isDisabled(PresentationActivity.getTitleView(PresentationActivity.this))) {
                            task.setUrl(s);
                            PresentationActivity.getPlayerEventSource(PresentationActivity.this)
                                    .sniff(task);
                        } else {
                            SniffItem item = new SniffItem(task.getId(),
                                    task.getTitle(), task.getName(), s,
                                    null, type, s, null, null);
                            PresentationActivity.getPendingQueue(PresentationActivity.this).add(item);
                        }
                        PresentationActivity.this.refreshTaskBadge();
                    }
                });
            }
        }
    }

}

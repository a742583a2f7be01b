/*
 * Manages subscriptions stored as one JSON object, keyed by display name, under "subscribeInfo" in
 * the "subscribe" preferences, and shows that object as a list of rows with enable switches.
 * Entries come from the add dialog, intent extras, a deep link, or fetched tvbox-type configs.
 * Network results return as EventBus ResultInfo/ErrorInfo events and are dispatched by request
 * code. Most edits parse the stored string, change it, write it back with apply(), then rebuild
 * the list. A counter shared by showLoading and hideLoading tracks pending work, so each raise
 * needs a matching lower.
 */
package com.cyriro.hghkf.Activity;

import app.remote.ConfigManager;

import app.json.JsonMerger;
import app.json.SubscribeManager;

import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;

import app.ads.AssetReader;
import app.ads.LinkCodec;
import app.ads.StatusBarHelper;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import app.activity.dialog.AlertDialogWrapper;

import app.config.ContentParser;
import app.config.ObjectCallback;

import app.startup.AppInitializer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.activity.AppCustomJsonActivity;
import app.activity.AppSubscribeIndexActivity;

import DorveLix.ThemeColors;

import app.util.Base64Codec;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Utils.TvBoxConverter;
import com.cyriro.hghkf.Utils.TvBoxSubscribeHelper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.qrcode.QrEncoder;

/**
 * 订阅管理页
 */
public class SubscribeActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Candidate top-level sections of a subscription JSON; saveSubscription records, in this
     * order, which of these keys the fetched JSON contains as the entry's "unit" array.
     */
    public static final String[] UNIT_KEYS = {"searchConfig", "analysisApi", "searchManager", "videoManager", "televisionList", "fastVideoList"};
    /**
     * Labels for the header long-press menu; the position of each label is the case number handled
     * in onOptionChosen, so reordering here changes which action runs.
     */
    public static final String[] OPTIONS_MENU_ITEMS = {"编辑数据", "分享数据", "初始化", "添加订阅", "开启全部订阅", "关闭全部订阅"};
    /**
     * Labels for a row long-press; positions 0 to 8 are the action indexes of the switch in
     * onLongClickMenuChosen, so order must stay in step with it.
     */
    public static final String[] LONG_PRESS_MENU_ITEMS = {"删除订阅", "置顶", "上移", "下移", "二维码分享", "链接分享", "清空全部", "开启全部订阅", "关闭全部订阅"};
    /**
     * Same menu without the QR entry at position 4; onLongClickMenuChosen shifts positions 4 and
     * above up by one to reach the shared action numbers.
     */
    public static final String[] LONG_PRESS_MENU_ITEMS_TVBOX = {"删除订阅", "置顶", "上移", "下移", "链接分享", "清空全部", "开启全部订阅", "关闭全部订阅"};

    /**
     * Holds the "theme" index read once in onCreate; changes made elsewhere while this page is
     * open are not picked up.
     */
    public SharedPreferences themePrefs;
    /**
     * Backing store for "customInfo", "customData", "subscribeInfo" and the last applied remote
     * "update" tag.
     */
    public SharedPreferences subscribePrefs;
    public AVLoadingIndicatorView loadingIndicator;
    public ImageView downloadButton;
    /**
     * Created with this activity as its tag; the event handlers drop any ResultInfo or ErrorInfo
     * whose tag is not this instance.
     */
    public WebCodeGetter remoteLoader;
    /**
     * Number of requests or dialogs still pending; the indicator shows while it is above zero and
     * hides when it returns to zero.
     */
    public int loadingCount;
    public LinearLayout listLayout;
    public int themeIndex;
    /**
     * Name of the row last long-pressed; read later by the menu handler, reorderSubscriptions and
     * the QR save button.
     */
    public String selectedKey;

    /**
     * Raw list of TvBoxConverter.SourceInfo from the last successful parse; the source checkboxes
     * write their state into each element's searchable flag, and saveTvBoxSubscription reads it
     * back.
     */
    public List tvBoxSources;
    /**
     * Parse entries from the same parse as tvBoxSources, kept so they can be combined with the
     * search config when saving.
     */
    public org.json.JSONArray tvBoxParses;
    /**
     * URL of the latest tvbox-type fetch started by fetchTvBoxUrl.
     */
    public String pendingUrl;

    @Override
    public void onClick(View view) {
        // Dispatches taps for the custom-data header, list rows, the add button and the back
        // arrow; other view ids fall through with no action.
        switch (view.getId()) {
            case R.id.activity_subscribe_custom:
                openSubscriptionEditor("customInfo", "customInfo");
                break;
            case R.id.item_subscribe_parent:
                // The row's visible name is the key into subscribeInfo, so the tap looks the entry
                // up by that text.
                TextView nameText = view.findViewById(R.id.item_subscribe_name);
                String name = nameText.getText().toString();
                if (isTvBoxEntry(name)) {
                    showSubscriptionInfo(name);
                } else {
                    openSubscriptionEditor("subscribeInfo", name);
                }
                break;
            case R.id.download_user_download_button:
                showAddSubscriptionDialog();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate so anything initialised there is ready before the
        // base class and layout are created.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        // Registered before any fetch is started so results from the requests started below can be
        // delivered; onDestroy undoes this.
        EventBus.getDefault().register(this);

        // The second argument is the tag carried back on each result event and compared with this
        // in the handlers.
        remoteLoader = new WebCodeGetter(this, this);
        themePrefs = XmlPreferences.open(this, "themes");
        themeIndex = themePrefs.getInt("theme", 0);

        subscribePrefs = XmlPreferences.open(this, "subscribe");

        LinearLayout actionbarContainer = findViewById(R.id.subscribe_actionbar_container);
        // Top padding equal to the status bar height keeps the action bar below the status bar.
        actionbarContainer.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);

        TextView title = findViewById(R.id.download_actionbar_name);
        title.setText("订阅管理");

        findViewById(R.id.activity_subscribe_custom).setOnLongClickListener(this);

        ImageView logo = findViewById(R.id.activity_subscribe_custom_logo);
        // Element 1 of the theme array is the accent used for icons, indicator and dialog buttons;
        // element 2 tints the row switches and logos.
        logo.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));

        loadingIndicator = findViewById(R.id.user_download_indicator);
        loadingIndicator.setIndicatorColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        downloadButton = findViewById(R.id.download_user_download_button);
        listLayout = findViewById(R.id.activity_subscribe_layout);

        // Seeds the custom info from the bundled asset on first run so later reads of this key
        // find JSON.
        if (subscribePrefs.getString("customInfo", null) == null) {
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("customInfo", AssetReader.readAssetText(this, "json/customInfo.json"));
            editor.apply();
        }

        // Same seeding for the custom data; checkCustomDataVersion below depends on this value
        // being present.
        if (subscribePrefs.getString("customData", null) == null) {
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("customData", AssetReader.readAssetText(this, "json/customData.json"));
            editor.apply();
        }

        // Runs after seeding so the version check reads either saved or default custom data, and
        // before building the list with remote refresh enabled.
        checkCustomDataVersion();
        refreshSubscriptionList(true);

        Intent intent = getIntent();

        // A deep link may carry a "linkArray" query parameter holding a JSON array of links to
        // import.
        android.net.Uri schemeUri = intent.getData();
        if (schemeUri != null) {
            String linkArrayParam = schemeUri.getQueryParameter("linkArray");
            if (linkArrayParam != null) {
                try {
                    // getQueryParameter already decodes once; this second decode handles a value
                    // encoded twice, e.g. "%255B" becomes "%5B" and then "[". On failure the
                    // once-decoded value is kept.
                    linkArrayParam = java.net.URLDecoder.decode(linkArrayParam, "UTF-8");
                } catch (Exception ignored) {}
                if (!TextUtils.isEmpty(linkArrayParam)) {
                    final String links = linkArrayParam;
                    // Nothing is imported until the user accepts the confirmation dialog.
                    confirmExternalImport(links, () -> importLinkArray(links));
                }
            }
        }

        // A single link in the "subscribe" extra: http(s) addresses are fetched as tvbox-type
        // configs right away, other text goes through the confirmation dialog first.
        if (intent.hasExtra("subscribe")) {
            String subscribe = intent.getStringExtra("subscribe");
            if (subscribe == null) {
                // Returning here also skips the "subscribes" extra handled below.
                return;
            }
            if (subscribe.startsWith("http://") || subscribe.startsWith("https://")) {
                fetchTvBoxUrl(subscribe);
            } else {
                confirmExternalImport(subscribe, () -> parseSubscribeLink(subscribe));
            }
        }

        // The "subscribes" extra is a JSON array of objects with "link" and "name", imported as a
        // batch after confirmation.
        if (intent.hasExtra("subscribes")) {
            String subscribesJson = intent.getStringExtra("subscribes");
            if (!TextUtils.isEmpty(subscribesJson)) {
                confirmExternalImport(subscribesJson, () -> importSubscribes(subscribesJson));
            }
        }
    }

    /**
     * Shows the raw content to be imported and runs onConfirm only from the positive button; the
     * negative button just closes the dialog.
     */
    private void confirmExternalImport(String content, Runnable onConfirm) {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setTitle("添加订阅");
        dialog.setMessage("是否添加以下订阅？\n\n" + content);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "添加", (d, w) -> onConfirm.run());
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> {});
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
    }

    /**
     * Imports each link of a JSON array by kind: share-format text first, then plain tvbox-type
     * URLs, and anything else as an encoded subscription link.
     */
    private void importLinkArray(String linkArrayParam) {
        boolean added = false;
        try {
            org.json.JSONArray linksArray = new org.json.JSONArray(linkArrayParam);
            for (int i = 0; i < linksArray.length(); i++) {
                String link = linksArray.getString(i);
                // Share-format links yield a URL and a name; an empty URL skips the entry, and
                // continue keeps it from also being treated as a plain URL.
                if (TvBoxSubscribeHelper.isShareFormat(link)) {
                    String url = TvBoxSubscribeHelper.parseShareUrl(link);
                    String name = TvBoxSubscribeHelper.parseShareName(link);
                    if (!TextUtils.isEmpty(url)) {
                        setSubscribeFromTvBox(url, name);
                        added = true;
                    }
                    continue;
                }
                if (TvBoxSubscribeHelper.isTvBoxUrl(link)) {
                    setSubscribeFromTvBox(link, null);
                    added = true;
                } else {
                    // Encoded links are fetched asynchronously and saved by the result handler,
                    // which reloads on its own, so they do not set the added flag.
                    parseSubscribeLink(link);
                }
            }
            // Only quick-saved tvbox-type entries need this reload and reinitialise; if the array
            // fails to parse, nothing is imported.
            if (added) {
                reloadSubscriptions();
                SubscribeManager.getInstance(this).reinitialize(true);
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports a JSON array of {link, name} objects; http(s) links are saved directly as tvbox-type
     * entries and other non-empty links are decoded and fetched.
     */
    private void importSubscribes(String subscribesJson) {
        try {
            org.json.JSONArray subscribesArray = new org.json.JSONArray(subscribesJson);
            for (int i = 0; i < subscribesArray.length(); i++) {
                // Each element has its own try so a malformed element is skipped without stopping
                // the rest.
                try {
                    org.json.JSONObject subObj = subscribesArray.getJSONObject(i);
                    String link = subObj.optString("link", "");
                    String name = subObj.optString("name", "");
                    if (link.startsWith("http://") || link.startsWith("https://")) {
                        setSubscribeFromTvBox(link, name);
                    } else if (!TextUtils.isEmpty(link)) {
                        parseSubscribeLink(link);
                    }
                } catch (Exception e) {
                }
            }
            // Reload and reinitialise run even when no element was saved, as long as the array
            // itself parsed.
            reloadSubscriptions();
            SubscribeManager.getInstance(this).reinitialize(true);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops result events from reaching a destroyed activity, then the
        // subscription manager releases what it holds before the base class tears down.
        EventBus.getDefault().unregister(this);
        SubscribeManager.getInstance(getApplication()).release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Escape is treated like the back arrow and consumed; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the rows from stored data without starting remote refreshes.
     */
    public void reloadSubscriptions() {
        refreshSubscriptionList(false);
    }

    /**
     * When the stored custom data's targetVersion (default 1) differs from the app version, backs
     * it up to a file, restores both custom keys from assets and tells the user.
     */
    public void checkCustomDataVersion() {
        try {
            int targetVersion = new JSONObject(subscribePrefs.getString("customData", "{}")).optInt("targetVersion", 1);
            if (targetVersion != APPApplication.appVersion) {
                String customData = subscribePrefs.getString("customData", "");
                // The file name carries the old version, e.g. targetVersion 3 gives
                // "customData3.txt" in the app's external "备份" files directory; a later backup for
                // the same version replaces it.
                File backupFile = new File(getExternalFilesDir("备份"), "customData" + targetVersion + ".txt");
                try (FileOutputStream stream = new FileOutputStream(backupFile)) {
                    stream.write(customData.getBytes());
                    stream.flush();
                }
                // Both custom info and custom data are reset together so the pair stays matched to
                // the bundled defaults.
                SharedPreferences.Editor editor = subscribePrefs.edit();
                editor.putString("customInfo", AssetReader.readAssetText(this, "json/customInfo.json"));
                editor.putString("customData", AssetReader.readAssetText(this, "json/customData.json"));
                editor.apply();
                AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
                dialog.setTitle("温馨提醒");
                // The shown path drops the primary-storage prefix so it reads relative to the
                // user-visible storage root.
                dialog.setMessage("没用过自定义的请忽略此弹窗。\n\n您之前的自定义数据不适用于当前版本，已为您备份至：\n"
                        + getExternalFilesDir("备份").getAbsolutePath().replace("/storage/emulated/0", "")
                        + "\n重新添加请按新版本格式修改您的自定义数据。");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", (d, w) -> {});
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the add dialog; the typed text is checked and routed by onAddSubscribeStart.
     */
    public void showAddSubscriptionDialog() {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setTitle("添加订阅");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_subscribe, null);
        Button startButton = dialogView.findViewById(R.id.dialog_add_subscribe_start);
        startButton.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        // The dialog is stored on the button so the click handler can dismiss it without another
        // reference.
        startButton.setTag(dialog);
        startButton.setOnClickListener(v -> onAddSubscribeStart(dialogView, v));
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Accepts one of the two custom link schemes, which are decoded and fetched, or an http(s)
     * URL, which is fetched as a tvbox-type config; anything else gets an error toast and the
     * dialog stays open.
     */
    public final void onAddSubscribeStart(View dialogView, View clicked) {
        String link = ((TextView) dialogView.findViewById(R.id.dialog_add_subscribe_url)).getText().toString();
        // Rejects empty text and text the pattern matches as starting with whitespace, which lands
        // on the warning toast at the end.
        if (!link.equals("") && !link.matches("\\s+.*")) {
            if (!link.startsWith("EkanPro://") && !link.startsWith("EkanPlus://")) {
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    Toast.makeText(this, "非订阅数据，无法添加！\n支持：EkanPro/EkanPlus 链接、TVBox HTTP 链接", Toast.LENGTH_LONG).show();
                    return;
                }
                // The URL is fetched asynchronously; the source selection dialog opens later from
                // the result handler.
                fetchTvBoxUrl(link);
            } else {
                // After a scheme link is handed off, the clipboard is cleared; if no clipboard
                // service is available the method returns before dismissing the dialog.
                parseSubscribeLink(link);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    return;
                }
                // Clear the clipboard so the same link is not offered again
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
            ((AlertDialogWrapper) clicked.getTag()).dismiss();
            return;
        }
        Toast.makeText(this, "不能以空格或换行开头！", Toast.LENGTH_LONG).show();
    }

    /**
     * Only the change from 0 to 1 swaps the add button for the indicator, so overlapping requests
     * keep a single indicator.
     */
    public void showLoading() {
        loadingCount++;
        if (loadingCount == 1) {
            loadingIndicator.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of showLoading: reaching zero restores the add button and then fetches the remote
     * subscription config. Example: two pending fetches give a count of 2; the first completion
     * leaves 1 and the indicator stays; the second brings it to 0 and triggers the remote load.
     */
    public void hideLoading() {
        loadingCount--;
        if (loadingCount == 0) {
            loadingIndicator.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            fetchRemoteSubscriptions();
        }
    }

    /**
     * Opens the editor for one entry of the JSON stored under sourcePool; if the entry or, for
     * non-custom entries, its "subscribeLinkObject" is missing, the JSONException is caught and
     * nothing opens.
     */
    public void openSubscriptionEditor(String sourcePool, String name) {
        try {
            JSONObject subscription = new JSONObject(subscribePrefs.getString(sourcePool, "{}")).getJSONObject(name);
            String infoJson = subscription.toString();
            Intent intent = new Intent(this, AppSubscribeIndexActivity.class);
            intent.putExtra("dataIndex", sourcePool);
            intent.putExtra("name", name);
            // The custom entry has no link object, so only regular subscriptions pass one to the
            // editor.
            if (!name.equals("customInfo")) {
                intent.putExtra("subscribeLinkObject", subscription.getJSONObject("subscribeLinkObject").toString());
            }
            intent.putExtra("info", infoJson);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the remote "subscribe" config and merges it into stored data through
     * applyRemoteUpdate; failures are ignored and the list stays as stored.
     */
    public void fetchRemoteSubscriptions() {
        ConfigManager.getInstance(this).loadConfig("subscribe", new ObjectCallback() {
            public void onSubscribeLoaded(JSONObject json) {
                applyRemoteUpdate(json);
            }

            @Override
            public void onSuccess(Object result) {
                onSubscribeLoaded((JSONObject) result);
            }

            @Override
            public void onFailure(String errorReason) {}
        });
    }

    /**
     * Clears and rebuilds every row in the stored key order. With loadRemote true, each entry
     * whose targetVersion differs from the app version is re-fetched from its stored URL under
     * request code 2.
     */
    public void refreshSubscriptionList(boolean loadRemote) {
        listLayout.removeAllViews();
        try {
            // A missing key parses as an empty object and yields an empty list.
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            Iterator<String> keys = subscribeInfo.keys();
            LayoutInflater inflater = getLayoutInflater();
            ColorStateList themeColor = ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[2]);
            ColorStateList grayColor = ColorStateList.valueOf(Color.parseColor("#33000000"));

            // An entry without "author" or "contact" throws here, ending the loop, so rows after
            // it are not shown.
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject subscription = subscribeInfo.getJSONObject(name);
                String author = subscription.getString("author");
                String contact = subscription.getString("contact");
                View itemView = inflater.inflate(R.layout.item_subscribe, listLayout, false);
                itemView.setOnLongClickListener(this);
                ((TextView) itemView.findViewById(R.id.item_subscribe_name)).setText(name);
                ((TextView) itemView.findViewById(R.id.item_subscribe_author)).setText("作者：" + author);
                ((TextView) itemView.findViewById(R.id.item_subscribe_contact)).setText("联系：" + contact);
                SwitchCompat toggle = itemView.findViewById(R.id.item_subscribe_switch);
                toggle.setTag(name);
                // Missing "usable" counts as enabled; the state is set before the listener is
                // attached so building the list does not write back.
                toggle.setChecked(subscription.optBoolean("usable", true));
                toggle.setThumbTintList(themeColor);
                toggle.setTrackTintList(grayColor);
                // The switch's tag holds the entry name, which onCheckedChanged uses to find the
                // entry.
                toggle.setOnCheckedChangeListener(this);
                itemView.findViewById(R.id.item_subscribe_logo).setBackgroundTintList(themeColor);
                listLayout.addView(itemView);

                // Entries built for another app version are shown switched off; this
                // setChecked(false) fires the listener, which sees the version mismatch and
                // returns without writing.
                int targetVersion = subscription.optInt("targetVersion", 1);
                if (APPApplication.appVersion != targetVersion) {
                    if (loadRemote) {
                        showLoading();
                        // Each refresh raises the loading count; the result or failure handler, or
                        // a fallback request, must lower it again.
                        remoteLoader.fetch(2, subscription.getString("url"),
                                WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn,
                                subscription.getJSONObject("subscribeLinkObject"), 0);
                    }
                    toggle.setChecked(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a link from one of the two custom schemes into a JSON link object, starts fetching
     * its "default" URL under request code 0 and returns the object's "name", or "" if absent.
     * Unknown schemes and decode or JSON errors show a toast and return null.
     */
    public String parseSubscribeLink(String link) {
        try {
            // Takes everything after the first "://", trimmed; a link with no "://" has indexOf
            // -1, so the substring starts at index 2.
            String encoded = link.substring(link.indexOf("://") + 3).trim();
            String decoded = null;

            if (link.startsWith("EkanPlus://")) {
                decoded = LinkCodec.decode(encoded);
            } else if (link.startsWith("EkanPro://")) {
                decoded = Base64Codec.decode(encoded);
            }

            if (decoded != null) {
                JSONObject subscribeLinkObject = new JSONObject(decoded);
                // Raised before the request so saveSubscription or the failure path can lower it
                // when the result arrives.
                showLoading();
                remoteLoader.getWebCodeWithData(0, subscribeLinkObject.getString("default"), subscribeLinkObject);
                return subscribeLinkObject.optString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(this, "订阅连接异常，请检查！", Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Turns fetched subscription JSON into a stored entry under the link object's "name",
     * replacing any entry with that name. The content must contain "author" and "contact", or an
     * error toast is shown and nothing is written.
     */
    public void saveSubscription(String url, String content, JSONObject subscribeLinkObject) {
        try {
            String name = subscribeLinkObject.getString("name");
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            JSONObject subscription = new JSONObject(content);
            JSONObject entry = new JSONObject();
            entry.put("targetVersion", subscription.optInt("targetVersion", 1));
            entry.put("author", subscription.getString("author"));
            entry.put("contact", subscription.getString("contact"));
            entry.put("url", url);
            // The link object is kept so the entry can be refreshed, shared or re-encoded later.
            entry.putOpt("subscribeLinkObject", subscribeLinkObject);
            JSONArray unitArray = new JSONArray();
            for (String unitKey : UNIT_KEYS) {
                if (subscription.has(unitKey)) {
                    unitArray.put(unitKey);
                }
            }
            entry.put("unit", unitArray);
            // No "usable" flag is written, so new entries read as enabled through the optBoolean
            // default elsewhere.
            subscribeInfo.putOpt(name, entry);
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据异常，请确保是易看Pro专用订阅！", Toast.LENGTH_LONG).show();
        }
        // Lowered on both success and failure, balancing the showLoading from parseSubscribeLink.
        hideLoading();
        reloadSubscriptions();
    }

    /**
     * Only updates preferences; callers that need the row to disappear must reload the list
     * themselves.
     */
    public void removeSubscription(String name) {
        try {
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            subscribeInfo.remove(name);
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the remote config into stored entries. The "forbid" rule runs every time; "close",
     * "open" and "sort" run only when the remote "update" tag differs from the stored one.
     * Example: stored "a", remote "b" runs all four and stores "b"; the next load with "b" runs
     * only "forbid".
     */
    public void applyRemoteUpdate(JSONObject remoteConfig) {
        try {
            // A remote config without "update" throws here, so nothing is merged or saved.
            String updateTag = remoteConfig.getString("update");
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            JSONObject merged = JsonMerger.applyRule(this, "forbid", remoteConfig, subscribeInfo);
            String localUpdate = subscribePrefs.getString("update", "");
            if (!localUpdate.equals(updateTag)) {
                merged = JsonMerger.applyRule(this, "close", remoteConfig, merged);
                merged = JsonMerger.applyRule(this, "open", remoteConfig, merged);
                merged = JsonMerger.applyRule(this, "sort", remoteConfig, merged);
            }
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("update", updateTag);
            editor.putString("subscribeInfo", merged.toString());
            editor.apply();
            reloadSubscriptions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a row switch change. Entries for another app version cannot be turned on; turning on a
     * tvbox-type entry may first turn off others to stay within the configured maximum.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        try {
            String name = (String) button.getTag();
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            JSONObject subscription = subscribeInfo.getJSONObject(name);
            // A refused switch-on is reset to off; that reset comes back here with checked false
            // and returns without writing.
            if (subscription.optInt("targetVersion", 1) != APPApplication.appVersion) {
                if (checked) {
                    button.setChecked(false);
                    Toast.makeText(this, name + " 版本不适用，请联系订阅作者升级！", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The limit comes from "maxTvboxSubscriptions" in the "setting" preferences, default
            // 3, and counts other tvbox-type entries that are enabled, in stored order.
            if (checked && "tvbox".equals(subscription.optString("type"))) {
                int maxTvbox = XmlPreferences.open(this, "setting").getInt("maxTvboxSubscriptions", 3);
                java.util.List<String> enabledTvbox = new java.util.ArrayList<>();
                Iterator<String> keys = subscribeInfo.keys();
                while (keys.hasNext()) {
                    String n = keys.next();
                    JSONObject sub = subscribeInfo.getJSONObject(n);
                    if ("tvbox".equals(sub.optString("type")) && sub.optBoolean("usable", true) && !n.equals(name)) {
                        enabledTvbox.add(n);
                    }
                }
                // Closes the earliest enabled ones until there is room for this one. Example:
                // limit 3 with X, Y and Z enabled closes X, leaving two plus this entry.
                while (enabledTvbox.size() >= maxTvbox && !enabledTvbox.isEmpty()) {
                    String closeName = enabledTvbox.remove(0);
                    subscribeInfo.getJSONObject(closeName).put("usable", false);
                    Toast.makeText(this, "已自动关闭: " + closeName + " (超出上限" + maxTvbox + "个)", Toast.LENGTH_SHORT).show();
                }
            }
            // Written through the same parsed object, so entries closed above are saved in the
            // same apply.
            subscription.putOpt("usable", checked);
            subscribeInfo.putOpt(name, subscription);
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
            // Reloads only when other switches may have been turned off, so their rows show the
            // new state.
            if ("tvbox".equals(subscription.optString("type")) && checked) {
                reloadSubscriptions();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A row long press returns true to consume the event; the header long press shows its menu and
     * returns false.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.activity_subscribe_custom:
                showOptionsMenu();
                break;
            case R.id.item_subscribe_parent:
                subscribeParentOnLongClick(view);
                return true;
        }
        return false;
    }

    /**
     * Header long-press menu; the chosen position goes to onOptionChosen.
     */
    public void showOptionsMenu() {
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("请选择：");
        builder.setItems(OPTIONS_MENU_ITEMS, (dialog, which) -> onOptionChosen(dialog, which));
        builder.create().show();
    }

    /**
     * Runs the header menu action for the chosen position, in the order of OPTIONS_MENU_ITEMS.
     */
    public final void onOptionChosen(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                startActivity(new Intent(this, AppCustomJsonActivity.class));
                break;
            // Pretty-prints the custom data, copies it to the clipboard and also offers a share
            // chooser; if the key is absent the bundled asset is used.
            case 1:
                String customDataJson = subscribePrefs.getString("customData",
                        AssetReader.readAssetText(this, "json/customData.json"));
                try {
                    JSONObject dataObject = new JSONObject(customDataJson);
                    // Converting through a LinkedHashMap keeps the original key order in the
                    // pretty-printed output.
                    LinkedHashMap<String, Object> dataMap = JSON.parseObject(dataObject.toString(),
                            new TypeReference<LinkedHashMap<String, Object>>() {});
                    String formatted = JSON.toJSONString(dataMap, SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("自定义数据分享", formatted);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, formatted);
                    startActivity(Intent.createChooser(shareIntent, "自定义数据分享"));
                } catch (JSONException | ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            // Restores only the custom data to its bundled default; custom info is left as it is.
            case 2:
                SharedPreferences.Editor editor = subscribePrefs.edit();
                editor.putString("customData", AssetReader.readAssetText(this, "json/customData.json"));
                editor.apply();
                Toast.makeText(this, "已还原为默认数据！", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                showAddSubscriptionDialog();
                break;
            case 4:
                setAllSubscriptionsEnabled(true);
                break;
            case 5:
                setAllSubscriptionsEnabled(false);
                break;
        }
    }

    /**
     * Remembers the pressed row's name and shows the menu variant that matches its type.
     */
    public void subscribeParentOnLongClick(View view) {
        selectedKey = ((TextView) view.findViewById(R.id.item_subscribe_name)).getText().toString();
        boolean isTvBox = isTvBoxEntry(selectedKey);
        String[] menuItems = isTvBox ? LONG_PRESS_MENU_ITEMS_TVBOX : LONG_PRESS_MENU_ITEMS;

        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("请选择：");
        // The isTvBox flag is captured so the handler can map positions from the shorter menu.
        builder.setItems(menuItems, (dialog, which) -> onLongClickMenuChosen(isTvBox, dialog, which));
        builder.create().show();
    }

    /**
     * Applies a row menu action to selectedKey. Delete, move and clear-all fall through to the
     * shared save and reload at the end; QR, share and the enable-all/disable-all actions return
     * or show a dialog and do not write here.
     */
    public final void onLongClickMenuChosen(boolean isTvBox, DialogInterface dialog, int which) {
        try {
            // The TVBox menu has no QR code entry, so entries from index 4 on are shifted by one
            int actionIndex = (!isTvBox || which < 4) ? which : which + 1;
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            // Looked up before the switch, so if selectedKey is no longer stored every action is
            // skipped by the catch.
            JSONObject subscription = subscribeInfo.getJSONObject(selectedKey);
            // Example: in the tvbox menu position 4 is the link-share label and becomes action 5,
            // and its last position 7 becomes action 8.
            switch (actionIndex) {
                case 0:
                    subscribeInfo.remove(selectedKey);
                    break;
                case 1:
                    subscribeInfo = reorderSubscriptions(subscribeInfo, true, true);
                    break;
                case 2:
                    subscribeInfo = reorderSubscriptions(subscribeInfo, false, true);
                    break;
                case 3:
                    subscribeInfo = reorderSubscriptions(subscribeInfo, false, false);
                    break;
                case 4:
                    View qrView = getLayoutInflater().inflate(R.layout.dialog_qrcode, null);
                    ImageView qrImage = qrView.findViewById(R.id.dialog_qrcode_image);
                    Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_ekan_pro);
                    String qrContent = "EkanPlus://" + LinkCodec.encode(subscription.getJSONObject("subscribeLinkObject").toString());
                    // Encodes the link object under the second custom scheme into a 900 by 900
                    // pixel QR bitmap with the app logo.
                    Bitmap qrBitmap = QrEncoder.encode(qrContent, 900, 900, logoBitmap);
                    qrImage.setImageBitmap(qrBitmap);
                    AlertDialogWrapper dialog2 = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
                    dialog2.setTitle(selectedKey);
                    dialog2.setView(qrView);
                    // Saving uses the entry name as the file name, so saving the same entry again
                    // overwrites the earlier image.
                    dialog2.setButton(DialogInterface.BUTTON_POSITIVE, "保存", (d, w) -> saveBitmapToFile(qrBitmap, selectedKey));
                    dialog2.show();
                    dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    break;
                case 5:
                    String shareContent;
                    String shareTitle;
                    // tvbox-type entries share their plain URL; others share the encoded link
                    // object under the second custom scheme.
                    if ("tvbox".equals(subscription.optString("type"))) {
                        shareContent = subscription.optString("url", "");
                        shareTitle = "TVBox订阅链接";
                    } else {
                        shareContent = "EkanPlus://" + LinkCodec.encode(subscription.getJSONObject("subscribeLinkObject").toString());
                        shareTitle = "EkanPlus订阅链接";
                    }
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(shareTitle, shareContent);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
                    try {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        startActivity(Intent.createChooser(shareIntent, shareTitle));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returns so sharing does not rewrite preferences or rebuild the list.
                    return;
                case 6:
                    // Clear-all replaces every entry with an empty object, which the shared save
                    // below stores.
                    subscribeInfo = new JSONObject();
                    break;
                case 7:
                    setAllSubscriptionsEnabled(true);
                    return;
                case 8:
                    setAllSubscriptionsEnabled(false);
                    return;
            }
            // Shared by delete, reorder and clear-all: store the changed object and rebuild the
            // rows.
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
            reloadSubscriptions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named after the entry in the QR directory, creating
     * parent folders as needed, then shows the saved path or a failure toast.
     */
    public final void saveBitmapToFile(Bitmap bitmap, String name) {
        File file = new File(StorageDirs.getQrDir(this), name + ".jpeg");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            }
        } catch (IOException e) {
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "位置：" + file.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a new object with the same entries but selectedKey moved to the top, or swapped one
     * place up or down. Key order is insertion order, so the object is rebuilt instead of edited
     * in place.
     */
    public JSONObject reorderSubscriptions(JSONObject subscribeInfo, boolean moveToTop, boolean moveUp) throws JSONException {
        Iterator<String> keys = subscribeInfo.keys();
        JSONObject reordered = new JSONObject();
        // Top move: selected entry first, then all other keys in their original order.
        if (moveToTop) {
            reordered.put(selectedKey, subscribeInfo.getJSONObject(selectedKey));
            while (keys.hasNext()) {
                String key = keys.next();
                if (!selectedKey.equals(key)) {
                    reordered.put(key, subscribeInfo.getJSONObject(key));
                }
            }
        } else {
            // Collects every key with its value and the selected position, then writes them back
            // with the selected entry and its neighbour swapped.
            ArrayList<KeyedEntry> items = new ArrayList<>();
            int selectedIndex = 0;
            int index = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = subscribeInfo.getJSONObject(key);
                items.add(new KeyedEntry(key, value));
                if (selectedKey.equals(key)) {
                    selectedIndex = index;
                }
                index++;
            }
            int targetIndex;
            if (moveUp) {
                // Moving up from the first place or down from the last returns the input
                // unchanged. Example: keys A, B, C with B selected and moving up gives index 1 and
                // target 0, so the result is B, A, C.
                if (selectedIndex == 0) return subscribeInfo;
                targetIndex = selectedIndex - 1;
            } else {
                if (selectedIndex == items.size() - 1) return subscribeInfo;
                targetIndex = selectedIndex + 1;
            }
            for (int i = 0; i < items.size(); i++) {
                KeyedEntry entry;
                if (i == selectedIndex) {
                    entry = items.get(targetIndex);
                } else if (i == targetIndex) {
                    entry = items.get(selectedIndex);
                } else {
                    entry = items.get(i);
                }
                reordered.put(entry.getKey(), entry.getValue());
            }
        }
        return reordered;
    }

    /**
     * Delegates the type check to TvBoxSubscribeHelper using the entry name.
     */
    public final boolean isTvBoxEntry(String name) {
        return TvBoxSubscribeHelper.isTvBoxSubscription(this, name);
    }

    /**
     * Shows a read-only summary of a tvbox-type entry, its URL and chosen sources, with buttons to
     * open its config center or choose sources again.
     */
    public final void showSubscriptionInfo(String name) {
        try {
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            JSONObject subscription = subscribeInfo.getJSONObject(name);
            String url = subscription.optString("url", "");
            // An absent or empty "selectedSources" array is shown as all sources selected.
            org.json.JSONArray selectedArr = subscription.optJSONArray("selectedSources");

            StringBuilder info = new StringBuilder();
            info.append("类型：TVBox 订阅\n\n");
            info.append("链接：\n").append(url).append("\n\n");
            if (selectedArr != null && selectedArr.length() > 0) {
                info.append("已选源 (").append(selectedArr.length()).append(" 个)：\n");
                for (int i = 0; i < selectedArr.length(); i++) {
                    info.append("  ").append(i + 1).append(". ").append(selectedArr.getString(i)).append("\n");
                }
            } else {
                info.append("已选源：全部\n");
            }

            // Entries without the flag default to true, so the config-center button is shown for
            // them.
            boolean hasConfigCenter = subscription.optBoolean("hasConfigCenter", true);

            AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
            dialog.setTitle(name);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_subscribe, null);
            TextView urlView = dialogView.findViewById(R.id.dialog_add_subscribe_url);
            urlView.setText(info.toString());
            urlView.setFocusable(false);
            urlView.setClickable(false);

            // The add dialog layout is reused: its start button is swapped for a horizontal button
            // row at the same position in its parent.
            Button deleteButton = dialogView.findViewById(R.id.dialog_add_subscribe_start);
            ViewGroup buttons = (ViewGroup) deleteButton.getParent();
            int deleteIndex = buttons.indexOfChild(deleteButton);
            buttons.removeView(deleteButton);
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(android.view.Gravity.END);
            buttons.addView(container, deleteIndex);

            if (hasConfigCenter) {
                Button configButton = new Button(this);
                configButton.setText("配置中心");
                configButton.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                configButton.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
                configButton.setOnClickListener(v -> onConfigCenterClick(dialog, url, v));
                container.addView(configButton);

                // A zero-width spacer with weight 1 pushes the reselect button to the right edge
                // when both buttons are present.
                View spacer = new View(this);
                container.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
            }

            Button reselectButton = new Button(this);
            reselectButton.setText("重新选择源");
            reselectButton.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
            reselectButton.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
            reselectButton.setOnClickListener(v -> onReselectSourcesClick(dialog, url, v));
            container.addView(reselectButton);

            dialog.setView(dialogView);
            dialog.show();
        } catch (JSONException e) {
            Toast.makeText(this, "读取订阅信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the info dialog and loads the config center off the UI thread.
     */
    public final void onConfigCenterClick(AlertDialogWrapper dialog, String url, View view) {
        dialog.dismiss();
        Toast.makeText(this, "正在加载配置中心...", Toast.LENGTH_SHORT).show();
        fetchConfigInBackground(url);
    }

    /**
     * Re-fetches the subscription URL; the source dialog then saves back to the same entry, found
     * by URL.
     */
    public final void onReselectSourcesClick(AlertDialogWrapper dialog, String url, View view) {
        dialog.dismiss();
        fetchTvBoxUrl(url);
    }

    /**
     * The fetch below uses blocking network calls, so it runs on a new thread.
     */
    public final void fetchConfigInBackground(String url) {
        new Thread(() -> fetchConfigCenter(url)).start();
    }

    /**
     * Runs on a worker thread: fetches and decodes the config, keeps sources flagged configCenter
     * and loads one directly or offers a chooser. Every user-facing result is posted with
     * runOnUiThread, and any exception is reported the same way.
     */
    public final void fetchConfigCenter(String url) {
        try {
            // Blocking HTTP fetch of the raw config body.
            String body = com.github.ralmelia.net.OkHttp.string(url);
            String baseUrl = TvBoxConverter.getBaseUrl(url);
            String config = TvBoxConverter.decryptConfig(url, body);

            if (config == null || config.isEmpty()) {
                runOnUiThread(this::showFetchFailed);
                return;
            }
            TvBoxConverter.ParseResult result = TvBoxConverter.parseTvBoxConfig(config, baseUrl);

            if (!result.isSuccess()) {
                runOnUiThread(this::showParseFailed);
                return;
            }
            java.util.List<TvBoxConverter.SourceInfo> cspSources = new java.util.ArrayList<>();
            // result.sources is a raw list cast to SourceInfo here.
            for (TvBoxConverter.SourceInfo source : (List<TvBoxConverter.SourceInfo>) result.sources) {
                if (source.configCenter) {
                    cspSources.add(source);
                }
            }

            if (cspSources.isEmpty()) {
                runOnUiThread(this::showNoConfigCenter);
                return;
            }

            // With several config-center sources the user picks one on the UI thread; with exactly
            // one it loads straight away.
            if (cspSources.size() > 1) {
                runOnUiThread(() -> showConfigCenterChooser(cspSources));
            } else {
                loadSpiderInBackground(cspSources.get(0));
            }
        } catch (Exception e) {
            runOnUiThread(() -> showConfigCenterError(e));
        }
    }

    /**
     * Spider creation and home calls block, so they run on their own thread.
     */
    public final void loadSpiderInBackground(TvBoxConverter.SourceInfo source) {
        new Thread(() -> loadSpiderAndHome(source)).start();
    }

    /**
     * Runs on a worker thread. Loads the spider for the source and picks the first usable view:
     * home items with an "action", then home categories, then home videos, then the home "msg",
     * else a no-items toast.
     */
    public final void loadSpiderAndHome(TvBoxConverter.SourceInfo source) {
        // Paired with releaseLoader in finally so every exit, including early returns and
        // exceptions, releases it.
        APPApplication.acquireLoader();
        try {
            String ext = source.ext != null ? source.ext.toString() : "";
            // Uses the source's class name when set, otherwise its group, as the API name passed
            // to the loader.
            String apiName = source.className != null ? source.className : source.group;
            com.github.ralmelia.crawler.Spider spider =
                com.cyriro.hghkf.VideoSearcher.JarEngine.JarLoader.getInstance(this)
                    .getSpiderSimple(source.group, apiName, ext, null);

            // A null or placeholder spider means loading failed, so no home content is requested.
            if (spider == null || spider instanceof com.github.ralmelia.crawler.SpiderNull) {
                runOnUiThread(this::showSpiderInitFailed);
                return;
            }
            String homeResult = spider.homeContent(true);

            if (homeResult == null || homeResult.isEmpty()) {
                runOnUiThread(this::showEmptyConfig);
                return;
            }

            org.json.JSONObject homeObj = new org.json.JSONObject(homeResult);
            org.json.JSONArray homeList = homeObj.optJSONArray("list");
            // The home list is shown directly only if at least one item has a non-empty "action";
            // otherwise the method falls through to the category check.
            if (homeList != null && homeList.length() > 0) {
                boolean hasActionItems = false;
                for (int i = 0; i < homeList.length(); i++) {
                    org.json.JSONObject item = homeList.optJSONObject(i);
                    if (item != null && !item.optString("action", "").isEmpty()) {
                        hasActionItems = true;
                        break;
                    }
                }
                if (hasActionItems) {
                    runOnUiThread(() -> openCategoryImport(spider, source, homeList));
                    return;
                }
            }

            // Categories need the spider's default config file, so it is created first if missing
            // or empty.
            org.json.JSONArray classArr = homeObj.optJSONArray("class");
            if (classArr != null && classArr.length() > 0) {
                ensureDefaultConfig();
                final org.json.JSONArray finalClassArr = classArr;
                runOnUiThread(() -> openClassCategoryDialog(spider, source, finalClassArr));
                return;
            }

            // Errors here are ignored so the message and no-items fallbacks below still run.
            try {
                String videoResult = spider.homeVideoContent();
                if (videoResult != null && !videoResult.isEmpty()) {
                    org.json.JSONArray videoArr = new org.json.JSONObject(videoResult).optJSONArray("list");
                    if (videoArr != null && videoArr.length() > 0) {
                        runOnUiThread(() -> openCategoryImportAlt(spider, source, videoArr));
                        return;
                    }
                }
            } catch (Exception ignored) {}

            String msg = homeObj.optString("msg", "");
            if (!msg.isEmpty()) {
                runOnUiThread(() -> showMessage(msg));
            } else {
                runOnUiThread(this::showNoConfigItems);
            }

        } catch (Exception e) {
            runOnUiThread(() -> showConfigCenterLoadError(e));
        } finally {
            // Runs on every exit from the try, balancing acquireLoader.
            APPApplication.releaseLoader();
        }
    }

    /**
     * These toast helpers run on the UI thread; the worker threads post them with runOnUiThread.
     */
    public final void showFetchFailed() {
        Toast.makeText(this, "获取配置失败", Toast.LENGTH_SHORT).show();
    }

    public final void showParseFailed() {
        Toast.makeText(this, "解析失败", Toast.LENGTH_SHORT).show();
    }

    public final void showNoConfigCenter() {
        Toast.makeText(this, "未找到配置中心源", Toast.LENGTH_SHORT).show();
    }

    public final void showConfigCenterError(Exception e) {
        Toast.makeText(this, "配置中心加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public final void showSpiderInitFailed() {
        Toast.makeText(this, "配置中心 Spider 初始化失败", Toast.LENGTH_SHORT).show();
    }

    public final void showEmptyConfig() {
        Toast.makeText(this, "配置中心无内容", Toast.LENGTH_SHORT).show();
    }

    public final void showNoConfigItems() {
        Toast.makeText(this, "配置中心无配置项", Toast.LENGTH_SHORT).show();
    }

    public final void showConfigCenterLoadError(Exception e) {
        Toast.makeText(this, "配置中心加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public final void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Lists config-center sources as "name (group)"; the chosen position indexes the same list.
     */
    public final void showConfigCenterChooser(java.util.List<TvBoxConverter.SourceInfo> sources) {
        String[] names = new String[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            names[i] = sources.get(i).name + " (" + sources.get(i).group + ")";
        }
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("选择配置中心");
        builder.setItems(names, (dialog, which) -> onConfigCenterPicked(sources, dialog, which));
        builder.create().show();
    }

    /**
     * Starts loading the picked source on a worker thread after a loading toast.
     */
    public final void onConfigCenterPicked(java.util.List<TvBoxConverter.SourceInfo> sources, DialogInterface dialog, int which) {
        Toast.makeText(this, "加载中...", Toast.LENGTH_SHORT).show();
        loadSpiderInBackground(sources.get(which));
    }

    /**
     * Home items with actions and home video items (below) share the same list dialog; only the
     * data source differs.
     */
    public final void openCategoryImport(com.github.ralmelia.crawler.Spider spider, TvBoxConverter.SourceInfo source, org.json.JSONArray categories) {
        showCategoryImportDialog(spider, source.name, categories);
    }

    public final void openClassCategoryDialog(com.github.ralmelia.crawler.Spider spider, TvBoxConverter.SourceInfo source, org.json.JSONArray classArr) {
        showCategoryListDialog(spider, source.name, classArr);
    }

    public final void openCategoryImportAlt(com.github.ralmelia.crawler.Spider spider, TvBoxConverter.SourceInfo source, org.json.JSONArray videoArr) {
        showCategoryImportDialog(spider, source.name, videoArr);
    }

    /**
     * Bottom sheet listing the spider's categories; tapping one loads its first page and replaces
     * the list with that category's items.
     */
    public final void showCategoryListDialog(com.github.ralmelia.crawler.Spider spider, String sourceName, org.json.JSONArray classArr) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tvbox_import, null);
        dialog.setContentView(dialogView);

        // Opens fully expanded and skips the collapsed state; dragging is limited to the handle
        // and title areas.
        View sheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            // The import button is reused as a close button, and the select-all and name controls
            // are hidden because this view only browses.
            setupDragHandle(dialogView, behavior);
        }

        int accentColor = (Integer) ThemeColors.getTheme(themeIndex)[1];
        TextView title = dialogView.findViewById(R.id.tvbox_import_title);
        title.setText("配置中心");
        TextView infoText = dialogView.findViewById(R.id.tvbox_import_info);
        infoText.setText(sourceName + " · 点击分类查看配置项");

        dialogView.findViewById(R.id.btn_select_all).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tvbox_subscribe_name).setVisibility(View.GONE);

        android.widget.Button importBtn = dialogView.findViewById(R.id.btn_import);
        importBtn.setText("关闭");
        android.graphics.drawable.GradientDrawable bgCloseBtn = new android.graphics.drawable.GradientDrawable();
        bgCloseBtn.setColor(accentColor);
        bgCloseBtn.setCornerRadius(dp(8));
        importBtn.setBackground(bgCloseBtn);
        importBtn.setOnClickListener(v -> dialog.dismiss());

        NestedScrollView scrollView = dialogView.findViewById(R.id.tvbox_source_scroll);
        LinearLayout container = dialogView.findViewById(R.id.tvbox_source_container);

        // After the first layout the scroll area is capped at 60% of screen height. Example: a
        // 2400 px tall screen caps it at 1440 px.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
        scrollView.post(() -> {
            if (scrollView.getHeight() > maxHeight) {
                scrollView.getLayoutParams().height = maxHeight;
                scrollView.requestLayout();
            }
        });

        // Entries that are not objects, or lack "type_id" or "type_name", are skipped.
        for (int i = 0; i < classArr.length(); i++) {
            try {
                org.json.JSONObject cls = classArr.optJSONObject(i);
                if (cls == null) continue;
                String typeId = cls.optString("type_id", "");
                String typeName = cls.optString("type_name", "");
                if (typeId.isEmpty() || typeName.isEmpty()) continue;

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(16), dp(14), dp(16), dp(14));
                row.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);

                TextView catName = new TextView(this);
                catName.setText(typeName);
                catName.setTextSize(16);
                catName.setTextColor(Color.parseColor("#333333"));
                catName.setTypeface(null, android.graphics.Typeface.BOLD);
                catName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(catName);

                TextView arrow = new TextView(this);
                arrow.setText("›");
                arrow.setTextSize(20);
                arrow.setTextColor(Color.parseColor("#CCCCCC"));
                row.addView(arrow);

                // Each row's listener receives the spider, the shared container and the full
                // category array so a back action can rebuild this list.
                row.setOnClickListener(new CategoryClickListener(this, catName, accentColor, arrow, spider, typeId, container, dialog, sourceName, classArr, typeName, infoText));

                container.addView(row);

                if (i < classArr.length() - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
                    LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                    divParams.setMargins(dp(16), 0, dp(16), 0);
                    divider.setLayoutParams(divParams);
                    container.addView(divider);
                }
            } catch (Exception ignored) {}
        }

        dialog.show();
    }

    /**
     * Marks the tapped category as loading with the accent colour and "...", then loads its
     * content on a worker thread.
     */
    public final void onCategoryClick(TextView catName, int accentColor, TextView arrow, com.github.ralmelia.crawler.Spider spider, String typeId, LinearLayout container, BottomSheetDialog dialog, String sourceName, org.json.JSONArray classArr, String categoryName, TextView infoText) {
        catName.setTextColor(accentColor);
        arrow.setText("...");
        new Thread(() -> loadCategoryContent(spider, typeId, container, accentColor, dialog, sourceName, classArr, categoryName, infoText, catName, arrow)).start();
    }

    /**
     * Runs on a worker thread; fetches page "1" of the category with no filter and an empty extend
     * map, then posts the result, an empty notice or an error to the UI thread.
     */
    public final void loadCategoryContent(com.github.ralmelia.crawler.Spider spider, String typeId, LinearLayout container, int accentColor, BottomSheetDialog dialog, String sourceName, org.json.JSONArray classArr, String categoryName, TextView infoText, TextView catName, TextView arrow) {
        APPApplication.acquireLoader();
        try {
            // Paired with releaseLoader in finally, like loadSpiderAndHome.
            String contentResult = spider.categoryContent(typeId, "1", false, new HashMap<>());
            if (contentResult == null || contentResult.isEmpty()) {
                runOnUiThread(() -> showCategoryEmpty(catName, arrow, categoryName));
                return;
            }
            org.json.JSONArray items = new org.json.JSONObject(contentResult).optJSONArray("list");
            if (items == null || items.length() == 0) {
                runOnUiThread(() -> showCategoryEmpty(catName, arrow, categoryName));
                return;
            }
            runOnUiThread(() -> populateCategorySection(container, accentColor, dialog, spider, sourceName, classArr, typeId, items, categoryName, infoText));
        } catch (Exception e) {
            runOnUiThread(() -> showCategoryError(catName, arrow, e));
        } finally {
            APPApplication.releaseLoader();
        }
    }

    /**
     * Restores the row's normal colour and arrow after a failed load so it can be tapped again.
     */
    public final void showCategoryError(TextView catName, TextView arrow, Exception e) {
        catName.setTextColor(Color.parseColor("#333333"));
        arrow.setText("›");
        Toast.makeText(this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public final void showCategoryEmpty(TextView catName, TextView arrow, String categoryName) {
        catName.setTextColor(Color.parseColor("#333333"));
        arrow.setText("›");
        Toast.makeText(this, categoryName + " 无配置项", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the category list in the same sheet with a back row, the category title and one row
     * per item, then updates the header count.
     */
    public final void populateCategorySection(LinearLayout container, int accentColor, BottomSheetDialog dialog, com.github.ralmelia.crawler.Spider spider, String sourceName, org.json.JSONArray classArr, String typeId, org.json.JSONArray items, String categoryName, TextView infoText) {
        container.removeAllViews();

        // Back closes this sheet and opens a fresh category list built from the saved category
        // array.
        addBackRow(container, accentColor, () -> dismissAndShowCategories(dialog, spider, sourceName, classArr));

        TextView label = new TextView(this);
        label.setText(categoryName);
        label.setTextSize(16);
        label.setTextColor(accentColor);
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        label.setPadding(dp(16), dp(4), dp(16), dp(8));
        container.addView(label);

        for (int j = 0; j < items.length(); j++) {
            try {
                org.json.JSONObject vod = items.getJSONObject(j);
                addVodItemRow(container, spider, vod, typeId, j < items.length() - 1);
            } catch (org.json.JSONException ignored) {}
        }

        // The count is the array length, including entries that failed to parse and got no row.
        infoText.setText(categoryName + " · " + items.length() + " 个配置项");
    }

    public final void dismissAndShowCategories(BottomSheetDialog dialog, com.github.ralmelia.crawler.Spider spider, String sourceName, org.json.JSONArray classArr) {
        dialog.dismiss();
        showCategoryListDialog(spider, sourceName, classArr);
    }

    /**
     * Adds a tappable "‹ " row with the back label that runs onBack.
     */
    public final void addBackRow(LinearLayout container, int accentColor, Runnable onBack) {
        LinearLayout backRow = new LinearLayout(this);
        backRow.setOrientation(LinearLayout.HORIZONTAL);
        backRow.setPadding(dp(12), dp(8), dp(12), dp(8));
        backRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        backRow.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
        TextView backText = new TextView(this);
        backText.setText("‹ ");
        backText.setTextSize(18);
        backText.setTextColor(accentColor);
        TextView backLabel = new TextView(this);
        backLabel.setText("返回分类");
        backLabel.setTextSize(14);
        backLabel.setTextColor(accentColor);
        backRow.addView(backText);
        backRow.addView(backLabel);
        backRow.setOnClickListener(v -> onBack.run());
        container.addView(backRow);
    }

    /**
     * Adds one item row with name and optional remarks; a tap runs the item's "action", or its
     * "vod_id" when there is no action. Rows with neither are not clickable.
     */
    public final void addVodItemRow(LinearLayout container, com.github.ralmelia.crawler.Spider spider, org.json.JSONObject vod, String typeId, boolean showDivider) {
        String vodName = vod.optString("vod_name", "");
        String vodRemarks = vod.optString("vod_remarks", "");
        String vodAction = vod.optString("action", "");
        String vodId = vod.optString("vod_id", "");

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        row.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));

        TextView label = new TextView(this);
        label.setText(vodName);
        label.setTextSize(15);
        label.setTextColor(Color.parseColor("#333333"));
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(label);

        if (!vodRemarks.isEmpty()) {
            TextView subtitle = new TextView(this);
            subtitle.setText(vodRemarks);
            subtitle.setTextSize(12);
            subtitle.setTextColor(Color.parseColor("#999999"));
            subtitle.setPadding(0, dp(2), 0, 0);
            row.addView(subtitle);
        }

        String action = vodAction.isEmpty() ? vodId : vodAction;
        if (!action.isEmpty()) {
            // Each tap runs the spider action on a new thread; its result is not used.
            row.setOnClickListener(v -> new Thread(() -> runSpiderAction(spider, action)).start());
        }

        container.addView(row);
        if (showDivider) {
            View divider = new View(this);
            divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
            dp.setMargins(dp(16), 0, dp(16), 0);
            divider.setLayoutParams(dp);
            container.addView(divider);
        }
    }

    /**
     * Exceptions from the spider action are swallowed, so a failed action gives no feedback.
     */
    public static void runSpiderAction(com.github.ralmelia.crawler.Spider spider, String action) {
        try {
            spider.action(action);
        } catch (Exception e) {
        }
    }

    /**
     * Creates a default config.json for the spider when the file is missing or empty; an existing
     * non-empty file is left unchanged and all errors are ignored.
     */
    public final void ensureDefaultConfig() {
        try {
            // Prefers the spider library's context and falls back to the application context when
            // it is null.
            android.content.Context ctx = com.github.ralmelia.Init.context();
            if (ctx == null) ctx = getApplicationContext();
            java.io.File configFile = new java.io.File(ctx.getFilesDir(), "./config.json");
            if (!configFile.exists() || configFile.length() == 0) {
                org.json.JSONObject defaultConfig = new org.json.JSONObject();
                defaultConfig.put("version", "23.0");
                defaultConfig.put("update", "关闭");
                defaultConfig.put("danmu", "默认");
                defaultConfig.put("aliHD", "阿里原画");
                defaultConfig.put("quarkHD", "夸克原画");
                defaultConfig.put("ucHD", "UC原画");
                defaultConfig.put("block", "");
                defaultConfig.put("multi", "Go多线程");
                defaultConfig.put("PanSouURL", "https://search.example");
                defaultConfig.put("panOrder", "夸克,UC,天翼,123,百度,阿里,移动");
                defaultConfig.put("homePage", "热门电影,热播剧集,热门动漫,热播综艺,电影筛选,电视筛选,电影榜单,电视剧榜单");
                defaultConfig.put("aliThread", "128");
                defaultConfig.put("quarkThread", "16");
                defaultConfig.put("ucThread", "自动");
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(configFile)) {
                    fos.write(defaultConfig.toString().getBytes("UTF-8"));
                    fos.flush();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lists the parsed sources grouped by group with checkboxes and a name field; confirming saves
     * the selection as a tvbox-type subscription. Requires tvBoxSources to be set, which
     * processTvBoxConfig does first.
     */
    public final void showFoundSourcesDialog(String subscribeUrl, int skippedCount) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tvbox_import, null);
        dialog.setContentView(dialogView);

        View sheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            behavior.setDraggable(true);
        }

        TextView infoText = dialogView.findViewById(R.id.tvbox_import_info);
        TextView btnSelectAll = dialogView.findViewById(R.id.btn_select_all);
        NestedScrollView scrollView = dialogView.findViewById(R.id.tvbox_source_scroll);
        LinearLayout container = dialogView.findViewById(R.id.tvbox_source_container);
        android.widget.Button importBtn = dialogView.findViewById(R.id.btn_import);

        int accentColor = (Integer) ThemeColors.getTheme(themeIndex)[1];

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(accentColor);
        bg.setCornerRadius(dp(8));
        importBtn.setBackground(bg);
        importBtn.setText("添加为订阅");

        btnSelectAll.setTextColor(accentColor);
        android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
        btnBg.setColor(Color.TRANSPARENT);
        btnBg.setStroke(dp(1), accentColor);
        btnBg.setCornerRadius(dp(16));
        btnSelectAll.setBackground(btnBg);

        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.45);
        scrollView.post(() -> {
            if (scrollView.getHeight() > maxHeight) {
                scrollView.getLayoutParams().height = maxHeight;
                scrollView.requestLayout();
            }
        });

        // Skipped count comes from the parser and covers sources left out of tvBoxSources.
        infoText.setText("找到 " + tvBoxSources.size() + " 个可用源，跳过 " + skippedCount + " 个非CSP源");

        // Groups list positions by group in first-seen order, so groups appear in the order their
        // first source was parsed.
        LinkedHashMap<String, java.util.List<Integer>> groupedSources = new LinkedHashMap<>();
        for (int i = 0; i < tvBoxSources.size(); i++) {
            TvBoxConverter.SourceInfo src = (TvBoxConverter.SourceInfo) tvBoxSources.get(i);
            if (!groupedSources.containsKey(src.group)) {
                groupedSources.put(src.group, new java.util.ArrayList<Integer>());
            }
            groupedSources.get(src.group).add(i);
        }

        java.util.List<CheckBox> checkBoxes = new java.util.ArrayList<>();

        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
        };
        int[] colors = new int[]{accentColor, Color.parseColor("#CCCCCC")};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        for (Map.Entry<String, java.util.List<Integer>> entry : groupedSources.entrySet()) {
            String groupName = entry.getKey();
            java.util.List<Integer> indexes = entry.getValue();

            TextView groupHeader = new TextView(this);
            // Shows only the last path segment of a group. Example: "a/b/spider.jar" is shown as
            // "spider.jar".
            String displayName = groupName.contains("/") ? groupName.substring(groupName.lastIndexOf('/') + 1) : groupName;
            groupHeader.setText(displayName + " (" + indexes.size() + "个)");
            groupHeader.setTextColor(Color.parseColor("#666666"));
            groupHeader.setTextSize(13);
            groupHeader.setTypeface(null, android.graphics.Typeface.BOLD);
            groupHeader.setPadding(dp(4), dp(12), 0, dp(6));
            container.addView(groupHeader);

            for (final int index : indexes) {
                TvBoxConverter.SourceInfo source = (TvBoxConverter.SourceInfo) tvBoxSources.get(index);
                CheckBox cb = new CheckBox(this);
                cb.setText(source.name + " (" + source.group + ")");
                // Initial ticks follow each source's parsed searchable flag.
                cb.setChecked(source.searchable);
                cb.setTextColor(Color.parseColor("#333333"));
                cb.setTextSize(14);
                cb.setPadding(dp(8), dp(4), dp(8), dp(4));
                cb.setButtonTintList(colorStateList);
                // Ticking writes straight into the shared source list, which saveTvBoxSubscription
                // reads.
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    ((TvBoxConverter.SourceInfo) tvBoxSources.get(index)).searchable = isChecked;
                });
                container.addView(cb);
                checkBoxes.add(cb);
            }
        }

        // Starts true, so the first tap unticks every box and the label changes to the select-all
        // text.
        final boolean[] allSelected = {true};
        btnSelectAll.setOnClickListener(v -> {
            allSelected[0] = !allSelected[0];
            for (CheckBox cb : checkBoxes) {
                cb.setChecked(allSelected[0]);
            }
            btnSelectAll.setText(allSelected[0] ? "取消全选" : "全选");
        });

        EditText nameInput = dialogView.findViewById(R.id.tvbox_subscribe_name);
        importBtn.setOnClickListener(v -> onAddSubscribeConfirm(nameInput, subscribeUrl, dialog, v));
        // Dismissal by any path lowers the loading count raised in fetchTvBoxUrl.
        dialog.setOnDismissListener(d -> onSubscribeDialogDismiss(d));
        dialog.show();
    }

    /**
     * Saves first; the dialog closes only when some source is ticked, so an empty choice leaves it
     * open after saveTvBoxSubscription's warning.
     */
    public final void onAddSubscribeConfirm(EditText nameInput, String subscribeUrl, BottomSheetDialog dialog, View v) {
        boolean anySelected = false;
        for (Object item : tvBoxSources) {
            if (((TvBoxConverter.SourceInfo) item).searchable) {
                anySelected = true;
                break;
            }
        }
        saveTvBoxSubscription(subscribeUrl, nameInput.getText().toString().trim());
        if (anySelected) {
            dialog.dismiss();
        }
    }

    /**
     * Balances the showLoading from fetchTvBoxUrl once the source dialog is gone.
     */
    public final void onSubscribeDialogDismiss(android.content.DialogInterface d) {
        hideLoading();
    }

    /**
     * Stores the ticked sources of tvBoxSources as one tvbox-type entry. Reusing a URL updates the
     * existing entry, and the new entry starts disabled if enabling it would go over the tvbox
     * limit.
     */
    public final void saveTvBoxSubscription(String url, String customName) {
        try {
            JSONArray selectedNames = new JSONArray();
            Iterator iterator = tvBoxSources.iterator();
            int selectedCount = 0;
            while (iterator.hasNext()) {
                TvBoxConverter.SourceInfo source = (TvBoxConverter.SourceInfo) iterator.next();
                if (source.searchable) {
                    selectedNames.put(source.name);
                    selectedCount++;
                }
            }
            // With nothing ticked the user is warned and nothing is written.
            if (selectedCount == 0) {
                Toast.makeText(this, "请至少选择一个源！", Toast.LENGTH_SHORT).show();
                return;
            }
            TvBoxConverter.wrapSearchConfigWithParses(TvBoxConverter.buildSearchConfig(tvBoxSources, "TVBox"), tvBoxParses);
            String name = TvBoxSubscribeHelper.resolveName(customName, url);
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            // Example: the URL is stored as "A". An empty custom name reuses "A" in place; custom
            // name "B" removes "A" and stores under "B", passed through unusedName.
            String existingKey = TvBoxSubscribeHelper.findExistingKey(subscribeInfo, url);
            if (existingKey != null) {
                if (customName != null && !customName.isEmpty() && !customName.equals(existingKey)) {
                    subscribeInfo.remove(existingKey);
                } else if (customName == null || customName.isEmpty()) {
                    name = existingKey;
                }
            }
            // Names other than the reused key go through unusedName against current entries so
            // they do not overwrite an unrelated entry.
            if (!name.equals(existingKey)) {
                name = TvBoxSubscribeHelper.unusedName(subscribeInfo, name);
            }
            // Recorded so the info dialog knows whether to offer the config-center button.
            boolean hasConfigCenter = false;
            for (Object item : tvBoxSources) {
                if (((TvBoxConverter.SourceInfo) item).configCenter) {
                    hasConfigCenter = true;
                    break;
                }
            }
            JSONObject entry = TvBoxSubscribeHelper.buildSubscribeItem(url, name, selectedNames);
            entry.put("hasConfigCenter", hasConfigCenter);
            // Limit from "maxTvboxSubscriptions", default 3.
            int maxTvbox = XmlPreferences.open(this, "setting").getInt("maxTvboxSubscriptions", 3);
            int enabledOthers = TvBoxSubscribeHelper.countEnabledTvbox(subscribeInfo);
            // If the entry being replaced is itself an enabled tvbox-type entry it is not counted.
            // Example: limit 3 with 3 enabled including this one gives 2, so the entry stays
            // enabled.
            JSONObject previous = subscribeInfo.optJSONObject(name);
            if (previous != null && "tvbox".equals(previous.optString("type")) && previous.optBoolean("usable", true)) {
                enabledOthers--;
            }
            if (enabledOthers >= maxTvbox) {
                entry.put("usable", false);
            }
            subscribeInfo.put(name, entry);
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
            boolean usable = entry.optBoolean("usable", true);
            String message = "TVBox订阅添加成功！" + selectedCount + " 个源";
            Toast.makeText(this, !usable ? message + "（已达上限" + maxTvbox + "个，默认关闭）" : message, Toast.LENGTH_LONG).show();
            // Reloads rows and reinitialises the subscription manager so the saved entry is used.
            reloadSubscriptions();
            SubscribeManager.getInstance(this).reinitialize(true);
        } catch (JSONException e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Raises the loading count and fetches the URL from the network under request code 10, passing
     * the URL as data so the result handler knows which subscription it belongs to.
     */
    public final void fetchTvBoxUrl(String url) {
        pendingUrl = url;
        showLoading();
        Toast.makeText(this, "正在获取 TVBox 配置...", Toast.LENGTH_SHORT).show();
        remoteLoader.fetch(10, url,
                WebCodeGetter.FetchPolicy.NetReturn,
                url, 0);
    }

    /**
     * Decodes the fetched config; a JSON object with a non-empty "urls" array goes to the
     * multi-repository dialog, everything else to processTvBoxConfig.
     */
    public final void handleTvBoxConfig(String url, String config) {
        String baseUrl = TvBoxConverter.getBaseUrl(url);
        String decryptedConfig = TvBoxConverter.decryptConfig(url, config);

        if (TextUtils.isEmpty(decryptedConfig)) {
            Toast.makeText(this, "TVBox 配置获取失败", Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }

        try {
            org.json.JSONObject root = new org.json.JSONObject(decryptedConfig);
            // Text that is not a JSON object falls through to normal processing instead of
            // failing.
            if (root.has("urls")) {
                org.json.JSONArray urlsArray = root.getJSONArray("urls");
                if (urlsArray.length() > 0) {
                    showMultiRepoImportDialog(urlsArray);
                    return;
                }
            }
        } catch (JSONException ignored) {}

        // processTvBoxConfig or a dialog it opens lowers the loading count.
        processTvBoxConfig(url, decryptedConfig, baseUrl);
    }

    /**
     * Validates and parses the config, stores its sources and parses in the fields, then opens the
     * selection dialog. Each early exit lowers the loading count because no dialog will do it.
     */
    public final void processTvBoxConfig(String url, String config, String baseUrl) {
        if (!TvBoxConverter.isTvBoxFormat(config)) {
            Toast.makeText(this, "不是有效的 TVBox 配置格式", Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }

        TvBoxConverter.ParseResult result = TvBoxConverter.parseTvBoxConfig(config, baseUrl);
        if (!result.isSuccess()) {
            Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }

        if (result.sources.isEmpty()) {
            Toast.makeText(this, "未找到可用的 CSP JAR 源（跳过 " + result.skipped + " 个非CSP源）", Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }

        // Fields are replaced only after a successful parse with at least one source.
        tvBoxSources = result.sources;
        tvBoxParses = result.parses;

        showFoundSourcesDialog(url, result.skipped);
    }

    /**
     * Turns every entry on or off in one write. Turning on enables all non-tvbox entries and
     * tvbox-type entries only up to the limit, in stored order.
     */
    public final void setAllSubscriptionsEnabled(boolean enable) {
        try {
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            if (enable) {
                int maxTvbox = XmlPreferences.open(this, "setting").getInt("maxTvboxSubscriptions", 3);
                // Keys are copied to a list first, then each entry is updated in place.
                java.util.List<String> keys = new java.util.ArrayList<>();
                Iterator<String> keyIter = subscribeInfo.keys();
                while (keyIter.hasNext()) {
                    keys.add(keyIter.next());
                }
                int tvboxCount = 0;
                for (String key : keys) {
                    JSONObject sub = subscribeInfo.getJSONObject(key);
                    if ("tvbox".equals(sub.optString("type"))) {
                        // Example: limit 3 and five tvbox-type entries enables the first three in
                        // key order and disables the last two.
                        boolean shouldEnable = tvboxCount < maxTvbox;
                        sub.put("usable", shouldEnable);
                        if (shouldEnable) tvboxCount++;
                    } else {
                        sub.put("usable", true);
                    }
                }
            } else {
                java.util.List<String> keys = new java.util.ArrayList<>();
                Iterator<String> keyIter = subscribeInfo.keys();
                while (keyIter.hasNext()) {
                    keys.add(keyIter.next());
                }
                // Turning off clears "usable" on every entry, including the custom ones listed in
                // subscribeInfo.
                for (String key : keys) {
                    JSONObject sub = subscribeInfo.getJSONObject(key);
                    sub.put("usable", false);
                }
            }
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
            reloadSubscriptions();
            SubscribeManager.getInstance(this).reinitialize(true);
            Toast.makeText(this, enable ? "已开启全部订阅" : "已关闭全部订阅", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the repositories from a multi-repository config with checkboxes, all ticked by
     * default; the import button saves the ticked ones.
     */
    public final void showMultiRepoImportDialog(org.json.JSONArray urlsArray) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tvbox_import, null);
        dialog.setContentView(dialogView);

        View sheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }

        TextView title = dialogView.findViewById(R.id.tvbox_import_title);
        title.setText("TVBox 多仓导入");
        TextView infoText = dialogView.findViewById(R.id.tvbox_import_info);
        infoText.setText("发现 " + urlsArray.length() + " 个仓库，选择要导入的：");

        TextView btnSelectAll = dialogView.findViewById(R.id.btn_select_all);
        NestedScrollView scrollView = dialogView.findViewById(R.id.tvbox_source_scroll);
        LinearLayout container = dialogView.findViewById(R.id.tvbox_source_container);
        android.widget.Button importBtn = dialogView.findViewById(R.id.btn_import);

        dialogView.findViewById(R.id.tvbox_subscribe_name).setVisibility(View.GONE);

        int accentColor = (Integer) ThemeColors.getTheme(themeIndex)[1];
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(accentColor);
        bg.setCornerRadius(dp(8));
        importBtn.setBackground(bg);
        importBtn.setText("批量导入");

        btnSelectAll.setTextColor(accentColor);
        android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
        btnBg.setColor(Color.TRANSPARENT);
        btnBg.setStroke(dp(1), accentColor);
        btnBg.setCornerRadius(dp(16));
        btnSelectAll.setBackground(btnBg);

        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.45);
        scrollView.post(() -> {
            if (scrollView.getHeight() > maxHeight) {
                scrollView.getLayoutParams().height = maxHeight;
                scrollView.requestLayout();
            }
        });

        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
        };
        int[] colors = new int[]{accentColor, Color.parseColor("#CCCCCC")};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        java.util.List<CheckBox> checkBoxes = new java.util.ArrayList<>();
        // One flag per array position, kept in step by the checkbox listeners and read by
        // batchImportSources.
        final boolean[] selectedFlags = new boolean[urlsArray.length()];
        java.util.Arrays.fill(selectedFlags, true);

        for (int i = 0; i < urlsArray.length(); i++) {
            try {
                org.json.JSONObject repo = urlsArray.getJSONObject(i);
                // A repository without "name" gets a numbered default label starting at 1.
                String repoName = repo.optString("name", "仓库" + (i + 1));
                String repoUrl = repo.optString("url", "");

                CheckBox cb = new CheckBox(this);
                cb.setText(repoName + "\n" + repoUrl);
                cb.setChecked(true);
                cb.setTextColor(Color.parseColor("#333333"));
                cb.setTextSize(14);
                cb.setPadding(dp(8), dp(8), dp(8), dp(8));
                cb.setButtonTintList(colorStateList);
                final int index = i;
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    selectedFlags[index] = isChecked;
                });
                container.addView(cb);
                checkBoxes.add(cb);
            } catch (JSONException ignored) {}
        }

        final boolean[] allSelected = {true};
        btnSelectAll.setOnClickListener(v -> {
            allSelected[0] = !allSelected[0];
            for (CheckBox cb : checkBoxes) {
                cb.setChecked(allSelected[0]);
            }
            btnSelectAll.setText(allSelected[0] ? "取消全选" : "全选");
        });

        // The flags array is shared by reference, so the import sees the current ticks.
        importBtn.setOnClickListener(v -> batchImportSources(urlsArray, selectedFlags, dialog, v));
        // Closing the dialog lowers the loading count raised when the config was fetched.
        dialog.setOnDismissListener(d -> onImportDismiss(d));
        dialog.show();
    }

    /**
     * Adds each ticked repository as a tvbox-type entry, skipping empty URLs and URLs already
     * stored, and enables new ones only while capacity remains, then closes the dialog.
     */
    public final void batchImportSources(org.json.JSONArray sources, boolean[] selectedFlags, BottomSheetDialog dialog, View v) {
        int imported = 0;
        int enabledNew = 0;
        try {
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));

            int maxTvbox = XmlPreferences.open(this, "setting").getInt("maxTvboxSubscriptions", 3);
            // Capacity is the limit minus enabled tvbox-type entries. Example: limit 3 with one
            // enabled leaves 2, so of four new repositories the first two are enabled and the
            // other two stored off.
            int capacity = maxTvbox;
            Iterator<String> keyIter = subscribeInfo.keys();
            while (keyIter.hasNext()) {
                JSONObject existing = subscribeInfo.optJSONObject(keyIter.next());
                if (existing != null && "tvbox".equals(existing.optString("type")) && existing.optBoolean("usable", true)) {
                    capacity--;
                }
            }

            for (int i = 0; i < sources.length(); i++) {
                if (!selectedFlags[i]) continue;
                try {
                    org.json.JSONObject repo = sources.getJSONObject(i);
                    String name = repo.optString("name", "仓库" + (i + 1));
                    String url = repo.optString("url", "");
                    if (TextUtils.isEmpty(url)) continue;

                    boolean duplicate = false;
                    // Scans the object as updated so far, so a URL repeated within the same batch
                    // is imported once.
                    keyIter = subscribeInfo.keys();
                    while (keyIter.hasNext()) {
                        JSONObject sub = subscribeInfo.getJSONObject(keyIter.next());
                        if ("tvbox".equals(sub.optString("type")) && url.equals(sub.optString("url"))) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (duplicate) continue;
                    // Name clashes are resolved by unusedName against current entries.
                    name = TvBoxSubscribeHelper.unusedName(subscribeInfo, name);

                    // Entries that start off when capacity runs out do not use up capacity.
                    boolean shouldEnable = capacity > 0;
                    org.json.JSONObject entry = new org.json.JSONObject();
                    entry.put("type", "tvbox");
                    entry.put("url", url);
                    entry.put("usable", shouldEnable);
                    entry.put("author", "TVBox");
                    entry.put("contact", "");
                    // Stamped with the current app version so the list and switch logic treat the
                    // entry as compatible.
                    entry.put("targetVersion", APPApplication.appVersion);
                    org.json.JSONObject linkObj = new org.json.JSONObject();
                    linkObj.put("name", name);
                    linkObj.put("default", url);
                    entry.put("subscribeLinkObject", linkObj);
                    org.json.JSONArray unitArray = new org.json.JSONArray();
                    unitArray.put("searchConfig");
                    entry.put("unit", unitArray);

                    subscribeInfo.put(name, entry);
                    imported++;
                    if (shouldEnable) {
                        capacity--;
                        enabledNew++;
                    }
                } catch (JSONException ignored) {}
            }

            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("subscribeInfo", subscribeInfo.toString());
            editor.apply();
        } catch (org.json.JSONException ignored) {}

        // Dismissing triggers onImportDismiss, which lowers the loading count.
        dialog.dismiss();
        if (imported > 0) {
            int maxTvboxLimit = XmlPreferences.open(this, "setting").getInt("maxTvboxSubscriptions", 3);
            // The hint appears only when some imported repositories were left off by the limit.
            String limitHint = imported > enabledNew ? "，前" + enabledNew + "个已开启，其余关闭" : "";
            Toast.makeText(this, "已导入 " + imported + " 个仓库" + limitHint, Toast.LENGTH_LONG).show();
            reloadSubscriptions();
            SubscribeManager.getInstance(this).reinitialize(true);
        } else {
            Toast.makeText(this, "没有新仓库需要导入", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Balances the loading count for the multi-repository path.
     */
    public final void onImportDismiss(android.content.DialogInterface d) {
        hideLoading();
    }

    /**
     * Saves a tvbox-type entry through the helper without fetching or showing the source dialog; a
     * null result shows no toast.
     */
    public final void setSubscribeFromTvBox(String url, String customName) {
        String subscriptionName = TvBoxSubscribeHelper.quickSave(this, url, customName);
        if (subscriptionName != null) {
            Toast.makeText(this, "已添加：" + subscriptionName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to whole pixels by truncation. Example: density 2.75 turns 8 dp into 22 px.
     */
    public final int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Main-thread handler for fetch results. Request code 10 is a tvbox-type config; codes 0 and 1
     * come from a new link and its spare; codes 2 and 3 come from a refresh and its spare.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo resultInfo) {
        // Results from loaders tagged for other receivers are ignored.
        if (resultInfo.getTag() != this) return;
        // For code 10 the data is the requested URL, set in fetchTvBoxUrl.
        if (resultInfo.getCode() == 10) {
            String config = resultInfo.getSource();
            String targetUrl = (String) resultInfo.getData();
            if (!TextUtils.isEmpty(config)) {
                handleTvBoxConfig(targetUrl, config);
            } else {
                Toast.makeText(this, "TVBox 配置内容为空", Toast.LENGTH_SHORT).show();
                hideLoading();
            }
            return;
        }
        // Extracts the subscription JSON text from the fetched source; empty or unparsable content
        // drops to the spare-URL fallback below.
        String content = ContentParser.extractNoteContent(resultInfo.getSource(), resultInfo.getMessage());
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject subscribeJson = new JSONObject(content);
                JSONObject linkObj = (JSONObject) resultInfo.getData();
                int code = resultInfo.getCode();
                // New links are saved when compatible; otherwise handleVersionUpgrade follows an
                // upgrade link or reports the mismatch.
                if (code == 0 || code == 1) {
                    if (!handleVersionUpgrade(subscribeJson, linkObj, true)) {
                        saveSubscription(resultInfo.getMessage(), content, linkObj);
                    }
                } else if (code == 2 || code == 3) {
                    handleVersionUpgrade(subscribeJson, linkObj, false);
                    hideLoading();
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If no spare request is started, the failure is reported and the loading count lowered.
        if (!tryFallbackSource((JSONObject) resultInfo.getData(), resultInfo.getCode())) {
            Toast.makeText(this, "无法获取订阅！", Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    }

    /**
     * Failure counterpart: code 10 ends the tvbox-type fetch; other codes try the spare URL before
     * giving up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo errorInfo) {
        if (errorInfo.getTag() != this) return;
        if (errorInfo.getCode() == 10) {
            Toast.makeText(this, "TVBox 配置获取失败，请检查链接！", Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }
        if (!tryFallbackSource((JSONObject) errorInfo.getData(), errorInfo.getCode())) {
            Toast.makeText(this, "无法获取订阅！", Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    }

    /**
     * Retries a failed primary request at the link object's "spare" URL: code 0 becomes code 1 and
     * code 2 becomes code 3. Spare requests and entries without a spare return false, so there is
     * at most one retry.
     */
    public final boolean tryFallbackSource(JSONObject linkObj, int code) {
        String spareUrl = linkObj.optString("spare");
        if (!TextUtils.isEmpty(spareUrl)) {
            // Returns true without lowering the loading count because the spare request takes over
            // the pending slot.
            if (code == 0) {
                remoteLoader.getWebCodeWithData(1, spareUrl, linkObj);
                return true;
            } else if (code == 2) {
                remoteLoader.fetch(3, spareUrl,
                        WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn, linkObj, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when targetVersion, default 1, matches the app version. Otherwise it
     * follows the subscription's upgrade link for this version or reports the mismatch and returns
     * true.
     */
    public boolean handleVersionUpgrade(JSONObject subscribeJson, JSONObject linkObj, boolean showToastOnFailure) {
        try {
            int targetVersion = subscribeJson.optInt("targetVersion", 1);
            if (APPApplication.appVersion == targetVersion) {
                return false;
            }
            String oldName = linkObj.getString("name");
            // Example: with app version 5 the upgrade link is read from "version5Link".
            String versionKey = "version" + APPApplication.appVersion + "Link";
            if (subscribeJson.has(versionKey)) {
                String nextLink = subscribeJson.getString(versionKey);
                if (TextUtils.isEmpty(nextLink)) {
                    Toast.makeText(this, oldName + " 无升级链接！", Toast.LENGTH_LONG).show();
                    hideLoading();
                    return true;
                }
                // Starts fetching the upgrade link, which raises the loading count again when the
                // link decodes.
                String newName = parseSubscribeLink(nextLink);
                // On the new-link path this lowers the count for the current request; on the
                // refresh path the caller lowers it instead.
                if (showToastOnFailure) {
                    hideLoading();
                }
                // A bad upgrade link has already shown a toast in parseSubscribeLink.
                if (newName == null) {
                    return true;
                }
                // A different name means the upgraded entry will be stored under the new name, so
                // the old entry is removed.
                if (!TextUtils.equals(newName, oldName)) {
                    removeSubscription(oldName);
                    Toast.makeText(this, oldName + " 改名为 " + newName, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, oldName + " 更新完成！", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // The mismatch toast is only shown on the new-link path; both paths lower the count
            // here.
            if (showToastOnFailure) {
                Toast.makeText(this, oldName + " 版本不适用！", Toast.LENGTH_LONG).show();
            }
            hideLoading();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Keeps the sheet from dragging while its list scrolls and allows dragging only from the
     * handle and title areas.
     */
    public final void setupDragHandle(View dialogView, BottomSheetBehavior behavior) {
        behavior.setDraggable(false);

        View dragHandle = dialogView.findViewById(R.id.drag_handle_area);
        if (dragHandle != null) {
            // Touch down on the handle enables dragging; returning false lets the touch go on to
            // the sheet's own handling.
            dragHandle.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        behavior.setDraggable(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Dragging is switched off 300 ms after release, giving a drag that is
                        // still settling time to finish.
                        v.postDelayed(() -> behavior.setDraggable(false), 300);
                        break;
                }
                return false;
            });
        }

        View titleArea = dialogView.findViewById(R.id.title_area);
        if (titleArea != null) {
            titleArea.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        behavior.setDraggable(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.postDelayed(() -> behavior.setDraggable(false), 300);
                        break;
                }
                return false;
            });
        }

        // Once fully expanded, dragging is turned off again so later list scrolling cannot move
        // the sheet.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setDraggable(false);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {}
        });
    }

    /**
     * Read-only list of items with actions, in the same sheet style as the category list but with
     * the scroll area capped at half the screen height.
     */
    public final void showCategoryImportDialog(com.github.ralmelia.crawler.Spider spider, String sourceName, org.json.JSONArray categories) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tvbox_import, null);
        dialog.setContentView(dialogView);

        View sheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            setupDragHandle(dialogView, behavior);
        }

        int accentColor = (Integer) ThemeColors.getTheme(themeIndex)[1];
        TextView title = dialogView.findViewById(R.id.tvbox_import_title);
        title.setText("配置中心");
        TextView infoText = dialogView.findViewById(R.id.tvbox_import_info);
        infoText.setText(sourceName + " · " + categories.length() + " 个配置项");

        dialogView.findViewById(R.id.btn_select_all).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tvbox_subscribe_name).setVisibility(View.GONE);

        android.widget.Button importBtn = dialogView.findViewById(R.id.btn_import);
        importBtn.setText("关闭");
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(accentColor);
        bg.setCornerRadius(dp(8));
        importBtn.setBackground(bg);
        importBtn.setOnClickListener(v -> dialog.dismiss());

        NestedScrollView scrollView = dialogView.findViewById(R.id.tvbox_source_scroll);
        LinearLayout container = dialogView.findViewById(R.id.tvbox_source_container);

        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
        scrollView.post(() -> {
            if (scrollView.getHeight() > maxHeight) {
                scrollView.getLayoutParams().height = maxHeight;
                scrollView.requestLayout();
            }
        });

        for (int i = 0; i < categories.length(); i++) {
            try {
                // No type id is passed; rows still run the item's action or id on tap.
                addVodItemRow(container, spider, categories.getJSONObject(i), null, i < categories.length() - 1);
            } catch (org.json.JSONException ignored) {}
        }

        dialog.show();
    }

    /**
     * Name and value pair used by reorderSubscriptions to swap two positions before rebuilding the
     * object.
     */
    private static class KeyedEntry {
        private String key;
        private JSONObject value;

        public KeyedEntry(String key, JSONObject value) {
            this.key = key;
            this.value = value;
        }

        public JSONObject getValue() { return value; }
        public String getKey() { return key; }
    }
}

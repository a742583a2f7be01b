/*
 * Main screen of the app: it builds a tabbed pager and bottom bar from stored settings, then
 * fetches the remote config sections "renew", "popup", "setting" and "subscribe" through
 * ConfigManager and acts on each reply. The replies can show an update dialog or launch another
 * installed app with the same signature, show a notice that leads into a once-a-day reward prompt,
 * copy settings into the "setting" preferences, or merge pushed subscriptions into the JSON kept
 * in the "subscribe" preferences. QR scanning and a clipboard check on every resume both send
 * recognised subscription links to AppSubscribeActivity. The binding must be inflated before
 * init() runs, and init() must run before any config callback, because those callbacks read
 * settingPrefs, subscribePrefs, themeIndex and viewPager. The retry fields are shared by
 * requestSubscribe() and onResume(), and any call to finish() ends the whole process in
 * onDestroy().
 */
package com.cyriro.hghkf.Activity;

import PelsaNia.LazyLoadFragment;
import app.fragment.UserFragment;
import PelsaNia.PagesFragment;
import fragment.ShortVideoFragment;
import PelsaNia.TvChannelFragment;

import app.config.ObjectCallback;

import app.remote.ConfigManager;

import app.ads.ActivityChecker;
import app.ads.LinkCodec;
import app.ads.CrashLogs;
import app.ads.ScreenUtils;

import app.searcher.AppBootstrap;

import app.activity.dialog.AlertDialogWrapper;
import app.activity.dialog.UpdateDialog;

import app.ui.binding.HomeActivityBinding;
import app.ui.binding.BottomBarItemBinding;

import app.startup.AppInitializer;

import app.folder.TabPagerAdapter;

import app.json.JsonMerger;

import org.greenrobot.eventbus.EventBus;

import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;

import app.activity.AppDownloadActivity;
import app.activity.AppHistoryActivity;
import app.activity.AppSearchActivity;
import app.activity.AppSubscribeActivity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Utils.TvBoxSubscribeHelper;
import com.wbtrans.usapp.omni.R;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Base64Codec;
import DorveLix.ThemeColors;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preferences file "subscribe"; it holds the stored "subscribeInfo" JSON and the last applied
     * "update" marker, and is opened in init().
     */
    public SharedPreferences subscribePrefs;
    /**
     * Request codes that tie the scanner result in onActivityResult and the permission reply in
     * onRequestPermissionsResult back to their callers.
     */
    private static final int REQUEST_CODE_SCAN = 1122;
    private static final int REQUEST_PERMISSION = 1313;
    public HomeActivityBinding binding;
    public LinearLayout bottomBar;
    public ArrayList<TabItem> tabItems;
    /**
     * One binding per bottom-bar tab, in the same order as tabItems; it stays empty when the
     * bottom bar is turned off, so updateTabHighlight then does nothing.
     */
    public final ArrayList<BottomBarItemBinding> tabHolders = new ArrayList<>();
    public ViewPager viewPager;
    /**
     * Pages handed to TabPagerAdapter, kept parallel to tabItems; the user page is always added
     * last.
     */
    public ArrayList fragments;
    public ConfigManager apiClient;
    /**
     * Failed subscribe requests since the last success; it is shared by every callback that
     * requestSubscribe creates and is reset by onSuccess and by onResume.
     */
    public int retryCount = 0;
    /**
     * Created lazily on the main looper by the first failure; onSuccess and onDestroy clear its
     * pending retries.
     */
    public android.os.Handler retryHandler;
    /**
     * Set once the retries are used up, so that the next onResume asks for the subscribe config
     * again.
     */
    public boolean pendingRefresh = false;

    @Override
    public void finish() {
        exitRequested = true;
        super.finish();
    }

    /**
     * Asks for the "subscribe" config and passes a reply to handleSubscribeUpdate; it does nothing
     * before onCreate has set apiClient, and it never sets it on TV builds. Counting works out to
     * at most four attempts in a row: the first request and three delayed retries, with the fourth
     * failure setting pendingRefresh.
     */
    public final void requestSubscribe() {
        if (apiClient == null) return;
        apiClient.loadConfig("subscribe", new ObjectCallback() {
            @Override
            public void onSuccess(Object result) {
                retryCount = 0;
                pendingRefresh = false;
                // Drops any retry still queued, so a success cannot be followed by another
                // request.
                if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
                handleSubscribeUpdate((JSONObject) result);
            }

            @Override
            public void onFailure(String errorMessage) {
                // retry up to 3 times, 30 seconds apart, then wait for the next resume
                if (retryCount < 3) {
                    retryCount++;
                    // The handler is bound to the main looper, so retry() and the next request
                    // start on the UI thread.
                    if (retryHandler == null) retryHandler = new android.os.Handler(getMainLooper());
                    retryHandler.postDelayed(this::retry, 30_000L);
                } else {
                    // No further timer is set; onResume sees this flag, resets retryCount and
                    // starts again.
                    pendingRefresh = true;
                }
            }

            // Runs after the delay and starts a fresh requestSubscribe(), which makes a new
            // callback but keeps using the shared retryCount. It skips the request if the activity
            // is finishing or already destroyed.
            public final void retry() {
                if (isFinishing() || isDestroyed()) return;
                requestSubscribe();
            }
        });
    }

    public SharedPreferences themePrefs;
    public SharedPreferences settingPrefs;

    public int themeIndex;

    /**
     * Title plus the drawable ids for the unselected and selected icon of one bottom-bar tab.
     */
    public class TabItem {
        public String title;
        public int offIcon, onIcon;

        public String getTitle() {
            return title;
        }

        public int getOffIcon() {
            return offIcon;
        }

        public int getOnIcon() {
            return onIcon;
        }

        public TabItem(String title, int offIcon, int onIcon) {
            this.title = title;
            this.offIcon = offIcon;
            this.onIcon = onIcon;
        }
    }

    /**
     * Opens the preference files and reads themeIndex, then decides which pages exist and in what
     * order, fills the pager and the bottom bar, and selects the starting page. With default
     * settings on a non-TV build the tabs come out as 速看, 首页, 我的 (the live tab is off because
     * closeTV defaults to true), and index 1 selects 首页.
     */
    public void init() {
        themePrefs = XmlPreferences.open(this, "themes");
        settingPrefs = XmlPreferences.open(this, "setting");
        subscribePrefs = XmlPreferences.open(this, "subscribe");
        themeIndex = themePrefs.getInt("theme", 0);
        viewPager = binding.viewPager;
        viewPager.removeAllViews();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                updateTabHighlight(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        tabItems = new ArrayList<>();
        fragments = new ArrayList<>();
        boolean closeSpeedPlay = settingPrefs.getBoolean("closeSpeedPlay", false);
        // Unlike the other two switches, this one defaults to true, so the live tab is present
        // only when the setting is stored as false.
        boolean closeTV = settingPrefs.getBoolean("closeTV", true);
        boolean closeBottomBar = settingPrefs.getBoolean("closeBottomBar", false);
        LazyLoadFragment hotFragment = new ShortVideoFragment(); // 速看
        LazyLoadFragment homeFragment = new PagesFragment(); // 首页
        TvChannelFragment tvFragment = new TvChannelFragment(); // 直播

        TabItem hotItem = new TabItem("速看", R.drawable.bottombar_hot_off, R.drawable.bottombar_hot_on);
        TabItem homeItem = new TabItem("首页", R.drawable.bottombar_home_off, R.drawable.bottombar_home_on);
        TabItem tvItem = new TabItem("直播", R.drawable.bottombar_tv_off, R.drawable.bottombar_tv_on);

        // Position of the page selected at start. It stays 1 only while both the speed-play page
        // and the home page remain, which in the default order puts the home page second.
        int index = 1;
        if (APPApplication.isTvBuild) {
            homeFragment = null;
            homeItem = null;
            index = 0;
        }
        if (closeSpeedPlay) {
            hotFragment = null;
            hotItem = null;
            index = 0;
        }
        if (closeTV) {
            tvFragment = null;
            tvItem = null;
        }
        // Home goes first only when asked for and both pages exist. In every other case the
        // variables are swapped, so the first slot gets the speed-play page. For example, with
        // closeSpeedPlay on, hotFragment is null before the swap, so after it only the home page
        // remains and index 0 selects it.
        if (settingPrefs.getBoolean("homeToFirst", false) && hotFragment != null && homeFragment != null) {
            index = 0;
        } else {
            // by default the speed-play tab is placed before the home tab
            LazyLoadFragment swapFragment = homeFragment;
            homeFragment = hotFragment;
            hotFragment = swapFragment;
            TabItem swapItem = homeItem;
            homeItem = hotItem;
            hotItem = swapItem;
        }
        // Pages and tab items are appended in the same order, so an index into one list matches
        // the other.
        if (homeFragment != null) {
            fragments.add(homeFragment);
            tabItems.add(homeItem);
        }
        if (hotFragment != null) {
            fragments.add(hotFragment);
            tabItems.add(hotItem);
        }
        if (tvFragment != null) {
            fragments.add(tvFragment);
            tabItems.add(tvItem);
        }

        // The user page is always appended last, and showRewardGuide relies on that when it jumps
        // to fragments.size() - 1.
        UserFragment mine = new UserFragment();
        fragments.add(mine);
        tabItems.add(new TabItem("我的", R.drawable.bottombar_user_off, R.drawable.bottombar_user_on));
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        bottomBar = binding.bottomBarParent;
        // With the bar hidden no tab views are created, so tabHolders stays empty and only swiping
        // changes pages.
        if (closeBottomBar) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.removeAllViews();
            for (int i = 0; i < tabItems.size(); i++) {
                BottomBarItemBinding tabHolder = BottomBarItemBinding.inflate(getLayoutInflater());
                View view = tabHolder.getRoot();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Each tab gets an equal share of the screen width; for example, a 1080 px wide
                // screen with three tabs gives each tab 360 px.
                layoutParams.width = ScreenUtils.getScreenWidth(this) / tabItems.size();
                view.setLayoutParams(layoutParams);
                View textContainer = tabHolder.textContainer;
                View imageView = tabHolder.image;
                TextView textView = tabHolder.text;
                // The tag holds the tab index, which onClick reads back to choose the page.
                textContainer.setTag(i);
                textContainer.setOnClickListener(this);
                imageView.setBackgroundResource(tabItems.get(i).getOffIcon());
                textView.setText(tabItems.get(i).getTitle());
                // Only the starting tab gets the selected icon and the theme tint; the others keep
                // the unselected icon.
                if (i == index) {
                    imageView.setBackgroundResource(tabItems.get(i).getOnIcon());
                    imageView.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
                }
                bottomBar.addView(view);
                tabHolders.add(tabHolder);
            }
        }
        // Called after the adapter is set so that the pager already has pages to move to.
        viewPager.setCurrentItem(index);
    }

    public void launchScanner() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Shows the remote notice, and every path ends in showRewardGuide: directly when the notice is
     * skipped or hidden, when parsing fails, or from either dialog button. Closing the dialog any
     * other way does not reach the guide.
     */
    public void handlePopup(JSONObject jsonObject) {
        try {
            if (jsonObject.optBoolean("pushToNewUser") || StorageDirs.isDataStale(this)) {
                String version = jsonObject.getString("version");
                // Showing the notice needs the StorageDirs.isDataStale check to pass here as well,
                // so a pushToNewUser flag alone skips to the reward guide. The dialog is also
                // skipped once "不再提示" has stored notice_<version> as false.
                if (StorageDirs.isDataStale(this) && XmlPreferences.open(this, "dialog").getBoolean("notice_" + version, true)) {
                    String info = jsonObject.getString("info");
                    String title = jsonObject.getString("title");
                    boolean visible = jsonObject.optBoolean("visible");
                    int time = jsonObject.optInt("time");
                    if (visible) {
                        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
                        dialog.setMessage(Html.fromHtml(info));
                        dialog.setTitle(title);
                        // The positive button only moves on to the reward guide, so the notice
                        // comes back next time.
                        dialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                "好的",
                                (dialog1, which) -> {
                                    showRewardGuide();
                                }
                        );
                        dialog.setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                "不再提示",
                                (dialog1, which) -> {
                                    SharedPreferences prefs = XmlPreferences.open(this, "dialog");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("notice_" + version, false);
                                    editor.apply();
                                    showRewardGuide();
                                }
                        );
                        dialog.show();
                        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negativeButton.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
                        // "time" is in milliseconds. While it counts down, the notice cannot be
                        // dismissed: the negative button is hidden, the positive one is disabled,
                        // and touching outside or pressing back does nothing.
                        if (time != 0) {
                            negativeButton.setVisibility(View.GONE);
                            positiveButton.setEnabled(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            new CountDownTimer(time, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Whole seconds left, rounded down; for example, 4500 ms
                                    // remaining shows 4.
                                    long i = millisUntilFinished / 1000;
                                    positiveButton.setText("还有" + i + "秒");
                                }

                                @Override
                                public void onFinish() {
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    positiveButton.setEnabled(true);
                                    positiveButton.setText("好的");
                                    negativeButton.setVisibility(View.VISIBLE);
                                }
                            }.start();
                        }
                    } else {
                        showRewardGuide();
                    }
                } else {
                    showRewardGuide();
                }
            } else {
                showRewardGuide();
            }
        } catch (JSONException jsonException) {
            // A missing "version", "info" or "title" ends up here, and the user still gets the
            // reward guide.
            jsonException.printStackTrace();
            showRewardGuide();
        }
    }

    /**
     * Shows an update dialog built from the "renew" config. A reply naming a different
     * targetPackage is a suite update. Such an update first tries the installed app, and it skips
     * the new-user gate, the per-version dismissal and the same-version check. A normal update
     * needs pushToNewUser or the StorageDirs.isDataStale check.
     */
    public void handleRenew(JSONObject jsonObject) {
        try {
            String targetPackage = jsonObject.optString("targetPackage", "");
            boolean isSuiteUpdate = !TextUtils.isEmpty(targetPackage) && !targetPackage.equals(getPackageName());

            if (isSuiteUpdate) {
                // Any installed target ends the method here, whether or not the app was actually
                // launched; only a missing package leads on to the download dialog.
                if (tryLaunchInstalledApp(jsonObject, targetPackage)) return;
            } else if (!jsonObject.optBoolean("pushToNewUser") && !StorageDirs.isDataStale(this)) {
                return;
            }

            String version = jsonObject.getString("version");
            if (!isSuiteUpdate) {
                // An update_<version> value of false means this version was dismissed before; this
                // method only reads that key.
                if (!XmlPreferences.open(this, "dialog").getBoolean("update_" + version, true))
                    return;
                // No dialog is shown when the offered version name equals the running one.
                if (version.equals(ActivityChecker.getVersionName(this))) return;
            }
            String info = jsonObject.getString("info");
            String title = jsonObject.getString("title");
            boolean is64Bit = ActivityChecker.is64Bit();
            // The link matching the CPU word size wins, and plain "url" is the fallback. If "url"
            // is missing as well, getString throws and no dialog is shown.
            String url = jsonObject.optString(is64Bit ? "url64" : "url32", "");
            if (TextUtils.isEmpty(url)) url = jsonObject.getString("url");
            String spareUrl = jsonObject.optString(is64Bit ? "spareUrl64" : "spareUrl32", "");
            // The spare link falls back from the size-specific key to "spareUrl" and then to the
            // main link, so it is never empty when the main one is set.
            if (TextUtils.isEmpty(spareUrl)) spareUrl = jsonObject.optString("spareUrl", url);
            boolean cancelable = jsonObject.optBoolean("cancelable", true);
            boolean visible = jsonObject.optBoolean("visible", true);
            boolean directDownload = jsonObject.optBoolean("directDownload", false);

            // All fields are parsed before this check, so a hidden update still fails quietly on
            // missing required keys.
            if (!visible) return;
            new UpdateDialog(this)
                    .setUpdateInfo(title, version, info)
                    .setDownloadUrls(url, spareUrl)
                    .setCancelable(cancelable)
                    .setUpdateState(directDownload)
                    .setThemeIndex(themeIndex)
                    .showDialog();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Returns false only when targetPackage is not installed; every other result, including
     * errors, is true, which stops handleRenew from showing its dialog.
     */
    public final boolean tryLaunchInstalledApp(JSONObject jsonObject, String targetPackage) {
        if (!StorageDirs.isPackageInstalled(this, targetPackage)) return false;
        try {
            // With autoLaunch set to false, the installed app only suppresses the dialog.
            if (!jsonObject.optBoolean("autoLaunch", true)) return true;
            String myPackage = getPackageName();
            int sigCheck = getPackageManager().checkSignatures(myPackage, targetPackage);
            // Another app is started only when its signing certificate matches this package's.
            if (sigCheck != PackageManager.SIGNATURE_MATCH) return true;
            Intent intent = getPackageManager().getLaunchIntentForPackage(targetPackage);
            if (intent == null) return true;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // finish() sets exitRequested, so once the other app has started, onDestroy ends this
            // process.
            finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_scan:
                // The scanner needs both camera and storage permission. Without them, both are
                // requested, and onRequestPermissionsResult opens the scanner once they are
                // granted.
                if (hasScanPermissions()) {
                    launchScanner();
                } else {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
                }
                break;
            case R.id.actionbar_search_bar:
                Intent intent = new Intent(this, AppSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.main_download:
                Intent download = new Intent(this, AppDownloadActivity.class);
                startActivity(download);
                break;
            case R.id.main_history:
                Intent history = new Intent(this, AppHistoryActivity.class);
                startActivity(history);
                break;
            case R.id.item_buttombar_layout:
                // The tag is the tab index set in init. The highlight is updated directly as well
                // as moving the pager, because ViewPager does not report a page selection when the
                // tapped page is already current.
                int tag = (int) view.getTag();
                updateTabHighlight(tag);
                viewPager.setCurrentItem(tag);
                break;
        }
    }

    /**
     * Sets the selected icon and the theme tint on the tab at position selected, and the
     * unselected icon and the default text colour on all others. A value outside the range leaves
     * every tab unselected.
     */
    public void updateTabHighlight(int selected) {
        for (int i = 0; i < tabHolders.size(); i++) {
            View imageView = tabHolders.get(i).image;
            if (i != selected) {
                imageView.setBackgroundResource(tabItems.get(i).getOffIcon());
                imageView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.textDefaultColor)));
            } else {
                imageView.setBackgroundResource(tabItems.get(i).getOnIcon());
                imageView.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
            }
        }
    }

    /**
     * Copies the "setting" config into the "setting" preferences under the same new-user or
     * isDataStale gate. Nothing is written when the incoming "update" marker equals the stored
     * one, including when both are missing.
     */
    public void applySettings(JSONObject jsonObject) {
        try {
            if (jsonObject.optBoolean("pushToNewUser") || StorageDirs.isDataStale(this)) {
                // The gate flag is removed first so that the loop below does not store it as a
                // setting.
                jsonObject.remove("pushToNewUser");
                if (settingPrefs.getString("update", "").equals(jsonObject.optString("update", ""))) {
                    return;
                }
                SharedPreferences.Editor editor = settingPrefs.edit();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = jsonObject.opt(key);
                    if (value == null) continue;

                    // Only boolean, int, float or double (stored as float), long and string values are stored. Nested objects,
                    // arrays and other number types are skipped. The "update" marker is copied
                    // like any other key, which is what the check above compares against next
                    // time.
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Float || value instanceof Double) {
                        editor.putFloat(key, ((Number) value).floatValue());
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    }
                }
                editor.apply();
            }
        } catch (Exception e) {
            // Any failure while reading the JSON or writing the editor only shows a toast; since
            // apply() was not reached, nothing from this reply is stored.
            Toast.makeText(this, "联网设置异常！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers to add a subscription link found on the clipboard. isUri decides whether the text
     * goes to AppSubscribeActivity as intent data or as the "subscribe" extra.
     */
    public void showClipboardDialog(final String string, ClipboardManager clipboardManager, boolean isUri) {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setTitle("剪贴板发现订阅");
        dialog.setMessage(string);
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "添加",
                (dialog1, which) -> {
                    addClipboardSubscribe(isUri, string, clipboardManager, dialog1, which);
                }
        );
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "忽略",
                (dialog1, which) -> {
                    clearClipboardOnClick(clipboardManager, dialog1, which);
                }
        );
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
    }

    /**
     * Opens AppSubscribeActivity with the link, either parsed as the intent data or as the
     * "subscribe" string extra.
     */
    public final void addClipboardSubscribe(boolean isUri, String string, ClipboardManager clipboardManager, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, AppSubscribeActivity.class);
        if (isUri) {
            intent.setData(Uri.parse(string));
        } else {
            intent.putExtra("subscribe", string);
        }
        startActivity(intent);
        // The clipboard is emptied after adding, as it is after ignoring, so the next resume finds
        // no link and does not ask again.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * Replaces the clipboard with empty text so that checkClipboardSubscribe does not offer the
     * same link again on the next resume.
     */
    public static void clearClipboardOnClick(ClipboardManager clipboardManager, DialogInterface dialog, int which) {
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * Merges the "push" list, plus any "versionPush" entries that match this build, into the
     * stored subscribeInfo, and then applies the forbid, close, open and sort rules. It acts only
     * when the new-user or isDataStale gate passes and the "update" marker is non-empty and
     * differs from the stored one. The marker is saved only at the end, so a reply that fails
     * midway is processed again next time.
     */
    public void handleSubscribeUpdate(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            boolean pushToNewUser = jsonObject.optBoolean("pushToNewUser", false);
            boolean isOldUser = StorageDirs.isDataStale(this);
            if (!pushToNewUser && !isOldUser) {
                return;
            }
            String updateMark = jsonObject.optString("update", "");
            if (TextUtils.isEmpty(updateMark)) return;
            String oldMark = subscribePrefs.getString("update", "");
            if (oldMark.equals(updateMark)) return;
            // Stored subscriptions are one JSON object keyed by subscription name; a stored text
            // that is not valid JSON makes the whole update fail in the outer catch.
            JSONObject subscribeInfo = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
            JSONArray newSubscribes = new JSONArray();
            JSONArray pushArray = jsonObject.optJSONArray("push");
            if (pushArray == null) pushArray = new JSONArray();
            // Matching entries are appended to the array taken from the payload, which is the
            // payload's own "push" list, so the JsonMerger calls below see them too.
            JSONArray versionPushArray = jsonObject.optJSONArray("versionPush");
            if (versionPushArray != null) {
                for (int v = 0; v < versionPushArray.length(); v++) {
                    JSONObject vP = versionPushArray.optJSONObject(v);
                    if (vP == null) continue;
                    if (matchesVersion(vP)) {
                        pushArray.put(vP);
                    }
                }
            }
            boolean needSave = false;
            for (int i = 0; i < pushArray.length(); i++) {
                try {
                    JSONObject item = pushArray.getJSONObject(i);
                    String name = item.optString("name", "");
                    if (TextUtils.isEmpty(name)) continue;
                    String type = item.optString("type", "");
                    String link = item.optString("link", "");
                    // A type of "tvbox" or a plain http(s) link is stored as a TVBox entry; any
                    // other item is treated as an encoded link.
                    boolean isTvbox = "tvbox".equals(type);
                    boolean isDirectUrl = link.startsWith("http://") || link.startsWith("https://");
                    if (isTvbox || isDirectUrl) {
                        if (!subscribeInfo.has(name)) {
                            int maxTvbox = XmlPreferences.open(this, "setting").getInt("maxTvboxSubscriptions", 3);
                            // A new TVBox entry is enabled only while fewer than
                            // maxTvboxSubscriptions (default 3) are enabled. For example, with 3
                            // already enabled and the default limit, the new entry is stored with
                            // usable set to false.
                            boolean enabled = TvBoxSubscribeHelper.countEnabledTvbox(subscribeInfo) < maxTvbox;
                            JSONObject newTvbox = new JSONObject();
                            newTvbox.put("type", "tvbox");
                            newTvbox.put("url", link);
                            newTvbox.put("usable", enabled);
                            newTvbox.put("author", "TVBox");
                            newTvbox.put("contact", "");
                            newTvbox.put("targetVersion", APPApplication.targetVersion);
                            JSONObject linkObj = new JSONObject();
                            linkObj.put("name", name);
                            linkObj.put("default", link);
                            newTvbox.put("subscribeLinkObject", linkObj);
                            JSONArray unitArr = new JSONArray();
                            unitArr.put("searchConfig");
                            newTvbox.put("unit", unitArr);
                            subscribeInfo.put(name, newTvbox);
                            needSave = true;
                        } else {
                            // For a known name, only a changed, non-empty link is written, both to
                            // "url" and to the link object's "default".
                            JSONObject existing = subscribeInfo.getJSONObject(name);
                            String oldUrl = existing.optString("url", "");
                            if (!link.equals(oldUrl) && !TextUtils.isEmpty(link)) {
                                existing.put("url", link);
                                JSONObject oldLinkObj = existing.optJSONObject("subscribeLinkObject");
                                if (oldLinkObj != null) oldLinkObj.put("default", link);
                                subscribeInfo.put(name, existing);
                                needSave = true;
                            }
                        }
                    } else if (!subscribeInfo.has(name)) {
                        // Names not stored yet are collected and handed to AppSubscribeActivity
                        // below instead of being stored here.
                        newSubscribes.put(item);
                    } else {
                        // A known name needs a link with a scheme: the part after "://" is decoded
                        // with LinkCodec for EkanPlus links or Base64Codec otherwise, and the
                        // result must parse as a JSON object.
                        if (TextUtils.isEmpty(link) || !link.contains("://")) continue;
                        boolean isEkan = link.startsWith("EkanPlus");
                        String encodedPart = link.substring(link.indexOf("://") + 3);
                        JSONObject decodedLink = isEkan
                                ? new JSONObject(LinkCodec.decode(encodedPart))
                                : new JSONObject(Base64Codec.decode(encodedPart));
                        JSONObject existing = subscribeInfo.getJSONObject(name);
                        JSONObject oldLink = existing.optJSONObject("subscribeLinkObject");
                        // The old and new link objects are compared by their serialized text, and
                        // a change also moves the entry's "url" to the decoded "default" when one
                        // is given.
                        if (oldLink == null || !oldLink.toString().equals(decodedLink.toString())) {
                            existing.putOpt("subscribeLinkObject", decodedLink);
                            String defaultUrl = decodedLink.optString("default", "");
                            if (!TextUtils.isEmpty(defaultUrl)) existing.putOpt("url", defaultUrl);
                            subscribeInfo.putOpt(name, existing);
                            needSave = true;
                        }
                    }
                } catch (Exception e) {
                    // a broken entry is skipped, the rest are still processed
                }
            }
            if (needSave) {
                SharedPreferences.Editor editor = subscribePrefs.edit();
                editor.putString("subscribeInfo", subscribeInfo.toString());
                editor.apply();
            }
            // Each rule runs on the result of the one before; if one throws, the object from the
            // step before is kept and the following rules still run.
            try {
                subscribeInfo = JsonMerger.applyRule(this, "forbid", jsonObject, subscribeInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                subscribeInfo = JsonMerger.applyRule(this, "close", jsonObject, subscribeInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                subscribeInfo = JsonMerger.applyRule(this, "open", jsonObject, subscribeInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                subscribeInfo = JsonMerger.applyRule(this, "sort", jsonObject, subscribeInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            {
                // Written every time this point is reached, so the marker and the rule results are
                // saved even when no push item changed anything.
                SharedPreferences.Editor editor = subscribePrefs.edit();
                editor.putString("update", updateMark);
                editor.putString("subscribeInfo", subscribeInfo.toString());
                editor.apply();
            }
            // New non-TVBox items go to AppSubscribeActivity as one JSON array string in the
            // "subscribes" extra.
            if (newSubscribes.length() != 0) {
                Intent subscribeIntent = new Intent(this, AppSubscribeActivity.class);
                subscribeIntent.putExtra("subscribes", newSubscribes.toString());
                startActivity(subscribeIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each condition present in the entry must hold for this build: exact code, code in a list,
     * inclusive minimum and maximum code, exact name, name in a list. An entry with none of these
     * keys matches every build. For example, version code 120 against minVersionCode 100 and
     * maxVersionCode 119 fails the maximum check.
     */
    public final boolean matchesVersion(JSONObject entry) {
        try {
            int myVersionCode = ActivityChecker.getVersionCode(this);
            String myVersionName = ActivityChecker.getVersionName(this);
            if (entry.has("versionCode")) {
                int vc = entry.optInt("versionCode", Integer.MIN_VALUE);
                if (vc != myVersionCode) return false;
            }
            JSONArray codes = entry.optJSONArray("versionCodes");
            // An empty list adds no condition, unlike a list that does not contain the version.
            if (codes != null && codes.length() > 0) {
                boolean found = false;
                for (int i = 0; i < codes.length(); i++) {
                    if (codes.optInt(i, Integer.MIN_VALUE) == myVersionCode) { found = true; break; }
                }
                if (!found) return false;
            }
            if (entry.has("minVersionCode")) {
                int min = entry.optInt("minVersionCode", Integer.MIN_VALUE);
                if (myVersionCode < min) return false;
            }
            if (entry.has("maxVersionCode")) {
                int max = entry.optInt("maxVersionCode", Integer.MAX_VALUE);
                if (myVersionCode > max) return false;
            }
            if (entry.has("versionName")) {
                String vn = entry.optString("versionName", "");
                if (!TextUtils.equals(vn, myVersionName)) return false;
            }
            JSONArray names = entry.optJSONArray("versionNames");
            if (names != null && names.length() > 0) {
                boolean found = false;
                for (int i = 0; i < names.length(); i++) {
                    if (TextUtils.equals(names.optString(i, ""), myVersionName)) { found = true; break; }
                }
                if (!found) return false;
            }
        } catch (Exception e) {
        }
        // An exception in any check also lands here, so an entry that cannot be checked counts as
        // a match.
        return true;
    }

    /**
     * Shows the reward prompt at most once per local calendar day, and only while the "reward"
     * setting is on (default on).
     */
    public void showRewardGuide() {
        if (settingPrefs.getBoolean("reward", true)) {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());
            SharedPreferences prefs = XmlPreferences.open(this, "dialog");
            String formatted = dateFormat.format(date);
            // The day is a two-digit year, month and day string compared with the stored one, so
            // the prompt shows again as soon as that string changes.
            if (!prefs.getString("rewardGuide", "").equals(formatted)) {
                AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
                dialog.setTitle("领取无广告特权奖励！");
                dialog.setMessage("加广告是为了维持APP的基本运营，播放一段激励视频当日即可去除所有弹窗广告，享受极致观影体验，感谢理解！");
                dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        "领取奖励",
                        (dialog1, which) -> {
                            // The flag is set for the user page, and the pager jumps to that page,
                            // which init always places last.
                            UserFragment.countsStale = true;
                            viewPager.setCurrentItem(fragments.size() - 1);
                        }
                );
                dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        "残忍拒绝",
                        (dialog1, which) -> {
                        }
                );
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
                // The day is stored when the prompt is shown, not when a button is pressed, so
                // closing it still counts for today.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("rewardGuide", formatted);
                editor.apply();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful scan with a result intent is handled; the scanner returns the text in
        // the "codedContent" extra.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK && intent != null) {
            String result = intent.getStringExtra("codedContent");
            handleScanResult(result);
        }
    }

    /**
     * Sends EkanPro links to AppSubscribeActivity, opens http(s) links in a browser (doing nothing
     * if no app can open them), and shows any other text in a dialog with a copy button. A null
     * result is ignored.
     */
    public void handleScanResult(String string) {
        if (string == null) return;
        if (string.startsWith("EkanPro://")) {
            Intent intent = new Intent(this, AppSubscribeActivity.class);
            intent.putExtra("subscribe", string);
            startActivity(intent);
        } else if (string.startsWith("http://") || string.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(string));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setPackage(null);
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {

            }
        } else {
            AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
            dialog.setTitle("扫码结果");
            dialog.setMessage(string);
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    "复制",
                    (dialog1, which) -> {
                        copyToClipboard(string, dialog1, which);
                    }
            );
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        }
    }

    /**
     * Puts the scanned text on the clipboard and confirms with a toast; the dialog and button
     * arguments are not used.
     */
    public final void copyToClipboard(final String string, DialogInterface dialog, int which) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("复制结果", string));
        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions are checked again instead of reading grantResults, and the scanner
        // opens only if both are now held.
        if (requestCode == REQUEST_PERMISSION) {
            if (hasScanPermissions()) {
                launchScanner();
            } else {
                Toast.makeText(this, "扫码功能权限不足！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when both camera and external-storage write permission are granted.
     */
    public boolean hasScanPermissions() {
        boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return camera && writeStorage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Third-party SDKs are started before super.onCreate, and a failure there is logged so
        // that the screen still opens.
        try {
            AppInitializer.initSdks(getApplication());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        binding = HomeActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        try { CrashLogs.clearStartupInProgress(this); } catch (Throwable ignored) { }
        // init() needs the binding, so it runs after the content view is set.
        init();
        // TV builds stop here, leaving apiClient null. requestSubscribe, the pendingRefresh check
        // in onResume and onDestroy all check for that.
        if (APPApplication.isTvBuild) {
            return;
        }
        apiClient = ConfigManager.getInstance(this);
        apiClient.loadConfig("renew", new ObjectCallback() {
            @Override
            public void onSuccess(Object result) {
                handleRenew((JSONObject) result);
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
        apiClient.loadConfig("popup", new ObjectCallback() {
            @Override
            public void onSuccess(Object result) {
                handlePopup((JSONObject) result);
            }

            @Override
            public void onFailure(String errorMessage) {
                // If the popup config fails, the reward guide still gets its daily chance.
                showRewardGuide();
            }
        });
        apiClient.loadConfig("setting", new ObjectCallback() {
            @Override
            public void onSuccess(Object result) {
                applySettings((JSONObject) result);
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
        // The subscribe request is the only one that retries on failure.
        requestSubscribe();
        AppBootstrap.loadSearchConfig(this);
    }

    /**
     * Set by every call to finish(); onDestroy then ends the process.
     */
    public boolean exitRequested;

    @Override
    public void onDestroy() {
        // Pending retries and the clipboard check are cancelled, so neither runs against a
        // destroyed activity.
        super.onDestroy();
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
        if (clipboardCheckTask != null) mainHandler.removeCallbacks(clipboardCheckTask);
        if (apiClient != null) {
            apiClient.release();
        }
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // Only a finish() call sets this flag, so a destroy started by the system does not end the
        // process.
        if (exitRequested) System.exit(0);
    }

    /**
     * True for two seconds after the first back press; a second press in that window closes the
     * app.
     */
    public boolean exitPending;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!exitPending) {
                // The reset is posted first, so the window always closes after 2000 ms whether or
                // not a second press comes.
                new Handler(Looper.getMainLooper()).postDelayed(this::resetExitPending, 2000);
                exitPending = true;
                Toast.makeText(this, "再按一次退出！", Toast.LENGTH_SHORT).show();
                return true;
            } else finish();
        }
        // After finish() on the second press, the key is still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    public final void resetExitPending() {
        exitPending = false;
    }

    /**
     * Main-thread handler used only for the delayed clipboard check.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending clipboard check, kept so that it can be replaced on the next resume or removed
     * in onDestroy.
     */
    public Runnable clipboardCheckTask;

    @Override
    public void onResume() {
        super.onResume();

        // The shared playbackState object is reused: its action is changed in place and it is
        // posted on the default EventBus.
        PlayerActivity.playbackState.action = "resume";
        EventBus.getDefault().post(PlayerActivity.playbackState);

        // Picks up a subscribe fetch that gave up after its retries, starting again with a fresh
        // retry budget.
        if (pendingRefresh && apiClient != null) {
            pendingRefresh = false;
            retryCount = 0;
            requestSubscribe();
        }

        // Turning off "readClipboard" (on by default) stops all clipboard reading.
        if (!settingPrefs.getBoolean("readClipboard", true)) return;

        // Any check still pending is removed before posting, so quick resume cycles leave at most
        // one queued.
        if (clipboardCheckTask != null) mainHandler.removeCallbacks(clipboardCheckTask);
        clipboardCheckTask = () -> checkClipboardSubscribe();
        // The clipboard is read one second after resume, not during onResume itself.
        mainHandler.postDelayed(clipboardCheckTask, 1000);
    }

    /**
     * Reads the first clipboard item's text and offers it only if it is a recognised subscription
     * link. Empty, missing or non-text content is ignored.
     */
    public final void checkClipboardSubscribe() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) return;
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) return;
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) return;
        CharSequence charSequence = item.getText();
        if (charSequence == null) return;
        String string = charSequence.toString();
        if (TextUtils.isEmpty(string)) return;
        // These two schemes go to AppSubscribeActivity as the "subscribe" extra.
        if (string.startsWith("EkanPro://") || string.startsWith("EkanPlus://")) {
            showClipboardDialog(string, clipboardManager, false);
        } else if (string.matches("subscribe://com.ekan\\..*/\\?linkArray=.*")) {
            showClipboardDialog(string, clipboardManager, true);
        }
    }

}

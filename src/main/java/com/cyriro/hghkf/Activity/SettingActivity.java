/*
 * Builds a settings screen of clickable rows and saves the user's choices to the "setting"
 * preferences file. Each row is keyed by a numeric view id. onCreate runs init to bind the
 * layouts, the theme index and one shared editor, then populateSettings inflates rows whose state
 * text comes from current prefs or their defaults. onClick routes a tap by id to one of three
 * paths: an immediate boolean toggle, a list dialog handled by applyChoice, or a number dialog
 * checked by saveNumberSetting. Each path writes through the same editor and updates the tapped
 * row in place. The download-path row passes a storage permission check first, and reset clears
 * every key and rebuilds all rows.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import DorveLix.ThemeColors;
import DorveLix.ServerConfig;

import app.prefs.XmlPreferences;
import app.prefs.StorageDirs;

import app.ads.DensityUtil;
import app.ads.StatusBarHelper;

import app.activity.dialog.AlertDialogWrapper;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyriro.hghkf.APPApplication;
import com.wbtrans.usapp.omni.R;

import java.io.File;

/**
 * 设置
 * */

public class SettingActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Opened on the "setting" file in init and read for current values before each write, so init
     * must run before any click handler.
     */
    public SharedPreferences settings;
    /**
     * Created once from settings in init and reused by every write path; each path calls apply
     * itself after its puts.
     */
    public SharedPreferences.Editor editor;
    /**
     * Section containers that populateSettings fills and resetSettings empties; actionBar is the
     * top bar padded in init.
     */
    public LinearLayout
            actionBar,
            playerLayout,
            cacherLayout,
            otherLayout,
            matchLayout;
    /**
     * Index into ThemeColors read from the "themes" file, default 0; element 1 of the returned
     * array colours positive buttons and element 2 negative ones.
     */
    public int theme;

    // Player backends selectable from settings.
    public final String[] playerNames = {"ExoPlayer", "IjkPlayer", "IjkMCCPlayer"};
    /**
     * Parallel to playerNames: the choice dialog lists these labels, and applyChoice stores the
     * playerNames entry at the same index.
     */
    public final String[] playerLabels = {"Exo内核", "Ijk软解", "Ijk硬解"};

    // Exo decoder modes stored in prefs and their display labels.
    public final String[] decoderModes = {"auto", "software", "hardware"};
    /**
     * Parallel to decoderModes; applyChoice and decoderModeLabel both rely on index i of one array
     * matching index i of the other.
     */
    public final String[] decoderLabels = {"自动切换", "软解优先", "硬解优先"};

    // Download-path row whose info text is updated once a new path is saved.
    public View pendingPathView;

    /**
     * Asks for confirmation before resetSettings runs; the negative button only closes the dialog
     * through dismissDialog.
     */
    public void showResetDialog() {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setMessage("您将还原所有设置，部分设置将在下次启动时生效！");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", this::resetSettings);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialog1, which) -> dismissDialog(dialog1, which));

        dialog.show();

        // Button colours are applied after show(), and the theme array is fetched once per button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(theme)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(theme)[2]);
    }

    public static void dismissDialog(DialogInterface dialog, int which) {

    }

    /**
     * Clear all prefs and rebuild all settings rows.
     */
    public final void resetSettings(DialogInterface dialog, int which) {
        // clear() marks every key in the "setting" file for removal, so rebuilt rows show their
        // defaults; the theme lives in the "themes" file and is not touched.
        editor.clear();
        editor.apply();
        // Rows are removed first because populateSettings only appends; without this step each
        // section would list every row twice.
        playerLayout.removeAllViews();
        cacherLayout.removeAllViews();
        otherLayout.removeAllViews();
        matchLayout.removeAllViews();
        populateSettings();
        Toast.makeText(this, "设置已还原", Toast.LENGTH_SHORT).show();
    }

    /**
     * The lambda captures the row id and items so applyChoice knows which preference to write;
     * which is the index of the tapped entry in items.
     */
    public void showChoiceDialog(View view, String[] items, String title) {
        int id = view.getId();
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle(title);
        builder.setItems(items, (dialog, which) -> applyChoice(id, items, view, dialog, which));
        builder.create().show();
    }

    /**
     * Switches on the row id assigned in populateSettings; selected is the text put in the row and
     * the toast. Speeds are parsed from the item string, so "1.25" is stored as 1.25f and shown
     * back as "1.25", the same form populateSettings uses.
     */
    public final void applyChoice(int id, String[] items, View view, DialogInterface dialog, int which) {
        String selected;
        switch (id) {
            case 258:
                float speed = Float.parseFloat(items[which]);
                editor.putFloat("playerSpeed", speed);
                selected = String.valueOf(speed);
                break;
            case 272:
                float longSpeed = Float.parseFloat(items[which]);
                editor.putFloat("onLongTouchSpeed", longSpeed);
                selected = String.valueOf(longSpeed);
                break;
            case 259:
                editor.putString("playerScale", items[which]);
                selected = items[which];
                break;
            // The dialog lists playerLabels, but the playerNames entry at the same index is stored
            // and shown: tapping "Ijk硬解" (index 2) stores and shows "IjkMCCPlayer", as the rebuilt
            // row would.
            case 264:
                editor.putString("vodBoot", playerNames[which]);
                selected = playerNames[which];
                break;
            case 273:
                editor.putString("tvBoot", playerNames[which]);
                selected = playerNames[which];
                break;
            // Stores the mode string but shows its label, so the row matches what decoderModeLabel
            // produces when rows are rebuilt.
            case 274:
                editor.putString("exoDecoderMode", decoderModes[which]);
                selected = decoderLabels[which];
                break;
            case 770:
                // This stores the index into ServerConfig.activeServers, not the name. The row's
                // shown text changes now, but populateSettings reads APPApplication.serverIndex,
                // so a rebuilt list shows the running server until the process restarts.
                editor.putInt("server", which);
                selected = items[which];
                break;
            case 1027:
                editor.putString("removeM3u8Ad", items[which]);
                selected = items[which];
                break;
            // Only ids that onClick routes through showChoiceDialog reach this switch; any other
            // id throws.
            default:
                throw new IllegalStateException("Unexpected value: " + id);
        }
        editor.apply();
        // The state TextView is looked up inside the tapped row, so only that row changes.
        TextView stateView = view.findViewById(R.id.item_setting_state);
        stateView.setText(selected);
        Toast.makeText(getApplication(), "已选择：" + selected, Toast.LENGTH_SHORT).show();
    }

    // Label for a stored decoder mode; unknown modes show the first label.
    public final String decoderModeLabel(String mode) {
        // Linear scan of the parallel arrays: "hardware" matches index 2 and returns "硬解优先". A
        // null or unknown mode never matches, so the loop ends and "自动切换" is returned.
        for (int i = 0; i < decoderModes.length; i++) {
            if (decoderModes[i].equals(mode)) {
                return decoderLabels[i];
            }
        }
        return decoderLabels[0];
    }

    /**
     * Prefills an EditText with the row's current value, or its default, and passes the text to
     * saveNumberSetting on confirm. These defaults match the ones in populateSettings, so the
     * dialog opens on the number the row shows.
     */
    public void showNumberInputDialog(View view, String title) {
        int id = view.getId();
        EditText input = new EditText(this);
        input.setLines(1);
        input.setTextSize(14);
        input.setBackgroundResource(R.drawable.bg_ellipse);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        switch (id) {
            case 513:
                input.setText(String.valueOf(settings.getInt("cacherThreadCount", 4)));
                break;
            case 514:
                input.setText(String.valueOf(settings.getInt("singleTaskThreadCount", 12)));
                break;
            case 515:
                input.setText(String.valueOf(settings.getInt("taskCount", 2)));
                break;
            case 1028:
                input.setText(String.valueOf(settings.getInt("jarSearchThreads", 5)));
                break;
            case 1029:
                input.setText(String.valueOf(settings.getInt("jarSearchTotal", 60)));
                break;
            case 1030:
                input.setText(String.valueOf(settings.getInt("maxTvboxSubscriptions", 3)));
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + id);
        }

        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle(title);
        builder.setView(input);
        builder.setPositiveButton("确定", (d, which) -> saveNumberSetting(input, id, view, d, which));
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(theme)[1]);

        // Sizing is set on the input after the dialog is shown: a 25dp margin on every side and
        // 10dp inner padding, each converted to pixels for the screen density.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        int margin = DensityUtil.dpToPx(this, 25);
        layoutParams.setMargins(margin, margin, margin, margin);
        input.setLayoutParams(layoutParams);
        int padding = DensityUtil.dpToPx(this, 10);
        input.setPadding(padding, padding, padding, padding);
    }

    public final void saveNumberSetting(EditText input, int id, View view, DialogInterface dialog, int which) {
        String value = input.getText().toString();
        // Empty text is refused before parsing, and nothing is written.
        if (value.equals("")) {
            Toast.makeText(getApplication(), "不能为空，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        int numeric;
        // Parse failures are reported as "too large"; for example "99999999999" is beyond the int
        // range and ends up here.
        try {
            numeric = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Toast.makeText(getApplication(), "数值过大，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each refusal returns before any put, so the stored value is unchanged. The product
        // checks read the other value from saved prefs: with taskCount saved as 2, entering 18
        // threads gives 36 and is kept, while 19 gives 38 and is refused.
        switch (id) {
            case 513:
                // Upper bound only: 12 is kept and 13 is refused.
                if (numeric > 12) {
                    Toast.makeText(getApplication(), "不得大于12！", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("cacherThreadCount", numeric);
                break;
            case 514:
                if (settings.getInt("taskCount", 2) * numeric > 36) {
                    Toast.makeText(getApplication(), "任务数x单任务线程数不得大于36！", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("singleTaskThreadCount", numeric);
                break;
            case 515:
                if (settings.getInt("singleTaskThreadCount", 12) * numeric > 36) {
                    Toast.makeText(getApplication(), "单任务线程数x任务数不得大于36！", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("taskCount", numeric);
                break;
            // The search settings check a closed range, then apply and update the row here,
            // returning before the shared tail below. For example, 20 is accepted and 21 is
            // refused.
            case 1028:
                if (numeric < 1 || numeric > 20) {
                    Toast.makeText(getApplication(), "范围 1-20！", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("jarSearchThreads", numeric);
                editor.apply();
                ((TextView) view.findViewById(R.id.item_setting_state)).setText(value);
                return;
            case 1029:
                if (numeric < 5 || numeric > 100) {
                    Toast.makeText(getApplication(), "范围 5-100！", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("jarSearchTotal", numeric);
                editor.apply();
                ((TextView) view.findViewById(R.id.item_setting_state)).setText(value);
                return;
            case 1030:
                if (numeric < 1 || numeric > 5) {
                    Toast.makeText(getApplication(), "范围 1-5！", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("maxTvboxSubscriptions", numeric);
                editor.apply();
                ((TextView) view.findViewById(R.id.item_setting_state)).setText(value);
                return;
            default:
                throw new IllegalStateException("Unexpected value: " + id);
        }
        // Shared tail for the three download cases: commit first, then put the entered text in the
        // row.
        editor.apply();
        TextView stateView = view.findViewById(R.id.item_setting_state);
        stateView.setText(value);
    }

    /**
     * Reads the current value with the caller's default, writes its negation, and shows onText or
     * offText for the new value. The default passed in should match the one populateSettings uses
     * for that key. For example, an unset pictureInPicture reads true, so the first tap stores
     * false and shows "否".
     */
    public void toggleBooleanSetting(View view, String prefKey, String label, boolean defaultValue, String onText, String offText) {
        boolean current = settings.getBoolean(prefKey, defaultValue);
        editor.putBoolean(prefKey, !current);
        editor.apply();
        TextView stateView = view.findViewById(R.id.item_setting_state);
        String selected = !current ? onText : offText;
        stateView.setText(selected);
        Toast.makeText(getApplication(), label + "：" + (!current ? onText : offText), Toast.LENGTH_SHORT).show();
    }

    public void sendCrashLog() {
        // Looks for the log in the app's external files directory first. It falls back to internal
        // storage when external storage is unavailable or has no such file.
        File crashFile = null;
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir != null) {
            crashFile = new File(externalFilesDir, "ekan_crash.txt");
        }
        if (crashFile == null || !crashFile.exists()) {
            crashFile = new File(getFilesDir(), "ekan_crash.txt");
        }

        // Only an existing, non-empty file is shared; otherwise a "no log" toast is shown.
        if (crashFile.exists() && crashFile.length() != 0) {
            try {
                // The authority is the package name plus ".fileprovider". If the file lies outside
                // the provider's configured paths, getUriForFile throws, and the catch below
                // reports that as a toast.
                Uri logUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        crashFile);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "易看异常日志");
                // Lets the app picked in the chooser read the content URI through the granted
                // permission.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(emailIntent, "发送异常日志"));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "发送失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "暂无异常日志", Toast.LENGTH_SHORT).show();
        }
    }

    public void showDownloadPathDialog() {
        EditText input = new EditText(this);
        input.setLines(1);
        input.setTextSize(14);
        input.setBackgroundResource(R.drawable.bg_ellipse);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefills with the saved path, or else the StorageDirs download directory, the same
        // fallback the path row shows.
        input.setText(settings.getString("downloadPath", StorageDirs.getDownloadDir(this).getAbsolutePath()));

        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("视频存储位置");
        builder.setView(input);
        builder.setPositiveButton("确定", (d, which) -> saveDownloadPath(input, d, which));
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(theme)[1]);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        int margin = DensityUtil.dpToPx(this, 25);
        layoutParams.setMargins(margin, margin, margin, margin);
        input.setLayoutParams(layoutParams);
        int padding = DensityUtil.dpToPx(this, 10);
        input.setPadding(padding, padding, padding, padding);
    }

    public final void saveDownloadPath(EditText input, DialogInterface dialog, int which) {
        // Any non-empty text is saved before the checks below, so a later warning never undoes the
        // save.
        String path = input.getText().toString();
        if (path.equals("")) {
            Toast.makeText(getApplication(), "不能为空，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        editor.putString("downloadPath", path);
        editor.apply();
        ((TextView) pendingPathView.findViewById(R.id.item_setting_info)).setText(path);
        // Paths under /storage/ or /sdcard/ are checked for existing contents, and only a
        // directory that already has entries triggers the warning. listFiles returns null for a
        // missing or non-directory path, which passes without a warning. Every other prefix gets
        // the generic warning.
        if (path.startsWith("/storage/") || path.startsWith("/sdcard/")) {
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (dir.exists() && files != null && files.length > 0) {
                Toast.makeText(getApplication(), "非空文件夹或非易看下载文件夹，可能无法正常使用！", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplication(), "您的存储位置可能有问题！", Toast.LENGTH_SHORT).show();
        }
    }

    public void addSettingItem(ViewGroup parent, int id, String title, String info, String state) {
        // Inflates one row without attaching it, then adds it explicitly. The given id becomes the
        // view id that onClick, the dialogs and the save methods switch on, and this activity
        // receives the row's clicks.
        View item = getLayoutInflater().inflate(R.layout.item_setting, parent, false);
        item.setId(id);
        item.setOnClickListener(this);
        TextView t = item.findViewById(R.id.item_setting_title);
        TextView i = item.findViewById(R.id.item_setting_info);
        TextView s = item.findViewById(R.id.item_setting_state);
        t.setText(title);
        i.setText(info);
        s.setText(state);
        parent.addView(item);
    }

    public final boolean onTitleLongClick(View view) {
        // Long-pressing the title toasts the number of methods declared on the application's
        // runtime class; returning true consumes the long click.
        Toast.makeText(this, String.valueOf(getApplication().getClass().getDeclaredMethods().length), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Appends rows to the four sections in on-screen order, reading each current value with the
     * same default its handler uses. Rows behind the liteMode checks are left out when
     * APPApplication.liteMode is true. Needs init to have bound the layouts and settings first.
     */
    public void populateSettings() {
        addSettingItem(playerLayout, 258, "视频播放倍速", "指定倍速，减少调倍速次数", String.valueOf(settings.getFloat("playerSpeed", 1.0f)));
        addSettingItem(playerLayout, 272, "播放器长按时倍速", "播放器解锁状态下长按播放倍速", String.valueOf(settings.getFloat("onLongTouchSpeed", 3.0f)));
        addSettingItem(playerLayout, 259, "视频缩放比例", "指定缩放比例，减少调缩放比例次数", settings.getString("playerScale", "默认比例"));
        addSettingItem(playerLayout, 261, "隐藏播放器底部进度条", "强迫症选项", settings.getBoolean("hideBottomProgressBar", false) ? "是" : "否");
        addSettingItem(playerLayout, 276, "画中画代替小窗", "小窗需要较多权限，画中画不需要", settings.getBoolean("pictureInPicture", true) ? "是" : "否");
        addSettingItem(playerLayout, 263, "关闭流量提示", "流量太多", settings.getBoolean("closeWifiTips", false) ? "是" : "否");
        addSettingItem(playerLayout, 264, "点播内核", "音画不同步、闪屏等各种异常情况下切换", settings.getString("vodBoot", "ExoPlayer"));
        addSettingItem(playerLayout, 273, "直播内核", "音画不同步、闪屏等各种异常情况下切换", settings.getString("tvBoot", "ExoPlayer"));
        addSettingItem(playerLayout, 274, "Exo解码模式", "自动切换会在播放失败时尝试另一种解码", decoderModeLabel(settings.getString("exoDecoderMode", "auto")));
        addSettingItem(playerLayout, 278, "播放失败自动切换解码", "播放失败时自动切换软硬解重试", settings.getBoolean("autoSwitchDecoder", true) ? "开" : "关");
        addSettingItem(playerLayout, 265, "旋转切换横竖屏", "转动屏幕切换播放器全屏/半屏", settings.getBoolean("orientation", true) ? "是" : "否");

        addSettingItem(cacherLayout, 513, "极速模式线程数", "适当调整，最大值12", String.valueOf(settings.getInt("cacherThreadCount", 4)));
        addSettingItem(cacherLayout, 514, "单任务下载线程数", "适当调整，单任务线程数x任务数最大值36", String.valueOf(settings.getInt("singleTaskThreadCount", 12)));
        addSettingItem(cacherLayout, 515, "同时下载任务数", "适当调整，任务数x单任务线程数最大值36", String.valueOf(settings.getInt("taskCount", 2)));
        addSettingItem(cacherLayout, 516, "下载完自动合并", "无剪辑需求不建议开启", settings.getBoolean("autoMerge", false) ? "是" : "否");
        // Passes the path as info with an empty state, which is why saveDownloadPath updates
        // item_setting_info instead of the state text.
        addSettingItem(cacherLayout, 517, "下载路径", settings.getString("downloadPath", StorageDirs.getDownloadDir(this).getAbsolutePath()), "");

        addSettingItem(matchLayout, 1027, "去赌博广告", "去除视频中的赌博广告片段", settings.getString("removeM3u8Ad", "均衡"));

        // Element 0 of each ServerConfig.activeServers entry is the display name, the same element
        // onClick uses to build the choice list.
        addSettingItem(otherLayout, 770, "服务器", "无特殊原因不切换，杀进程后生效", ServerConfig.activeServers[APPApplication.serverIndex][0]);
        addSettingItem(otherLayout, 777, "全局缓存", "开启能大幅度降低不必要的链接访问，关闭则只联网获取", settings.getBoolean("webCodeUseCache", true) ? "开" : "关");
        if (!APPApplication.liteMode) {
            addSettingItem(otherLayout, 769, "速看和首页换位", "强迫症选项，重启生效", settings.getBoolean("homeToFirst", false) ? "是" : "否");
        }
        addSettingItem(otherLayout, 771, "不显示速看页", "强迫症选项，重启生效", settings.getBoolean("closeSpeedPlay", false) ? "是" : "否");
        addSettingItem(otherLayout, 775, "不显页速看页短视频", "只显示自定义或订阅内容，杀进程后生效", settings.getBoolean("closeJingyanSv", false) ? "是" : "否");
        addSettingItem(otherLayout, 772, "不显示直播页", "强迫症选项，重启生效", settings.getBoolean("closeTV", true) ? "是" : "否");
        addSettingItem(otherLayout, 784, "读取剪贴板订阅", "在首页自动读取剪贴板内符合特征的订阅并弹窗提醒添加", settings.getBoolean("readClipboard", true) ? "开" : "关");
        addSettingItem(otherLayout, 774, "发送异常日志", "出现异常后可以将日志发给开发者哦", "");

        if (!APPApplication.liteMode) {
            addSettingItem(matchLayout, 1024, "默认来源模式", "来源模式不同体验也不同", settings.getBoolean("useSniffer", false) ? "解析" : "匹配");
        }
        if (!APPApplication.liteMode) {
            addSettingItem(matchLayout, 1025, "匹配视频年份", "开启更精准，关闭更多资源", settings.getBoolean("matchYear", true) ? "开" : "关");
        }
        if (!APPApplication.liteMode) {
            addSettingItem(matchLayout, 1026, "匹配视频类型", "开启更精准，关闭更多资源", settings.getBoolean("matchType", true) ? "开" : "关");
        }
        addSettingItem(matchLayout, 1028, "搜索并发线程数", "同时搜索的源数量，低端机建议3-5", String.valueOf(settings.getInt("jarSearchThreads", 5)));
        addSettingItem(matchLayout, 1029, "搜索源数量上限", "每次搜索最多启用的JAR源数", String.valueOf(settings.getInt("jarSearchTotal", 60)));
        addSettingItem(matchLayout, 1030, "TVBox订阅同时开启上限", "同时启用的TVBox订阅数量", String.valueOf(settings.getInt("maxTvboxSubscriptions", 3)));
    }

    @Override
    public void onClick(View view) {
        view.getId();
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.actionbar_refresh:
                showResetDialog();
                break;
            case 257:
                toggleBooleanSetting(view, "speedMode", "默认使用极速模式", false, "是", "否");
                break;
            case 258:
                // applyChoice parses these entries as floats, so every item here must be numeric
                // text.
                showChoiceDialog(view, new String[]{"0.5", "1.0", "1.25", "1.5", "1.75", "2.0", "2.25", "3.0"}, "请选择倍速");
                break;
            case 272:
                showChoiceDialog(view, new String[]{"0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "4.0", "5.0"}, "请选择长按倍速");
                break;
            case 259:
                showChoiceDialog(view, new String[]{"默认比例", "16:9", "4:3", "填充屏幕", "原始比例", "居中裁剪"}, "请选择比例");
                break;
            case 261:
                toggleBooleanSetting(view, "hideBottomProgressBar", "隐藏播放器底部进度条", false, "是", "否");
                break;
            case 276:
                toggleBooleanSetting(view, "pictureInPicture", "安卓8以上，画中画代替小窗", true, "是", "否");
                break;
            case 263:
                toggleBooleanSetting(view, "closeWifiTips", "关闭流量提示", false, "是", "否");
                break;
            case 264:
                showChoiceDialog(view, playerLabels, "请选择点播内核");
                break;
            case 273:
                showChoiceDialog(view, playerLabels, "请选择直播内核");
                break;
            case 274:
                showChoiceDialog(view, decoderLabels, "请选择Exo解码模式");
                break;
            case 278:
                toggleBooleanSetting(view, "autoSwitchDecoder", "播放失败自动切换解码", true, "开", "关");
                break;
            case 265:
                toggleBooleanSetting(view, "orientation", "旋转切换横竖屏", true, "是", "否");
                break;
            case 516:
                toggleBooleanSetting(view, "autoMerge", "下载完自动合并", false, "是", "否");
                break;
            case 513:
                showNumberInputDialog(view, "极速模式线程数量");
                break;
            case 514:
                showNumberInputDialog(view, "单任务下载线程数");
                break;
            case 515:
                showNumberInputDialog(view, "同时下载任务数");
                break;
            case 517:
                // Saved before the permission request so the row can still be updated after
                // onRequestPermissionsResult opens the dialog.
                pendingPathView = view;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the code onRequestPermissionsResult checks.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    showDownloadPathDialog();
                }
                break;
            case 1027:
                showChoiceDialog(view, new String[]{"关闭", "均衡", "强力"}, "请选择去赌博广告模式");
                break;
            case 770:
                // Builds the names in activeServers order, so the index applyChoice stores is also
                // an index into activeServers.
                String[] serverNames = new String[ServerConfig.activeServers.length];
                for (int i = 0; i < ServerConfig.activeServers.length; i++) {
                    serverNames[i] = ServerConfig.activeServers[i][0];
                }
                showChoiceDialog(view, serverNames, "请选择服务器");
                break;
            case 769:
                toggleBooleanSetting(view, "homeToFirst", "速看和首页换位", false, "是", "否");
                break;
            case 771:
                toggleBooleanSetting(view, "closeSpeedPlay", "不显示速看页", false, "是", "否");
                break;
            case 772:
                toggleBooleanSetting(view, "closeTV", "不显示直播页", true, "是", "否");
                break;
            case 784:
                toggleBooleanSetting(view, "readClipboard", "读取剪贴板订阅", true, "开", "关");
                break;
            case 773:
                toggleBooleanSetting(view, "closeBottomBar", "不显示首页底部页面栏目(BottomBar)", false, "是", "否");
                break;
            case 1024:
                // The label ends in "为", so the toast reads as "switch mode to" followed by the
                // new mode text.
                toggleBooleanSetting(view, "useSniffer", "切换来源模式为", false, "解析", "匹配");
                break;
            case 1025:
                toggleBooleanSetting(view, "matchYear", "匹配视频年份", true, "开", "关");
                break;
            case 1026:
                toggleBooleanSetting(view, "matchType", "匹配视频类型", true, "开", "关");
                break;
            case 777:
                toggleBooleanSetting(view, "webCodeUseCache", "全局缓存", true, "开", "关");
                break;
            case 1028:
                showNumberInputDialog(view, "搜索并发线程数");
                break;
            case 1029:
                showNumberInputDialog(view, "搜索源数量上限");
                break;
            case 1030:
                showNumberInputDialog(view, "TVBox订阅同时开启上限");
                break;
            case 775:
                toggleBooleanSetting(view, "closeJingyanSv", "不显示速看页短视频", false, "是", "否");
                break;
            case 774:
                sendCrashLog();
                break;
            default:
                break;
        }
    }

    public void init() {
        // The theme index comes from a separate "themes" file, default 0, and sets the dialog
        // button colours.
        theme = XmlPreferences.open(this,"themes").getInt("theme", 0);

        actionBar = findViewById(R.id.stting_actionbar_container);
        // Top padding equal to the status bar height keeps the bar's content below the status bar.
        actionBar.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        actionBar.setBackgroundResource(R.drawable.bg_card_center);

        TextView actionBarTitle = actionBar.findViewById(R.id.actionbar_refresh_title);
        actionBarTitle.setText("软件设置");
        actionBarTitle.setOnLongClickListener(this::onTitleLongClick);

        playerLayout = findViewById(R.id.activity_setting_player_layout);
        cacherLayout = findViewById(R.id.activity_setting_cacher_layout);
        otherLayout = findViewById(R.id.activity_setting_other_layout);
        matchLayout = findViewById(R.id.activity_setting_match_layout);
        // The editor is taken from this same file, so reads through settings and writes through
        // editor refer to one store.
        settings = XmlPreferences.open(this,"setting");
        editor = settings.edit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate. Then come the layout, init and populateSettings in
        // that order, since the rows need the bound layouts and settings.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();
        populateSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // The path dialog opens only when the first result is granted; an empty result array
            // counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDownloadPathDialog();
            } else {
                Toast.makeText(this, "请开启存储权限！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Runs the launch sequence that ends in a single jump to AppHomeActivity: an optional prompt about
 * an unfinished previous launch, a one-time data cleanup per data key, a first-run consent dialog,
 * migration and permission checks, then SDK setup and a splash ad. Control moves onCreate →
 * handleFirstRun → checkPermissions → initSplash → loadSplashAd or startMainActivity. Dialog
 * buttons, permission results and activity results re-enter checkPermissions or initSplash. The
 * flags navigated, initStarted and adShown, together with timeoutHandler and timeoutTimer, let the
 * ad callbacks, the 3-second check and the 6- and 8-second fallbacks race, so that only the first
 * to arrive opens the home screen.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import DorveLix.ThemeColors;
import DorveLix.ServerConfig;

import app.prefs.XmlPreferences;
import app.prefs.StorageDirs;

import app.ads.CrashLogs;
import app.ads.FileUtils;
import app.ads.ActivityChecker;

import app.activity.dialog.AlertDialogWrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyriro.hghkf.APPApplication;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.wbtrans.usapp.omni.R;
import com.ysjx.omni.OmniSplash;
import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.listener.OmniAdsSplashListener;
import com.ysjx.omni.req.SplashOmniRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.activity.AppAboutActivity;
import app.activity.AppHomeActivity;
import app.activity.AppSimpleWebViewActivity;

@SuppressLint("CheckResult")
public class FirstActivity extends BaseActivity {
    public static final String TAG = "FirstActivity";

    public OmniSplash splashAd;
    public FrameLayout splashContainer;
    /**
     * Set as the first step of startMainActivity, so every later caller returns at once.
     * showSplashAdDelayed also reads it to skip work after navigation.
     */
    public boolean navigated = false;  // 防重复跳转标志
    /**
     * initSplash can be reached from several callbacks (permission results, dialog buttons, stored
     * denials). This flag is set before any work and is never reset, so SDK setup and the splash
     * load run at most once per activity instance.
     */
    public boolean initStarted = false; // 防重复进入 initSplash
    /**
     * Set whenever showAd is called or the SDK reports presentation. It stops the load callback
     * and the 3-second check from calling showAd a second time.
     */
    public boolean adShown = false;
    /**
     * Main-looper handler holding the 3-second check, the 6-second timeout and the
     * post-presentation 8-second cap. removeCallbacksAndMessages(null) drops all of them at once.
     */
    public Handler timeoutHandler;
    /**
     * Background-thread fallback. Its task hops to the UI thread through runOnUiThread, so
     * startMainActivity and the flags are only touched on the main thread.
     */
    public Timer timeoutTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动标记：上次启动未正常完成时，先询问是否发送日志
        boolean prevStartupStuck = false;
        try {
            // The marker has to be read before it is written. Otherwise this launch's own mark
            // would always look like an unfinished earlier launch. If the helper throws,
            // prevStartupStuck stays false and startup carries on normally.
            prevStartupStuck = CrashLogs.isStartupInProgress(this);
            CrashLogs.markStartupInProgress(this);
        } catch (Throwable ignore) {}

        // Returning here keeps handleFirstRun from running alongside the dialog. The dialog's skip
        // button resumes the normal flow.
        if (prevStartupStuck) {
            try { showCrashDialog(); } catch (Throwable ignore) {
                // 弹窗也失败就退回原流程,不让本功能本身卡启动
                handleFirstRun();
            }
            return;
        }

        handleFirstRun();
    }

    /**
     * 上次启动异常时，询问是否发送日志给开发者。
     */
    public final void showCrashDialog() {
        // Non-cancellable, so the user must pick one of the two buttons to move on.
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(FirstActivity.this).create();
        dialog.setTitle("检测到上次闪退");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("上次打开易看Pro时疑似闪退。为帮助修复，请把闪退日志发送给开发者（可用微信/QQ发送文件）。发送后重新打开APP即可。");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "发送日志", (dialog1, which) -> {
            // Each step has its own try, so a failed share still clears the marker and closes the
            // activity. The next launch then starts without this prompt.
            try { CrashLogs.shareLogs(this); } catch (Throwable ignore) {}
            try { CrashLogs.clearStartupInProgress(this); } catch (Throwable ignore) {}
            try { finish(); } catch (Throwable ignore) {}
        });
        // Skipping leaves the marker set in onCreate in place and continues with the normal
        // first-run flow.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "跳过并继续", (dialog1, which) -> handleFirstRun());
        dialog.show();
        try {
            // Buttons are coloured after show(), because AlertDialog creates its buttons only when
            // the dialog is shown. The try keeps a colour failure from blocking startup.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(0)[1]);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(0)[2]);
        } catch (Throwable ignore) {}
    }

    public final void handleFirstRun() {
        SharedPreferences pref = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // 每个数据版本只清理一次旧数据
        if (!pref.getBoolean(ActivityChecker.getDataKey(this) + "_DataIsClean", false)) {
            pref.edit().remove("magnetHistoryBean").apply();

            File ekDataDir = getExternalFilesDir(".ek_data");
            // appRootDir is the parent of the .ek_data folder. getExternalFilesDir can return null
            // when external storage is unavailable, and then the external clear is skipped.
            File appRootDir = ekDataDir != null ? ekDataDir.getParentFile() : null;
            if (appRootDir != null) {
                FileUtils.clearDirectory(appRootDir, ".ek_data", "下载");
            }
            FileUtils.forceDelete(new File(this.getCacheDir().getAbsolutePath()));
            // getDataDir exists only from API 24, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileUtils.clearDirectory(new File(getDataDir().getAbsolutePath()), "shared_prefs");
            }

            // The done flag is written only after the cleanup steps. A process killed mid-cleanup
            // therefore repeats the cleanup on the next launch.
            pref.edit().putBoolean(ActivityChecker.getDataKey(this) + "_DataIsClean", true).apply();
        }

        // Defaults to true, so a fresh install always sees the consent dialog until the agree
        // button is pressed.
        if (pref.getBoolean("firstRun", true)) {
            @SuppressLint("InflateParams")
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_papp, null);
            TextView infoText = dialogView.findViewById(R.id.info_text);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Span ranges come from indexOf on this same text. Wording around the two bracketed
            // titles can change, but each title must stay in the text for its link to line up.
            String disclaimer = "欢迎使用易看Pro！在使用前，请您认真阅读并了解《隐私政策》和《用户协议》。点击“同意并继续”即表示您已阅读并同意全部条款。如果您不同意请点击“退出应用”按钮并卸载本应用。";
            builder.append(disclaimer);

            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens the privacy policy URL from ServerConfig in the simple web view,
                    // passing systemExit false and a title.
                    Intent intent = new Intent(FirstActivity.this, AppSimpleWebViewActivity.class);
                    intent.putExtra("url", ServerConfig.getPrivacyPolicyUrl());
                    intent.putExtra("systemExit", false);
                    intent.putExtra("title", "隐私政策");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor((Integer) ThemeColors.themes[0][2]);
                    ds.setUnderlineText(true);
                }
            }, disclaimer.indexOf("《隐私政策》"), disclaimer.indexOf("《隐私政策》") + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The user-agreement link opens AppAboutActivity with no extras.
                    Intent intent = new Intent(FirstActivity.this, AppAboutActivity.class);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor((Integer) ThemeColors.themes[0][2]);
                    ds.setUnderlineText(true);
                }
            }, disclaimer.indexOf("《用户协议》"), disclaimer.indexOf("《用户协议》") + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            infoText.setText(builder);
            // ClickableSpans only receive taps when the TextView has LinkMovementMethod set.
            infoText.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialogWrapper.AlertDialogBuilderWrapper builderWrapper = new AlertDialogWrapper.AlertDialogBuilderWrapper(FirstActivity.this);
            builderWrapper.setTitle("隐私政策和用户协议");
            builderWrapper.setView(dialogView);

            builderWrapper.setPositiveButton("同意并继续", (dialog, which) -> {
                // firstRun is saved before checkPermissions, so consent is asked only once even if
                // a later step leaves the activity.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("firstRun", false);
                editor.apply();
                checkPermissions();
            });

            // The startup marker is cleared before finishing, so choosing exit is not treated as a
            // crash on the next launch.
            builderWrapper.setNegativeButton("退出应用", (dialog, which) -> { CrashLogs.clearStartupInProgress(this); finish(); });

            AlertDialogWrapper alertDialog = builderWrapper.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The agree button starts non-clickable and grey. The checkbox below is its only way
            // to become active.
            positiveButton.setClickable(false);
            positiveButton.setTextColor(Color.parseColor("#C6C6C6"));

            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor((Integer) ThemeColors.themes[0][2]);

            CheckBox checkBox = dialogView.findViewById(R.id.checkbox);
            checkBox.setButtonTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[0][2]));
            // The listener passes the agree button to the static toggleAgreeButton, which flips
            // its clickability on each check change.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleAgreeButton(positiveButton, buttonView, isChecked));
        } else {
            checkPermissions();
        }
    }

    public final void checkPermissions() {
        // Android 11+: 检测并提示数据迁移
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needsDataMigration()) {
            showMigrationDialog();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+: 通知权限（只问一次）
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences permPrefs = getSharedPreferences("permission", Context.MODE_PRIVATE);
                if (!permPrefs.getBoolean("notification_asked", false)) {
                    // The asked flag is saved before the request, so even a dismissed system
                    // prompt is never shown again. The result comes back as request code 2.
                    permPrefs.edit().putBoolean("notification_asked", true).apply();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                    return;
                }
            }
            initSplash();
        } else {
            // 旧版系统：存储权限（skipStorageCheck=true 时跳过）
            if (!APPApplication.skipStorageCheck &&
                    (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))) {
                // 检查是否之前拒绝过存储权限
                SharedPreferences permPrefs = getSharedPreferences("permission", Context.MODE_PRIVATE);
                // A denial stored earlier, from either this dialog or the system prompt, skips the
                // explanation and continues without the permission.
                if (permPrefs.getBoolean("storage_denied", false)) {
                    initSplash();
                    return;
                }

                AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(FirstActivity.this).create();
                dialog.setTitle("存储权限说明");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("本应用需要获取存储权限，用于存储：订阅链接、下载文件、历史收藏等数据库、个性化设置、自定义。仅创建专属文件夹，不访问专属文件夹以外任何数据。拒绝后能正常使用，但您的数据非常容易丢失。");
                // Request code 1 is handled in onRequestPermissionsResult. There, both grant and
                // denial lead to initSplash.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", (dialog1, which) -> ActivityCompat.requestPermissions(FirstActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "拒绝", (dialog1, which) -> {
                    // 记录用户拒绝，避免重复弹窗
                    permPrefs.edit().putBoolean("storage_denied", true).apply();
                    initSplash();
                });
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(0)[1]);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(0)[2]);
            } else {
                initSplash();
            }
        }
    }

    @Override
    public void finish() {
        // Every exit path (home navigation, exit button, log sharing, Escape key) passes through
        // here. The shared user agent is filled only while it is still empty, so the work happens
        // once per process.
        if (TextUtils.isEmpty(APPApplication.userAgent)) {
            AgentWeb agentWeb = null;
            try {
                // A throwaway web component is built in a detached LinearLayout only to read its
                // WebView user-agent string. The finally block destroys it whether or not the read
                // succeeded.
                agentWeb = AgentWeb.with(this)
                        .setAgentWebParent(new LinearLayout(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                        .useDefaultIndicator()
                        .setWebViewClient(new com.just.agentweb.WebViewClient())
                        .setWebChromeClient(new com.just.agentweb.WebChromeClient())
                        .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                        .createAgentWeb()
                        .ready()
                        .get();
                APPApplication.userAgent = agentWeb.getAgentWebSettings().getWebSettings().getUserAgentString();
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                if (agentWeb != null) {
                    try {
                        agentWeb.destroy();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (TextUtils.isEmpty(APPApplication.userAgent)) {
                // Fallback when the web component failed or returned nothing. It embeds the JVM's
                // http.agent property in a browser-style string.
                APPApplication.userAgent = "Mozilla/5.0 (" + System.getProperty("http.agent") + ") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/83.0.4103.101 Mobile Safari/537.36";
            }
        }
        super.finish();
    }

    /**
     * 初始化 SDK 并进入开屏广告（防重入）
     */
    public void initSplash() {
        // The flag is checked and set before any work, so repeated calls from callbacks are
        // ignored.
        if (initStarted) return;
        initStarted = true;
        try {
            // A failed SDK setup is only logged, and the launch still reaches the ad or the home
            // screen.
            AppInitializer.initSdks(getApplication());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The "setting" preference "splash" defaults to true. When it is false, no layout or ad is
        // created and navigation happens immediately.
        if (XmlPreferences.open(this, "setting").getBoolean("splash", true)) {
            loadSplashAd();
        } else {
            startMainActivity();
        }
    }

    /**
     * 超时强制进入主界面
     */
    public final void onSplashTimeout() {
        // Posted by loadSplashAd 6 seconds after loading starts. It is removed once the ad reports
        // presentation.
        startMainActivity();
    }

    /**
     * 统一主页跳转方法 — 防重复执行、防 finish 后操作
     */
    public final void startMainActivity() {
        // All paths (timeouts, ad callbacks, SDK exceptions, the splash-off setting) meet here.
        // Only the first call gets past this check.
        if (navigated) return;  // 防止重复跳转
        navigated = true;

        // 清除超时兜底
        if (timeoutHandler != null) {
            // Removes every pending 3-, 6- or 8-second callback, so none of them runs against a
            // finishing activity.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (timeoutTimer != null) {
            try {
                timeoutTimer.cancel();
                timeoutTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent(FirstActivity.this, AppHomeActivity.class);
            // NEW_TASK together with CLEAR_TOP starts the home screen from this launch activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ignored) {
        }
        // Skips finish once the activity is already destroyed. Note that finish also triggers the
        // user-agent setup above.
        if (!isDestroyed()) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadSplashAd() {
        // The layout is set only on the ad path. The splash-off path never inflates it.
        setContentView(R.layout.activity_first);
        splashContainer = findViewById(R.id.fl_splash);
        ViewGroup.LayoutParams ll_params = splashContainer.getLayoutParams();
        // Locks rotation to the sensor variant of the current orientation and resizes the
        // container's existing params in place. Landscape gives 90% width and full height.
        // Portrait and any other value give full width and 85% height, so 1080×2400 becomes
        // 1080×2040.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                ll_params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                ll_params.height = getResources().getDisplayMetrics().heightPixels;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                ll_params.width = getResources().getDisplayMetrics().widthPixels;
                ll_params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.85);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                ll_params.width = getResources().getDisplayMetrics().widthPixels;
                ll_params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.85);
                break;
        }

        // 初始化开屏广告
        SplashOmniRequest request = new SplashOmniRequest("YOUR_SPLASH_AD_ID", null, new HashMap<>());
        // splashListener is a field initializer, so it is already set when this runs.
        splashAd = new OmniSplash(this, request, splashListener);

        // 超时兜底，6秒强制进入主界面
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Timeline from here: 3 s the ready check, 6 s forced home through onSplashTimeout, 8 s
        // forced home from the Timer. A presentation callback cancels the 3 s and 6 s callbacks
        // and the Timer, and posts a new 8-second cap.
        timeoutHandler.postDelayed(this::onSplashTimeout, 6000);

        // 定时器兜底：8秒后如果还没跳转，强制跳转
        try {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so navigation is posted back to
                    // the UI thread.
                    runOnUiThread(() -> startMainActivity());
                }
            }, 8000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 3秒后主动检查广告是否可显示，如果可以且未显示则显示
        timeoutHandler.postDelayed(this::showSplashAdDelayed, 3000);

        // 尝试展示广告
        try {
            // An ad already cached is shown right away. Otherwise only a load starts, and display
            // waits for onSplashAdSuccessLoad or the 3-second check.
            if (splashAd.isReady()) {
                splashAd.showAd(splashContainer);
                adShown = true;
            } else {
                splashAd.loadAdOnly();
                adShown = false;
            }
        } catch (Exception e) {
            // SDK异常，直接跳主页
            startMainActivity();
        }
    }

    /**
     * SDK callbacks. Each path either shows the ad once, guarded by adShown, or ends in
     * startMainActivity.
     */
    public final OmniAdsSplashListener splashListener = new OmniAdsSplashListener() {
        @Override
        public void onSplashAdSuccessPresent() {
            // 广告成功显示
            adShown = true;
            // 广告成功显示后，清除超时兜底
            if (timeoutHandler != null) {
                // Clears the pending 3-second check and 6-second timeout, so a visible ad is not
                // cut off at 6 seconds.
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            if (timeoutTimer != null) {
                try {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 广告展示8秒后仍未跳转则强制跳转
            if (timeoutHandler != null) {
                // A fresh cap so a presented ad that never reports closing still leads home 8
                // seconds after presentation.
                timeoutHandler.postDelayed(() -> startMainActivity(), 8000);
            }
        }

        @Override
        public void onSplashAdSuccessLoad(String adSource) {
            // 广告加载成功
            // 如果SDK没有回调onSplashAdSuccessPresent，手动展示
            if (splashAd != null && splashAd.isReady() && !adShown) {
                splashAd.showAd(splashContainer);
                adShown = true;
            } else if (splashAd == null || !splashAd.isReady()) {
                // 广告加载失败或不可展示，直接跳主页
                startMainActivity();
            }
        }

        @Override
        public void onSplashAdFailToLoad(OmniError omniError, String reqId) {
            // 广告加载失败，直接跳主页
            startMainActivity();
        }

        @Override
        public void onSplashAdClicked() {
            // 广告被点击
        }

        @Override
        public void onSplashClosed() {
            // 已关闭，直接跳主页
            startMainActivity();
        }
    };

    /**
     * 延迟3秒后检查广告是否可展示
     */
    public final void showSplashAdDelayed() {
        // 跳过检查：已显示、已跳转
        if (adShown || navigated) return;

        // 广告就绪但尚未展示时的兜底
        if (splashAd != null && splashAd.isReady()) {
            try {
                splashAd.showAd(splashContainer);
                adShown = true;
            } catch (Exception e) {
                // 显示异常，直接跳主页
                startMainActivity();
            }
        }
        // 广告未就绪时继续等待 SDK 回调，不主动跳转
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the all-files-access settings screen opened from the migration dialog.
        // migration_asked is already true, so checkPermissions moves past migration on re-entry.
        if (requestCode == 3) {
            checkPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending callbacks and the Timer, so none of them fires into a destroyed activity,
        // then releases the ad object.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (timeoutTimer != null) {
            try {
                timeoutTimer.cancel();
                timeoutTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (splashAd != null) {
            try {
                splashAd.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Escape key closes the launch screen through finish, which also fills the user agent.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checking enables the agree button and applies the theme colour. Unchecking makes it
     * non-clickable again and leaves its colour as it is.
     */
    public static void toggleAgreeButton(Button positiveButton, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            positiveButton.setClickable(true);
            positiveButton.setTextColor((Integer) ThemeColors.themes[0][1]);
        } else {
            positiveButton.setClickable(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the storage request. Both outcomes continue to initSplash, but a denial is
        // stored, so the explanation dialog is skipped on later launches.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initSplash();
            } else {
                // 用户拒绝存储权限，记录拒绝状态避免重复弹窗
                SharedPreferences permPrefs = getSharedPreferences("permission", Context.MODE_PRIVATE);
                permPrefs.edit().putBoolean("storage_denied", true).apply();
                Toast.makeText(this, "存储权限未授权！", Toast.LENGTH_SHORT).show();
                initSplash();
            }
        } else if (requestCode == 2) {
            // 通知权限不阻塞流程，不论授予与否都进入开屏广告
            initSplash();
        }
    }

    // ==================== Data Migration (Android 11+) ====================

    /**
     * 检测是否需要数据迁移：存在冲突的旧版本，且用户未给予所有文件访问权限
     */
    public final boolean needsDataMigration() {
        // skipStorageCheck=true 时跳过迁移检测
        if (APPApplication.skipStorageCheck) {
            return false;
        }
        if (Environment.isExternalStorageManager()) {
            return false;
        }
        SharedPreferences permPrefs = getSharedPreferences("permission", Context.MODE_PRIVATE);
        if (permPrefs.getBoolean("migration_asked", false)) {
            return false;
        }
        // 本应用专属文件夹已有内容时无需迁移
        File appOwnData = getExternalFilesDir(".ek_data");
        // listFiles returns null for a missing folder or an unreadable one, and that is treated
        // the same as empty.
        if (appOwnData != null) {
            File[] ownFiles = appOwnData.listFiles();
            if (ownFiles != null && ownFiles.length > 0) {
                return false;
            }
        }
        return StorageDirs.hasConflictingApp(this);
    }

    /**
     * 显示数据迁移提示弹窗
     */
    public final void showMigrationDialog() {
        // Both buttons save migration_asked before moving on, so re-entering checkPermissions
        // cannot show this dialog again.
        SharedPreferences permPrefs = getSharedPreferences("permission", Context.MODE_PRIVATE);

        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(FirstActivity.this).create();
        dialog.setTitle("旧版数据迁移");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("检测到本机装有旧版易看Pro。在接下来的设置页中授予「所有文件访问」权限，您旧版的订阅、历史、收藏、设置等数据将自动迁移到本版本。跳过则以全新数据开始使用。");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "去授权", (d, w) -> {
            permPrefs.edit().putBoolean("migration_asked", true).apply();
            // 跳转到系统「所有文件访问」设置，失败时回退到通用设置页
            try {
                // Tries the package-specific all-files settings screen first, then the general
                // list. Both use request code 3, so onActivityResult resumes the flow on return.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 3);
            } catch (Exception e) {
                try {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 3);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // When neither settings screen can be opened, the flow continues directly
                    // without migration.
                    checkPermissions();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "跳过", (d, w) -> {
            permPrefs.edit().putBoolean("migration_asked", true).apply();
            checkPermissions();
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(0)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(0)[2]);
    }
}

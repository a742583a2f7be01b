/*
 * Builds and runs the user tab: it reads theme preferences, styles the header, tints and wires
 * every menu row to one click handler, and shows history, favorite and download counts. initViews
 * must run first, because refreshMenuState and loadRewardAd2 use rootView, loadingIndicator and
 * donateGoIcon; viewsReady records that it has. Clicks either start other activities or open
 * dialogs for clearing cache, wiping all data, claiming a reward ad, checking for updates and
 * sharing. The reward flow stores the day in the "setting" preferences and sets the
 * application-wide ad-free flag. The update and share flows both start from the remote "renew"
 * config and do their work inside its success callback.
 */
package app.fragment;

import app.history.EnshrineDao;
import app.history.FlitDao;
import app.history.HistoryDao;
import app.history.JumpDao;
import app.history.PlayerDao;
import app.history.SkipDao;

import app.remote.ConfigManager;

import app.prefs.DatabasePathContext;
import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;

import app.ads.ActivityChecker;
import app.ads.FileUtils;
import app.ads.LinkCodec;
import app.ads.StatusBarHelper;

import app.activity.dialog.AlertDialogWrapper;
import app.activity.dialog.UpdateDialog;
import app.activity.dialog.VipActivityDialog;

import app.activity.AppAboutActivity;
import app.activity.AppDlnaActivity;
import app.activity.AppDownloadActivity;
import app.activity.AppEnshrineActivity;
import app.activity.AppHistoryActivity;
import app.activity.AppSettingActivity;
import app.activity.AppSimpleWebViewActivity;
import app.activity.AppSubscribeActivity;
import app.activity.AppSuggestActivity;
import app.activity.AppThemeActivity;
import app.activity.AppToolActivity;

import app.config.ObjectCallback;

import DorveLix.ServerConfig;
import DorveLix.ThemeColors;

import app.image.ImageDisplayOptions;

import app.util.Base64Codec;

import PelsaNia.LazyLoadFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Utils.TvBoxSubscribeHelper;
import com.just.agentweb.AgentWebConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import com.ysjx.omni.AdRewardVerify;
import com.ysjx.omni.OmniReward;
import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.listener.OmniAdsRewardListener;
import com.ysjx.omni.req.RewardOmniRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazy-loading fragment that is also the click listener for every row in both menu groups, so
 * onClick switches on the id of the tapped view.
 */
public class UserFragment extends LazyLoadFragment implements View.OnClickListener {
    /**
     * Seven share-option labels; they are public and static, so other classes can read them
     * without a fragment instance.
     */
    public static final String[] shareMenuItems = new String[]{
            "发送APP及订阅链接", "发送APP文件", "复制APP及订阅链接", "复制APP下载地址", "二维码分享", "链接分享", "清空全部"
    };
    /**
     * Opened from the "themes" store in initViews and kept for the fragment's lifetime.
     */
    public SharedPreferences themePrefs;
    /**
     * Selects the palette from ThemeColors.getTheme; indexes 1 and 2 of the returned array are
     * cast to color ints throughout this class.
     */
    public int themeIndex;
    /**
     * When false, refreshMenuState tints each first-group row's arrow icon with theme color 1.
     */
    public boolean colorful;
    /**
     * When false, refreshMenuState tints the leading icon of each first-group row with theme color
     * 1.
     */
    public  boolean colorfulUserIcon;
    public ImageLoader imageLoader;
    /**
     * Set to true only as the last step of initViews; onResume and setUserVisibleHint do nothing
     * until then.
     */
    public boolean viewsReady;
    /**
     * Holds the reward ad from its creation in loadRewardAd2 until a close or error callback
     * destroys it and sets it back to null.
     */
    public OmniReward rewardAd;
    /**
     * Arrow on the donate row; it is hidden while loadingIndicator is shown and restored when the
     * ad closes or fails.
     */
    public ImageView donateGoIcon;
    /**
     * Its visibility doubles as the "ad load in progress" flag checked at the top of
     * loadRewardAd2.
     */
    public AVLoadingIndicatorView loadingIndicator;
    /**
     * Static, so any class can set it; the next refreshMenuState then starts a reward ad load and
     * clears the flag.
     */
    public static boolean countsStale = false;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user;
    }

    /**
     * Runs once the layout is inflated; the preference reads come first because
     * applyGradientBackground and later tinting read themeIndex and the color flags.
     */
    @Override
    public void initViews(View view) {
        themePrefs = XmlPreferences.open(getContext(), "themes");
        // Default theme 0 and both color flags default to true, so a fresh install shows untinted
        // icons.
        themeIndex = themePrefs.getInt("theme", 0);
        colorful = themePrefs.getBoolean("colorful",true);
        colorfulUserIcon = themePrefs.getBoolean("colorfulUserIc",true);
        ImageLoaderConfiguration configuration = ImageDisplayOptions.createConfig(getContext());
        // ImageLoader is a process-wide singleton, so it is initialized with the configuration
        // from ImageDisplayOptions each time this runs.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        //其它视图
        ImageView logo = view.findViewById(R.id.fragment_user_logo);
        logo.setImageResource(R.drawable.logo_ekan_pro_white);
        // Needs themeIndex already loaded, and the logo's layout params must carry a fixed pixel
        // height for the corner radius.
        applyGradientBackground(logo);
        ViewGroup frameLayout = (ViewGroup) logo.getParent();

        // The float height is truncated to whole pixels before it is used as padding.
        int statusBarHeight = (int) StatusBarHelper.getStatusBarHeight(getContext());

        frameLayout.setPadding(0, statusBarHeight, 0, 0); // 动态设置顶部边距为状态栏的高度

        TextView version = view.findViewById(R.id.fragment_user_version);
        // Produces "v_" plus either the internal-build label or the installed version name, for
        // example "v_1.4.2".
        version.setText(new StringBuilder()
                .append("v_")
                .append(APPApplication.isInternalBuild ? "内测版" : ActivityChecker.getVersionName(getActivity()))
                .toString()
        );
        View donate = view.findViewById(R.id.user_donate);
        donateGoIcon = donate.findViewById(R.id.fragment_user_go);
        // 获取视图的引用
        loadingIndicator = view.findViewById(R.id.user_donate_indicator);
        // The spinner uses the same theme color 1 as the tinted icons.
        loadingIndicator.setIndicatorColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        //加载菜单状态
        refreshMenuState();
        viewsReady =true;
    }

    /**
     * Moves the disk and database work of clearAppData off the UI thread; errors come back to the
     * user only as a toast.
     */
    public static void clearAppDataInBackground(Activity activity) {

        new Thread(() -> {
            clearAppData(activity);
        }).start();
    }

    /**
     * Runs the cache-clearing steps in a fixed order inside one try, so the first exception skips
     * every step after it and reports its message.
     */
    public static void clearAppData(Activity activity){
        try {
            // Passes the shared-preferences directory and these ten file names to
            // FileUtils.clearDirectory.
            FileUtils.clearDirectory(StorageDirs.getSharedPrefsDir(activity),
                    "cookie.xml",
                    "upnp.xml",
                    "setting.xml",
                    "dialog.xml",
                    "subscribe.xml",
                    "themes.xml",
                    "downloadTaskJson.xml",
                    "projection.xml",
                    "token.xml",
                    "fvLinks.xml");
            AgentWebConfig.clearDiskCache(activity);
            // Each DAO gets its own DatabasePathContext and clears its table; these are the
            // progress and skip-intro/outro/segment tables named in the cache dialog.
            new PlayerDao(new DatabasePathContext(activity)).clearPlayers();
            new SkipDao(new DatabasePathContext(activity)).clearSkip();
            new JumpDao(new DatabasePathContext(activity)).deleteAll();
            new FlitDao(new DatabasePathContext(activity)).deleteAll();
            // Clearing through the editor empties the "cookie" preferences object as well; apply
            // writes the change to disk asynchronously.
            SharedPreferences.Editor edit = XmlPreferences.open(activity, "cookie").edit();
            edit.clear();
            edit.apply();
            //videos/downloading
            FileUtils.forceDelete(new File(activity.getExternalFilesDir(".downloading").getAbsolutePath()));
            //cache
            FileUtils.forceDelete(new File(activity.getExternalCacheDir().getAbsolutePath()));
            FileUtils.forceDelete(new File(activity.getExternalFilesDir("Log").getAbsolutePath()));
            FileUtils.forceDelete(new File(activity.getCacheDir().getAbsolutePath()));
        } catch (Exception e) {
            // The message is read before the activity check, so the lambda below captures a plain
            // string rather than the exception.
            String message = e.getMessage();
            // No toast once the activity is gone or finishing, because it would need a live window
            // context.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // This method usually runs on the worker thread, and a toast has to be shown from the
            // UI thread.
            activity.runOnUiThread(() -> showToast(activity, message));
        }
    }

    public static void showToast(Activity activity, String message) {
        // A null exception message falls back to the generic failure text.
        Toast.makeText(activity, message != null ? message : "清理失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Static so that it can be called with only an activity; because of that it reads the theme
     * from preferences instead of themeIndex.
     */
    public static void showClearAllDataDialog(Activity activity) {
        AlertDialogWrapper clearDialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(activity).create();
        clearDialog.setTitle("所有数据包括：");
        clearDialog.setMessage("1，订阅/自定义数据" +
                "\n2，历史记录/收藏等数据" +
                "\n3，下载的视频" +
                "\n4，设置" +
                "\n\n此操作将还原到未使用本应用的状态，且不可逆，请慎重考虑！" +
                "(初始化后将自动退出，退出后卸载将没有任何数据残留)");
        // The directories are collected on the UI thread and deleted on a new thread, which then
        // ends the process.
        clearDialog.setButton(AlertDialog.BUTTON_POSITIVE, "清理所有数据", (dialog, which) -> {
            File internalStorageDir = null;
            // Activity.getDataDir exists only from API 24, so on older devices the internal data
            // directory stays null and is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                internalStorageDir = new File(activity.getDataDir().getAbsolutePath());
            }
            File externalStorageDir = StorageDirs.getExternalDataDir(activity);
            File downloadsDir = StorageDirs.getDownloadDir(activity);
            // Storage access is checked before the thread starts; the hidden folder in the public
            // Documents directory is deleted only when it is true.
            boolean isExternalStorageMounted = StorageDirs.hasStorageAccess(activity);
            File ekDataDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".ek_data");
            // Effectively-final copy so that the lambda can capture it; internalStorageDir is
            // reassigned above.
            File finalInternalStorageDir = internalStorageDir;
            new Thread(() -> {
                //清空文件夹
                if (finalInternalStorageDir != null)
                    FileUtils.forceDelete(finalInternalStorageDir);
                FileUtils.forceDelete(externalStorageDir);
                FileUtils.forceDelete(downloadsDir);
                if (isExternalStorageMounted)
                    FileUtils.forceDelete(ekDataDir);
                // Exits with status 1 only after all deletions finish, so no screen keeps running
                // against files that were just removed.
                System.exit(1);
            }).start();
        });
        // Empty listener: the button only dismisses the dialog.
        clearDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (dialog, which) -> {

        });
        // The dialog is shown before getButton, because AlertDialog creates its buttons only when
        // it is shown; before that the calls below would get null.
        clearDialog.show();
        int theme = XmlPreferences.open(activity, "themes").getInt("theme", 0);
        Button cancelData = clearDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelData.setTextColor((Integer) ThemeColors.getTheme(theme)[2]);
        Button clearData = clearDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The destructive button is always red, whatever the theme.
        clearData.setTextColor(Color.RED);
    }

    /**
     * Fetches the "renew" config; a failure is ignored without feedback, and success goes to
     * showUpdateDialog.
     */
    public void checkUpdate() {
        // 进行版本号判断
        ConfigManager.getInstance(getContext()).loadConfig("renew", new ObjectCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // The callback can arrive after the fragment is detached; a null context means
                // there is nothing left to show a dialog in.
                if (getContext() == null) {
                    return;
                }
                showUpdateDialog(result);
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * Returns the installed versionName, or "" when the package lookup fails; showUpdateDialog
     * compares it with the remote "version".
     */
    public final String getAppVersionName() {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            return packageManager.getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * In review mode the dialog gets a short message and no neutral button; otherwise it lists the
     * cleared items and adds a neutral button that leads to the full wipe.
     */
    public void showClearCacheDialog() {
        AlertDialogWrapper clearDialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(requireContext()).create();
        if (APPApplication.isReviewMode){
            clearDialog.setTitle("清理缓存：");
            clearDialog.setMessage("此操作不可逆，清理不影响使用，重新加载会消耗更多浏览，但能减少内存占用！");
        }else {
            clearDialog.setTitle("缓存包括：");
            clearDialog.setMessage("1，图片与链接缓存" +
                    "\n2，极速模式残留" +
                    "\n3，播放进度数据库" +
                    "\n4，跳过片头数据库" +
                    "\n5，跳过片尾数据库" +
                    "\n6，跳过片段数据库" +
                    "\n7，网页cookie" +
                    "\n8，浏览器缓存" +
                    "\n\n此操作能减少内存占用，但跳过片头/片尾/片段需要重新设置，推荐您经常清理。");
            // The neutral button does not wipe anything itself; it opens the second confirmation
            // in showClearAllDataDialog.
            clearDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "清理所有数据", this::onClearAllDataClick);
        }
        // Positive runs the same clearing as clearAppDataInBackground, which leaves subscriptions,
        // history and downloads in place.
        clearDialog.setButton(AlertDialog.BUTTON_POSITIVE, "清理缓存", this::onClearCacheClick);
        clearDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", UserFragment::onCancelClick);
        clearDialog.show();
        Button cancelData = clearDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancel and neutral use theme color 2, while the confirming button uses color 1.
        cancelData.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
        Button clearData = clearDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        clearData.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        Button clearAllData = clearDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        clearAllData.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
    }

    public static void onCancelClick(DialogInterface dialog, int which) {
        //取消
    }

    /**
     * requireActivity throws IllegalStateException if the fragment has been detached by the time
     * the button is tapped.
     */
    public final void onClearAllDataClick(DialogInterface dialog, int which) {
        showClearAllDataDialog(requireActivity());
    }

    public final void onClearCacheClick(DialogInterface dialog, int which) {
        clearAppDataInBackground(requireActivity());
    }

    @Override
    public void loadData() {
    }

    /**
     * Refreshes the counts each time the fragment resumes, for example after returning from the
     * history, favorites or download screens where entries may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume can come before initViews; rootView would also be null before inflation.
        if (!viewsReady || rootView == null) {
            return;
        }
        refreshCounts();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before initViews has run. refreshMenuState needs rootView
        // and the loading indicator, so it waits for viewsReady.
        if (!viewsReady) return;
        // Each time the tab becomes visible, the listeners are reattached and the preferences,
        // counts and remote toggles are read again.
        if (isVisibleToUser) {
            //加载菜单状态
            refreshMenuState();
        }
    }

    /**
     * Dialog callback for the positive button in showRewardDialog.
     */
    public final void onClaimRewardClick(DialogInterface dialog, int which) {
        loadRewardAd2();
    }

    /**
     * Starts one reward ad load; a visible spinner means one is already running, so repeated taps
     * return at once.
     */
    public void loadRewardAd2() {
        if (loadingIndicator.getVisibility() == View.VISIBLE) {
            return;
        }
        // 右侧按钮变为加载中的动画
        donateGoIcon.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The field is assigned before loadRewardAd is called, because onVideoAdLoadSuccess reads
        // rewardAd to show the ad.
        rewardAd = new OmniReward(requireActivity(), new RewardOmniRequest("YOUR_REWARD_AD_ID", null, null), new OmniAdsRewardListener() {
            @Override
            public void onVideoAdClicked() {
                //当广告被点击时回调
            }

            // Closing the ad releases it and clears the field so that the next tap can build a
            // fresh one.
            @Override
            public void onVideoAdClosed() {
                //视频广告关闭时回调
                if (rewardAd != null) {
                    rewardAd.destroy();
                }
                rewardAd = null;
                // The views are touched only while the fragment is still attached to an activity.
                if (getActivity() != null && isAdded()) {
                    donateGoIcon.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                }
            }

            // Same cleanup as on close, plus a long toast telling the user to try again.
            @Override
            public void onVideoAdLoadError(OmniError error, String errorMsg) {
                //广告加载失败时回调;error为具体失败原因
                if (rewardAd != null) {
                    rewardAd.destroy();
                }
                rewardAd = null;
                if (getActivity() != null && isAdded()) {
                    donateGoIcon.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "加载失败，请稍后重试！", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onVideoAdLoadSuccess(String id) {
                //确保 getActivity() 不为空，并且 Fragment 已经被添加到 Activity 中
                if (getActivity() != null && isAdded()) {
                    //广告数据加载成功后回调
                    //注意如果在adLoadSucc方法内调用广告展示，请务必确保Activity有效
                    rewardAd.show(getActivity(), new HashMap<>());
                }
            }

            @Override
            public void onVideoAdPlayEnd() {
                //当广告播放结束时回调(仅视频广告有此反调)
            }

            // Same cleanup as on a load error, but the toast includes the error object's string
            // form.
            @Override
            public void onVideoAdPlayError(OmniError error, String errorMsg) {
                if (rewardAd != null) {
                    rewardAd.destroy();
                }
                rewardAd = null;
                if (getActivity() != null && isAdded()) {
                    donateGoIcon.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), "onVideoAdPlayError:" + error, Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onVideoAdPlayStart() {
                //当广告开始渲染播放时回调
            }

            // Grants the ad-free day: it stores today as a six-digit string (two-digit year,
            // month, day) under "timeStamp" in the "setting" preferences and sets
            // APPApplication.adFreeToday.
            @Override
            public void onVideoRewarded(String tranId, AdRewardVerify verify) {
                //记录时间
                if (getContext() == null) {
                    return;
                }
                Date dNow = new Date();
                // Uses the device's default locale.
                SimpleDateFormat ft = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                SharedPreferences settingPrefs = XmlPreferences.open(getContext(), "setting");
                //修改时间
                SharedPreferences.Editor edit = settingPrefs.edit();
                edit.putString("timeStamp", ft.format(dNow));
                edit.apply();
                APPApplication.adFreeToday = true;
                Toast.makeText(getActivity(), "已获得今日免广告特权！", Toast.LENGTH_SHORT).show();
            }
        });
        // Starts the asynchronous load; the result arrives through the listener above.
        rewardAd.loadRewardAd();
    }

    public static void onCancelRewardClick(DialogInterface dialog, int which) {
        //取消
    }

    /**
     * Updates the three count labels; any exception abandons the remaining updates without a
     * message, so later labels keep their old values.
     */
    public final void refreshCounts() {
        try {
            HistoryDao historyDao = new HistoryDao(new DatabasePathContext(requireContext()));
            TextView history = rootView.findViewById(R.id.fragment_user_history_count);
            history.setText(String.valueOf(historyDao.count()));

            EnshrineDao favoriteDao = new EnshrineDao(new DatabasePathContext(requireContext()));
            TextView favorite = rootView.findViewById(R.id.fragment_user_enshrine_count);
            favorite.setText(String.valueOf(favoriteDao.count()));

            //视频数
            File[] downloadDirs = StorageDirs.getDownloadDir(getContext()).listFiles();
            int downloadCount = 0;
            if (downloadDirs != null) {
                for (File downloadDir : downloadDirs) {
                    File[] downloadSubdirs = downloadDir.listFiles();
                    // A plain file at either level lists as null and is skipped instead of being
                    // counted.
                    if (downloadSubdirs == null) continue;
                    for (File downloadSubdir : downloadSubdirs) {
                        File[] files = downloadSubdir.listFiles();
                        if (files == null) continue;
                        downloadCount += files.length;
                    }
                }
            }
            TextView download = rootView.findViewById(R.id.fragment_user_download_count);
            download.setText(String.valueOf(downloadCount));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reattaches listeners, applies tinting and review-mode hiding, refreshes counts and toggles
     * the suggest, donate and activity rows; it needs rootView and the views from initViews.
     */
    public void refreshMenuState() {
        // The flag is cleared after the load starts; if loadRewardAd2 throws, it stays set.
        if (countsStale) {
            loadRewardAd2();
            countsStale = false;
        }
        /**
         * 第一组菜单
         */
        LinearLayout menuContainer = rootView.findViewById(R.id.fragment_user_menu_layout);
        // Each child of this container must be a ViewGroup whose first child is an ImageView and
        // which contains a fragment_user_go view; otherwise the casts and tinting fail.
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            ViewGroup button = (ViewGroup) menuContainer.getChildAt(i);
            button.setOnClickListener(this);
            if (!colorfulUserIcon) {
                ImageView icon = (ImageView) button.getChildAt(0);
                icon.setColorFilter((Integer) ThemeColors.getTheme(themeIndex)[1]);
            }if (!colorful) {
                ImageView go = button.findViewById(R.id.fragment_user_go);
                go.setColorFilter((Integer) ThemeColors.getTheme(themeIndex)[1]);
            }

        }
        /**
         * 第二组菜单
         */
        LinearLayout topMenuContainer = rootView.findViewById(R.id.fragment_user_top_menu_layout);
        // Listeners are set before the review-mode hiding, so hidden rows still carry them.
        for (int i = 0; i < topMenuContainer.getChildCount(); i++) {
            View button = topMenuContainer.getChildAt(i);
            button.setOnClickListener(this);
            // Review mode keeps only the child at index 2, which must be a LinearLayout, and lays
            // it out horizontally; every other top-menu child is hidden.
            if (APPApplication.isReviewMode) {
                //去除不必要的按钮
                if (i == 2) {
                    LinearLayout topMenuContainer2 = (LinearLayout) topMenuContainer.getChildAt(i);
                    topMenuContainer2.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    topMenuContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
        /**
         * 广告
         */
        if (APPApplication.isReviewMode) {
            TextView adword = rootView.findViewById(R.id.ad_word);
            adword.setText("您的娱乐小平台！");
        }
        /**
         * 历史记录
         */
        HistoryDao historyDao = new HistoryDao(new DatabasePathContext(requireContext()));
        TextView history = rootView.findViewById(R.id.fragment_user_history_count);
        history.setText(String.valueOf(historyDao.count()));
        /**
         * 收藏夹
         */
        EnshrineDao favoriteDao = new EnshrineDao(new DatabasePathContext(requireContext()));
        TextView favorite = rootView.findViewById(R.id.fragment_user_enshrine_count);
        favorite.setText(String.valueOf(favoriteDao.count()));
        /**
         * 下载列表计数
         */
        try {
            //视频数
            File[] downloadDirs = StorageDirs.getDownloadDir(getContext()).listFiles();
            if (downloadDirs != null) {
                int downloadCount = 0;
                for (File downloadDir : downloadDirs) {
                    File[] downloadSubdirs = downloadDir.listFiles();
                    if (downloadSubdirs == null) continue;
                    for (File downloadSubdir : downloadSubdirs) {
                        File[] files = downloadSubdir.listFiles();
                        if (files == null) continue;
                        downloadCount += files.length;
                    }
                }
                TextView download = rootView.findViewById(R.id.fragment_user_download_count);
                download.setText(String.valueOf(downloadCount));
            }
        } catch (NullPointerException e) {
            Toast.makeText(getContext(), "请授予存储权限！", Toast.LENGTH_SHORT).show();
        }
        /**
         * 判断是否显示意见反馈菜单
         */
        ConfigManager.getInstance(getContext()).loadConfig("setting", new ObjectCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                boolean isOpenSuggest = result.optBoolean("openSuggest", false);
                if (isOpenSuggest) {
                    rootView.findViewById(R.id.user_suggest).setVisibility(View.VISIBLE);
                } else rootView.findViewById(R.id.user_suggest).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
        /**
         * Donate
         */
        SharedPreferences settingPrefs = XmlPreferences.open(requireContext(), "setting");
        // These local "setting" keys default to showing the donate row (reward true) and hiding
        // the activity row (activity false).
        boolean showRewardAd = settingPrefs.getBoolean("reward", true);
        View donate = rootView.findViewById(R.id.user_donate);
        if (showRewardAd) {
            donate.setVisibility(View.VISIBLE);
        } else donate.setVisibility(View.GONE);
        boolean showActivity = settingPrefs.getBoolean("activity", false);
        View activity = rootView.findViewById(R.id.user_activity);
        if (showActivity) {
            activity.setVisibility(View.VISIBLE);
        } else activity.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through without any action.
        switch (v.getId()) {
            case R.id.fragment_user_history:
                startActivity(new Intent(getContext(), AppHistoryActivity.class));
                break;
            case R.id.fragment_user_enshrine:
                startActivity(new Intent(getContext(), AppEnshrineActivity.class));
                break;
            case R.id.fragment_user_download:
                startActivity(new Intent(getContext(), AppDownloadActivity.class));
                break;
            case R.id.user_subscribe://订阅
                startActivity(new Intent(getContext(), AppSubscribeActivity.class));
                break;
            case R.id.user_donate://免广告奖励
                showRewardDialog();
                break;
            case R.id.user_privacy://隐私政策
                Intent privacy = new Intent(getContext(), AppSimpleWebViewActivity.class);
                privacy.putExtra("url", ServerConfig.getPrivacyPolicyUrl());
                privacy.putExtra("systemExit", false);
                privacy.putExtra("title", "隐私政策");
                startActivity(privacy);
                break;
            case R.id.user_activity://优惠活动
                new VipActivityDialog(requireContext(),themeIndex);
                break;
            case R.id.user_suggest://意见反馈

                startActivity(new Intent(getContext(), AppSuggestActivity.class));

                break;
            case R.id.user_update://检查更新
                // Review mode answers that the app is up to date without contacting the server.
                if (APPApplication.isReviewMode) {
                    Toast.makeText(getContext(), "已是最新版！", Toast.LENGTH_SHORT).show();
                    break;
                }
                checkUpdate();
                break;
            case R.id.user_about://关于
                startActivity(new Intent(getContext(), AppAboutActivity.class));

                break;
            case R.id.user_projection://投屏
                startActivity(new Intent(getContext(), AppDlnaActivity.class));
                break;
            case R.id.user_tool://工具
                startActivity(new Intent(getContext(), AppToolActivity.class));
                break;
            case R.id.user_change_theme://更改主题
                startActivity(new Intent(getContext(), AppThemeActivity.class));
                break;
            case R.id.user_shared://分享
                // Review mode shows a toast instead of building the share link.
                if (APPApplication.isReviewMode) {
                    Toast.makeText(getContext(), "在做了！", Toast.LENGTH_SHORT).show();
                    break;
                }
                shareApp();
                break;

            case R.id.user_clear_cache://清理缓存
                showClearCacheDialog();
                break;
            case R.id.user_setting://设置
                startActivity(new Intent(getContext(), AppSettingActivity.class));
                break;
        }
    }

    /**
     * Builds one share link from the remote download URL and every stored subscription, copies it
     * to the clipboard and then opens the system share chooser.
     */
    public void shareApp() {
        ConfigManager.getInstance(getContext()).loadConfig("renew", true, new ObjectCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Both the clipboard and startActivity need an attached fragment by the time the
                // callback arrives.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                try {
                    SharedPreferences subscribePrefs = XmlPreferences.open(getActivity(), "subscribe");
                    // With nothing stored, the default "{}" gives an empty array, and "[]" is
                    // still encoded and shared.
                    JSONObject subscribeJsonObject = new JSONObject(subscribePrefs.getString("subscribeInfo", "{}"));
                    Iterator<String> iterator = subscribeJsonObject.keys();
                    JSONArray encodedLinks = new JSONArray();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // A non-object value, or an entry other than tvbox without
                        // subscribeLinkObject, throws JSONException, and then nothing is copied or
                        // shared.
                        JSONObject subscribeData = subscribeJsonObject.getJSONObject(key);
                        // Tvbox entries are encoded from their key and url by the helper; all
                        // other entries get the custom scheme prefix plus LinkCodec's encoding of
                        // their link object.
                        if ("tvbox".equals(subscribeData.optString("type"))) {
                            encodedLinks.put(TvBoxSubscribeHelper.encodeForShare(key, subscribeData.optString("url", "")));
                        } else {
                            String encoded = "EkanPlus://" + LinkCodec.encode(subscribeData.getJSONObject("subscribeLinkObject").toString());
                            encodedLinks.put(encoded);
                        }
                    }
                    // URL-encoding keeps the array's brackets, quotes and commas intact inside the
                    // query parameter.
                    String encodedJson = URLEncoder.encode(encodedLinks.toString(), "utf-8");
                    String linkArray = "subscribe://share.example/?linkArray=" + encodedJson;
                    String shareUrl = result.getString("url");
                    // Both the download URL and the subscribe link are Base64Codec-encoded and
                    // appended as the download and subscribe parameters.
                    String shareContent = ServerConfig.getShareUrl() + "?download=" + Base64Codec.encode(shareUrl) + "&subscribe=" + Base64Codec.encode(linkArray);
                    // 复制分享链接
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("易看分享", shareContent);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "已复制分享链接！", Toast.LENGTH_SHORT).show();
                    // 发送分享链接
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                    startActivity(Intent.createChooser(shareIntent, "分享APP及订阅"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * Explains the reward and routes its positive button to onClaimRewardClick, which starts the
     * ad load.
     */
    public void showRewardDialog() {
        AlertDialogWrapper rewardDialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(getContext()).create();
        rewardDialog.setTitle("领取无广告特权奖励！");
        rewardDialog.setMessage("加广告是为了维持APP的基本运营，播放一段激励视频当日即可去除所有弹窗广告，享受极致观影体验，感谢理解！");
        rewardDialog.setButton(AlertDialog.BUTTON_POSITIVE, "领取奖励", this::onClaimRewardClick);
        rewardDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "残忍拒绝", UserFragment::onCancelRewardClick);
        rewardDialog.show();
        Button goReward = rewardDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        goReward.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        Button cancelReward = rewardDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelReward.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
    }

    /**
     * Decides between an "up to date" toast and UpdateDialog from the "renew" config; a missing
     * version, info, title or fallback url ends in the catch with no message to the user.
     */
    public void showUpdateDialog(JSONObject result) {
        try {
            String latestVersion = result.getString("version");
            boolean visibleDialog = result.optBoolean("visible", true);
            // The check is exact string equality, so "2.1" and "2.1.0" count as different and the
            // dialog is shown; visible=false always gives the toast.
            if (latestVersion.equals(getAppVersionName()) || !visibleDialog) {
                Toast.makeText(getContext(), "已是最新版！", Toast.LENGTH_SHORT).show();
            } else {
                String updateInfo = result.getString("info");
                String title = result.getString("title");
                boolean is64Bit = ActivityChecker.is64Bit();
                String updateUrl;
                // Picks url64 or url32 by CPU word size and falls back to the required "url" when
                // the chosen key is empty.
                updateUrl = result.optString(is64Bit ? "url64" : "url32", "");
                if (TextUtils.isEmpty(updateUrl)) {
                    updateUrl = result.getString("url");
                }
                // The spare link tries the architecture key, then "spareUrl", then the main update
                // URL; with no spare keys both links are the same.
                String spareUrl = result.optString(is64Bit ? "spareUrl64" : "spareUrl32", "");
                if (TextUtils.isEmpty(spareUrl)) {
                    spareUrl = result.optString("spareUrl", updateUrl);
                }
                boolean isForceUpdate = result.optBoolean("directDownload", false);
                Activity activity = getActivity();
                // The dialog needs a live activity; if it is finishing, nothing is shown.
                if (activity != null && !activity.isFinishing()) {
                    new UpdateDialog(activity)
                            .setUpdateInfo(title, latestVersion, updateInfo)
                            .setDownloadUrls(updateUrl, spareUrl)
                            .setCancelable(true)
                            .setUpdateState(isForceUpdate)
                            .setThemeIndex(themeIndex)
                            .showDialog();
                }
            }
        } catch (JSONException e) {
            // 解析版本号错误的处理逻辑
            e.printStackTrace();
        }
    }

    /**
     * Paints a gradient from theme color 2 at the top right to color 1 at the bottom left behind
     * the logo.
     */
    public void applyGradientBackground(View logo) {
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TR_BL,
                new int[]{(Integer) ThemeColors.getTheme(themeIndex)[2], (Integer) ThemeColors.getTheme(themeIndex)[1]}
        );
        // Half the integer layout height gives fully rounded ends, for example a height of 101
        // gives radius 50 after integer division.
        gradientDrawable.setCornerRadius(logo.getLayoutParams().height / 2);
        logo.setBackground(gradientDrawable);
    }
}

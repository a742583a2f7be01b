/*
 * Shows an app-update bottom sheet and carries out the update: it downloads an APK through the
 * system DownloadManager, shows progress, checks the finished file and hands it to the package
 * installer, or opens a browser URL instead. Callers create it with an activity, configure it
 * through chained setters and then call showDialog. setUpdateInfo must run before setUpdateState,
 * because version names the cached file "update_<version>.apk" in the app's external Downloads
 * folder. During a download, a 200 ms poller on a main-thread handler and an
 * ACTION_DOWNLOAD_COMPLETE receiver both watch the same downloadId. The downloadEnded flag lets
 * only the first of checkAndInstall or onDownloadFailed take effect.
 */
package app.activity.dialog;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wbtrans.usapp.omni.R;

import DorveLix.ThemeColors;

import java.io.File;

public class UpdateDialog {

    /**
     * Set to true only by setCancelable(false); while true, installApk and openUrl finish the
     * activity after launching their intent.
     */
    public boolean forceUpdate = false;
    public String downloadUrl;
    public String browserUrl;
    public final Activity activity;
    public BottomSheetDialog bottomSheetDialog;
    public View dialogView;

    public TextView titleText, versionText, contentText;
    public ScrollView contentScroll;
    public LinearLayout progressLayout, buttonsLayout;
    public TextView progressText, progressPercent;
    public ProgressBar progressBar;
    public View progressBg, progressFg;
    public Button downloadButton, browserButton;
    public TextView skipButton;
    public ImageView closeButton;

    /**
     * When false, the skip and close buttons do nothing, and the dialog ignores back presses and
     * outside touches.
     */
    public boolean cancelable = true;
    public String version;
    public boolean hasUpdate = false;
    /**
     * apkReady and apkFile describe a verified APK on disk; downloadEnded stops the success and
     * failure paths from both running for one download; downloading blocks a second enqueue.
     */
    public boolean apkReady = false;
    public boolean downloadEnded = false;
    public File apkFile = null;
    public boolean downloading = false;
    public int themeIndex = 0;

    public DownloadManager downloadManager;
    /**
     * A value of -1 means nothing is enqueued; cancelDownload resets it to -1 after removing the
     * entry.
     */
    public long downloadId = -1;
    public Handler handler;
    public Runnable progressPoller;
    public BroadcastReceiver downloadReceiver;

    /**
     * Views are built here, so every setter can touch widgets right after construction.
     */
    public UpdateDialog(Activity activity) {
        this.activity = activity;
        initViews();
    }

    public final void initViews() {
        bottomSheetDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialogTheme);
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_bottom, null);
        bottomSheetDialog.setContentView(dialogView);

        // Expands the Material sheet container fully and skips the collapsed state, so the sheet
        // opens at full height.
        View bottomSheet = bottomSheetDialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }

        titleText = dialogView.findViewById(R.id.update_title);
        versionText = dialogView.findViewById(R.id.update_version);
        contentText = dialogView.findViewById(R.id.update_content);
        contentScroll = dialogView.findViewById(R.id.update_content_scroll);
        progressLayout = dialogView.findViewById(R.id.update_progress_layout);
        progressText = dialogView.findViewById(R.id.update_progress_text);
        progressPercent = dialogView.findViewById(R.id.update_progress_percent);
        progressBar = dialogView.findViewById(R.id.update_progress_bar);
        progressBg = dialogView.findViewById(R.id.progress_bg);
        progressFg = dialogView.findViewById(R.id.progress_fg);
        buttonsLayout = dialogView.findViewById(R.id.update_buttons_layout);
        downloadButton = dialogView.findViewById(R.id.btn_download_direct);
        browserButton = dialogView.findViewById(R.id.btn_download_browser);
        skipButton = dialogView.findViewById(R.id.btn_skip_update);
        closeButton = dialogView.findViewById(R.id.update_close);

        // The content is still empty at this point; setUpdateInfo calls this again once text is
        // set.
        adjustContentHeight();

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Uses the main looper, so the poller's callbacks can update views directly.
        handler = new Handler(Looper.getMainLooper());

        bindListeners();
    }

    public final void bindListeners() {
        // Default listener; setUpdateState, showInstallReady and installApk later replace it with
        // a fixed action.
        downloadButton.setOnClickListener(v -> {
            if (apkReady && apkFile != null && apkFile.exists()) {
                installApk();
            } else {
                startDownload();
            }
        });

        browserButton.setOnClickListener(v -> openUrl(browserUrl));
        skipButton.setOnClickListener(v -> {
            if (cancelable) dismiss();
        });
        closeButton.setOnClickListener(v -> {
            if (cancelable) dismiss();
        });
    }

    public UpdateDialog setDownloadUrls(String downloadUrl, String browserUrl) {
        this.downloadUrl = downloadUrl;
        this.browserUrl = browserUrl;
        return this;
    }

    public UpdateDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        bottomSheetDialog.setCancelable(cancelable);
        bottomSheetDialog.setCanceledOnTouchOutside(cancelable);

        skipButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);

        // Non-cancelable mode sets forceUpdate and relabels the browser button, so leaving through
        // either button closes the activity.
        if (!cancelable) {
            forceUpdate = true;
            browserButton.setText("备用下载");
        }

        return this;
    }

    /**
     * With an update available, a cached valid APK turns the main button into install and anything
     * else into download. Without an update, the main button only opens downloadUrl in a browser.
     * The browser button is rebound in every case.
     */
    public UpdateDialog setUpdateState(boolean hasAvailableUpdate) {
        this.hasUpdate = hasAvailableUpdate;

        downloadButton.setVisibility(View.VISIBLE);
        browserButton.setVisibility(View.VISIBLE);

        if (hasAvailableUpdate) {
            checkExistingApk();
            if (apkReady && apkFile != null && apkFile.exists()) {
                downloadButton.setText("立即安装 · 已下载");
                downloadButton.setOnClickListener(v -> installApk());
            } else {
                downloadButton.setText("立即更新");
                downloadButton.setOnClickListener(v -> startDownload());
            }
        } else {
            downloadButton.setText("立即更新");
            downloadButton.setOnClickListener(v -> openUrl(downloadUrl));
        }

        browserButton.setOnClickListener(v -> openUrl(browserUrl));
        return this;
    }

    /**
     * Returns without changing state when version is null, so setUpdateInfo has to come first. A
     * non-empty file that is not a valid APK for this app is deleted.
     */
    public final void checkExistingApk() {
        if (version == null) return;

        String fileName = "update_" + version + ".apk";
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);

        if (file.exists() && file.length() > 0) {
            if (isApkValid(file)) {
                apkFile = file;
                apkReady = true;
            } else {
                file.delete();
                apkFile = null;
                apkReady = false;
            }
        } else {
            apkFile = null;
            apkReady = false;
        }
    }

    public final void startDownload() {
        // A null or empty URL shows a toast and enqueues nothing; the downloading flag then turns
        // repeated taps into no-ops until the download ends.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Toast.makeText(activity, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        if (downloading) return;
        downloading = true;
        downloadEnded = false;

        try {
            apkReady = false;
            apkFile = null;

            // Removes any earlier DownloadManager entry and detaches its poller and receiver
            // first, then deletes every .apk in the folder so the new file takes the expected
            // name.
            cancelDownload();
            deleteOldApks();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("应用更新");
            request.setDescription("正在下载新版本...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            String fileName = "update_" + version + ".apk";
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // The returned id is the key that both the poller and the receiver match against.
            downloadId = downloadManager.enqueue(request);

            showProgressView();
            startProgressPolling();
            registerDownloadReceiver();

        } catch (Exception e) {
            e.printStackTrace();
            downloading = false;
            Toast.makeText(activity, "下载失败，请使用浏览器下载", Toast.LENGTH_SHORT).show();
            openUrl(downloadUrl);
        }
    }

    public final void showProgressView() {
        buttonsLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressText.setText("准备下载...");
        progressPercent.setText("0%");
        progressBar.setProgress(0);
        postProgressWidth(0);
    }

    // Polls the download every 200 ms until it succeeds or fails
    public final void startProgressPolling() {
        // Each run reads one row for downloadId. Success or failure ends polling by returning
        // without rescheduling. Every other outcome, including paused downloads, missing columns
        // and exceptions, falls through to the reschedule at the end.
        progressPoller = new Runnable() {
            @Override
            public void run() {
                // Polling stops quietly when the download was cleared or the activity is finishing
                // or destroyed.
                if (downloadId < 0 || !isActivityValid()) return;

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                try (Cursor cursor = downloadManager.query(query)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int bytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                        if (statusIndex >= 0 && bytesIndex >= 0 && totalIndex >= 0) {
                            int status = cursor.getInt(statusIndex);
                            long downloaded = cursor.getLong(bytesIndex);
                            long total = cursor.getLong(totalIndex);

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // Passes downloaded bytes as the total too, so the text reads "X /
                                // X" at 100%.
                                updateProgress(100, downloaded, downloaded);
                                UpdateDialog.this.checkAndInstall();
                                return;
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                UpdateDialog.this.onDownloadFailed();
                                return;
                            } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                                if (total > 0) {
                                    // Multiplies in long before dividing; for example, 5,242,880
                                    // of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25.
                                    int percent = (int) ((downloaded * 100) / total);
                                    updateProgress(percent, downloaded, total);
                                } else {
                                    // The total is not positive while the server size is unknown,
                                    // so only the byte count is shown and the percent text is
                                    // cleared.
                                    showDownloading(downloaded);
                                }
                            }
                        }
                    } else {
                        // A missing row means the entry was removed, which is treated as a
                        // failure.
                        UpdateDialog.this.onDownloadFailed();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.postDelayed(this, 200);
            }
        };

        handler.post(progressPoller);
    }

    public final void updateProgress(int percent, long downloaded, long total) {
        progressBar.setProgress(percent);
        progressPercent.setText(percent + "%");

        String downloadedStr = formatSize(downloaded);
        String totalStr = formatSize(total);
        progressText.setText(downloadedStr + " / " + totalStr);

        postProgressWidth(percent);
    }

    public final void showDownloading(long downloaded) {
        progressText.setText("下载中 " + formatSize(downloaded));
        progressPercent.setText("");
    }

    /**
     * Posting delays the resize until the background has been laid out and has a real width.
     */
    public final void postProgressWidth(int percent) {
        if (progressBg != null && progressFg != null) {
            progressBg.post(() -> setProgressBarWidth(percent));
        }
    }

    /**
     * Sizes the fill from the background width; for example, 300 px at 37% gives (int)(300 * 0.37)
     * = 111 px.
     */
    public final void setProgressBarWidth(int percent) {
        int totalWidth = progressBg.getWidth();
        int progressWidth = (int) (totalWidth * percent / 100f);

        ViewGroup.LayoutParams params = progressFg.getLayoutParams();
        params.width = progressWidth;
        progressFg.setLayoutParams(params);
    }

    /**
     * Uses 1024 steps, so 1023 gives "1023 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
     * String.format uses the default locale, so the decimal separator can vary.
     */
    public final String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    public final void registerDownloadReceiver() {
        // Drops any earlier receiver first, so only one receiver is registered at a time.
        unregisterReceiver();

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The broadcast fires for every download on the device, so only this dialog's id
                // is acted on.
                if (id == downloadId) {
                    UpdateDialog.this.checkAndInstall();
                }
            }
        };

        // API 33 and later use the overload that takes an export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Errors from unregistering a receiver that is already gone are swallowed, and the field is
     * nulled, so repeat calls are harmless.
     */
    public final void unregisterReceiver() {
        if (downloadReceiver != null) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {}
            downloadReceiver = null;
        }
    }

    /**
     * Reached from both the poller and the receiver. Success needs DownloadManager to report
     * success and the file to parse as this app's package; anything else goes to onDownloadFailed.
     * Cleanup runs before the activity check, so it happens even when the activity is gone.
     */
    public final void checkAndInstall() {
        if (downloadEnded) return;

        if (isDownloadSuccessful() && isApkValid(getApkFile())) {
            downloadEnded = true;
            downloading = false;
            stopProgressPolling();
            unregisterReceiver();

            if (!isActivityValid()) return;
            activity.runOnUiThread(() -> onApkDownloaded());
        } else {
            onDownloadFailed();
        }
    }

    /**
     * Deletes the partial or rejected file. The toast and the buttons come back only while the
     * activity is still alive.
     */
    public final void onDownloadFailed() {
        if (downloadEnded) return;
        downloadEnded = true;
        downloading = false;

        stopProgressPolling();
        unregisterReceiver();

        File file = getApkFile();
        if (file.exists()) file.delete();

        if (!isActivityValid()) return;

        Toast.makeText(activity, "下载失败，请使用浏览器下载", Toast.LENGTH_SHORT).show();
        showButtons();
    }

    /**
     * Rebuilds apkFile from the version path, switches the sheet to its install state and launches
     * the installer right away.
     */
    public final void onApkDownloaded() {
        String fileName = "update_" + version + ".apk";
        apkFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        apkReady = apkFile.exists();

        showInstallReady();
        installApk();
    }

    public final void showInstallReady() {
        progressLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        downloadButton.setText("立即安装 · 已下载");
        downloadButton.setOnClickListener(v -> installApk());
    }

    public final void showButtons() {
        progressLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    public final File getApkFile() {
        String fileName = "update_" + version + ".apk";
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    }

    /**
     * Returns false when there is no id, no row, no status column, or when the query throws.
     */
    public final boolean isDownloadSuccessful() {
        if (downloadId < 0) return false;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusIndex >= 0) {
                    return cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rejects missing or empty files before parsing. The archive counts as valid only if its
     * package name equals this app's own, so an APK for another app fails.
     */
    public final boolean isApkValid(File file) {
        if (file == null || !file.exists() || file.length() <= 0) return false;
        try {
            PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            return info != null && activity.getPackageName().equals(info.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isActivityValid() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Falls back to the version-named path when apkFile is unset. A missing or invalid file resets
     * the main button so the next tap downloads again.
     */
    public final void installApk() {
        try {
            File installFile = apkFile;
            if (installFile == null) {
                String fileName = "update_" + version + ".apk";
                installFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            }

            if (!installFile.exists() || !isApkValid(installFile)) {
                Toast.makeText(activity, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show();
                apkReady = false;
                apkFile = null;
                downloadButton.setText("立即更新");
                downloadButton.setOnClickListener(v -> startDownload());
                return;
            }

            // From Android O, installing needs the per-app "install unknown apps" grant. Without
            // it, the settings screen opens and the method returns, so the user has to tap install
            // again afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    try {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(permissionIntent);
                        Toast.makeText(activity, "请允许“安装未知应用”后，返回重新点击安装", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "请在系统设置中允许本应用安装未知来源应用", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", installFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(installFile), "application/vnd.android.package-archive");
            }

            activity.startActivity(intent);

            if (forceUpdate) activity.finish();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "安装失败，请手动安装或使用浏览器下载", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The BROWSABLE category limits the intent to activities that accept browser links; any
     * failure to start one shows a toast instead.
     */
    public final void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);

            if (forceUpdate) activity.finish();
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes every file ending in .apk in the app's Downloads folder, not only update_ files for
     * the current version.
     */
    public final void deleteOldApks() {
        try {
            File downDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downDir != null && downDir.exists()) {
                File[] files = downDir.listFiles((dir, name) -> name.endsWith(".apk"));
                if (files != null) {
                    for (File file : files) file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores version for the file-name logic. A null title falls back to a default, and null
     * content leaves the text unchanged. HTML is parsed with legacy mode on Android N and later.
     */
    public UpdateDialog setUpdateInfo(String title, String version, String content) {
        this.version = version;
        titleText.setText(title != null ? title : "发现新版本");
        versionText.setText("v" + version);

        if (content != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentText.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
            } else {
                contentText.setText(Html.fromHtml(content));
            }
        }

        adjustContentHeight();
        return this;
    }

    /**
     * Caps the scroll area at half the screen minus 150 dp; for example, a 2400 px screen at
     * density 3 gives 1200 − 450 = 750 px. The check is posted so contentText has been measured.
     */
    public final void adjustContentHeight() {
        if (contentScroll == null) return;

        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        int maxH = screenH / 2 - dpToPx(150);

        contentScroll.post(() -> {
            if (contentText.getHeight() > maxH) {
                ViewGroup.LayoutParams params = contentScroll.getLayoutParams();
                params.height = maxH;
                contentScroll.setLayoutParams(params);
            }
        });
    }

    public UpdateDialog setThemeIndex(int index) {
        this.themeIndex = index;

        // Element 1 of the theme array is used as the accent color int, both for the main button
        // tint and for a rounded 4 dp fill on the progress bar.
        int accentColor = (Integer) ThemeColors.getTheme(index)[1];

        downloadButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));

        if (progressFg != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dpToPx(4));
            bg.setColor(accentColor);
            progressFg.setBackground(bg);
        }

        return this;
    }

    /**
     * Showing is skipped while the activity is finishing or destroyed.
     */
    public void showDialog() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            bottomSheetDialog.show();
        }
    }

    /**
     * Stops polling and the receiver but leaves the DownloadManager entry enqueued, so the
     * download can continue after the sheet closes.
     */
    public void dismiss() {
        stopProgressPolling();
        unregisterReceiver();
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Stops polling, drops the receiver and removes the entry from DownloadManager, which also
     * deletes its file. Removal errors are ignored, and the id is reset so later checks see no
     * download.
     */
    public final void cancelDownload() {
        stopProgressPolling();
        unregisterReceiver();
        if (downloadId != -1) {
            try {
                downloadManager.remove(downloadId);
            } catch (Exception ignored) {}
            downloadId = -1;
        }
    }

    /**
     * Removes only the pending repost of the poller; a run already in progress still completes.
     */
    public final void stopProgressPolling() {
        if (handler != null && progressPoller != null) {
            handler.removeCallbacks(progressPoller);
        }
    }

    /**
     * Truncates toward zero; for example, 4 dp at density 2.75 gives 11 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }
}

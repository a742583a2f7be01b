/*
 * Manages video downloads: it lists in-progress tasks held by a download service and finished
 * downloads stored on disk as downloadDir/video/source/episode folders, and plays either kind.
 * init registers with EventBus and starts the service, which hands back its binder as an event
 * carrying the start id. That event fills both lists, and any task action needs the binder to be
 * set. New downloads come from a dialog: known extensions are queued at once, and other links are
 * sniffed through taskSelector first. Player events carrying sessionId drive next-episode playback
 * and the episode menu, and each episode played is recorded in the history DAO under its video
 * folder name.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import app.player.model.PlayerContext;
import app.player.model.TabContext;

import app.history.LocalDao;
import app.history.LocalItem;

import app.prefs.DatabasePathContext;
import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;

import app.ads.ActivityChecker;
import app.ads.DensityUtil;
import app.ads.FileUtils;
import app.ads.ScreenUtils;
import app.ads.StatusBarHelper;

import app.download.item.DownloadItem;
import app.download.item.SniffResponse;
import app.download.item.SnifferCallback;
import app.download.item.MatchCallback;

import app.activity.dialog.AlertDialogWrapper;

import flags.FeatureFlags;

import app.activity.AppPlayerActivity;
import app.activity.AppHomeActivity;

import app.service.AppDownloadService;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyriro.hghkf.LocalServer.M3U8.M3U8Cacher;
import com.cyriro.hghkf.LocalServer.M3U8.M3U8Server;
import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import DorveLix.ThemeColors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the click listener for episode-menu labels, the back button and the new-download
 * button, dispatched by view id in onClick.
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Timestamp string set in init. Player events are handled only when their name, tab name or
     * mode equals it, and onEpisodeClick sends it to the player as the "from" extra.
     */
    public String sessionId;
    public SharedPreferences themesPrefs;
    public SharedPreferences settingPrefs;
    public LinearLayout downloadingLayout;
    public ImageView downloadButton;
    public File downloadDir;
    public SwipeRefreshLayout swipeLayout;
    public TextView tipsView;
    public LinearLayout errorTipsLayout;
    /**
     * History DAO keyed by video folder name, holding the last source and episode played for each
     * video.
     */
    public LocalDao cacheManager;
    /**
     * Stays null until downloadServiceBinderToThisMethod receives the binder with this activity's
     * start id, so every task operation checks it first.
     */
    public DownloadService.DownloadBinder downloadBinder;
    public Intent serviceIntent;
    /**
     * At most one local proxy is kept; playDownloadingTask stops the old one before replacing it,
     * and onActivityResult and onDestroy stop it.
     */
    public M3U8Server localServer;
    /**
     * Set together with currentCacher only after the local server starts; onActivityResult reads
     * both when the player returns.
     */
    public DownloadService.DownloadTask finishCallback;
    public M3U8Cacher currentCacher;
    public int themeIndex;
    /**
     * Blocks overlapping next-episode requests: OnPlayNextVideo sets it, and playSelectedItem or
     * the no-next branch clears it.
     */
    public boolean isPlaying;
    public MatchCallback taskSelector;
    public String selectedSource;
    /**
     * Grid of the row whose episode was clicked last; only onEpisodeClick assigns it, and
     * OnPlayNextVideo, OnSetItemMenu and selectMenuItem read it.
     */
    public GridLayout itemGrid;
    public LinearLayout finishedLayout;
    public AVLoadingIndicatorView loadingIndicator;
    /**
     * Last episode-menu event received; onClick uses its activity to play a label chosen from that
     * menu.
     */
    public TabContext currentMenuTask;

    /**
     * Each entry's position is the `which` index that onTaskMenuClick switches on, so the order
     * must match its cases 0 to 5.
     */
    public static final String[] MENU_LABELS = {
            "删除此任务", "清空下载中任务", "清空未下载任务", "清空所有任务", "强制完成", "复制链接"
    };

    /**
     * Static accessors like this one let the anonymous thread and callback classes below reach the
     * activity's fields.
     */
    public static DownloadService.DownloadBinder getDownloadBinder(DownloadActivity activity) {
        return activity.downloadBinder;
    }

    public static AVLoadingIndicatorView getLoadingIndicator(DownloadActivity activity) {
        return activity.loadingIndicator;
    }

    public static ImageView getDownloadButton(DownloadActivity activity) {
        return activity.downloadButton;
    }

    /**
     * Pull-to-refresh only restarts the service; the spinner stops in
     * downloadServiceBinderToThisMethod when a binder event arrives.
     */
    private void onSwipeRefresh() {
        startDownloadService();
    }

    /**
     * Empty listener for the cancel button of the local-file dialog.
     */
    public static void onCancelDialog(DialogInterface dialog, int which) {
    }

    /**
     * Scans itemGrid to find the label equal to the playing episode, greys every label, and then
     * keeps whichever of the current label and its two neighbours compareEarlier ranks highest.
     * Example with labels 1, 2, 3 and current 2: 1 against 2 keeps 2, and 3 against 2 gives 3, so
     * 3 is played. With current 3, both steps keep 3, which equals the event value, so the no-next
     * toast is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnPlayNextVideo(PlayerContext event) {
        if (event.getName().equals(sessionId)) {
            if (isPlaying) {
                Toast.makeText(this, "任务未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Set before any work so a second event is refused until playSelectedItem clears the
            // flag on one of its return paths.
            isPlaying = true;
            GridLayout grid = this.itemGrid;
            int count = grid.getChildCount();

            View currentLabel = null;
            int currentIndex = 0;

            // If several labels match, the last one wins; every label is greyed here, and only a
            // chosen next label gets the theme colour again.
            for (int i = 0; i < count; i++) {
                View child = grid.getChildAt(i);
                TextView label = child.findViewById(R.id.item_label);
                label.setTextColor(Color.GRAY);
                if (label.getText().toString().equals(event.getValue())) {
                    currentLabel = child;
                    currentIndex = i;
                }
            }

            int prevIdx = currentIndex - 1;
            View previous = prevIdx >= 0 ? grid.getChildAt(prevIdx) : null;
            int nextIdx = currentIndex + 1;
            View next = nextIdx < count ? grid.getChildAt(nextIdx) : null;

            // The neighbour with the larger label is taken as the next episode
            if (previous != null) {
                currentLabel = compareEarlier(previous, currentLabel);
            }

            View resultLayout = next != null ? compareEarlier(next, currentLabel) : currentLabel;

            // When the winner is still the current label, no later episode exists next to it, so
            // the flag is released here instead of in playSelectedItem.
            TextView targetLabel = resultLayout.findViewById(R.id.item_label);
            if (!targetLabel.getText().toString().equals(event.getValue())) {
                targetLabel.setTextColor(((Integer) ThemeColors.themes[themeIndex][1]).intValue());
                playSelectedItem(targetLabel, event.getActivity());
            } else {
                Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
                isPlaying = false;
            }
        }
    }

    /**
     * Fills the player's menu container with one label per episode in itemGrid. The label equal to
     * selectedSource, which saveHistory sets to the last episode name, gets the theme colour and
     * bold style. Each menu label keeps the matching grid label in its tag, so onClick can play it
     * through playSelectedItem.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSetItemMenu(TabContext event) {
        if (event.getTabName().equals(sessionId)) {
            currentMenuTask = event;
            ViewGroup menuContainer = event.getGridLayout();

            for (int i = 0; i < itemGrid.getChildCount(); i++) {
                View item = itemGrid.getChildAt(i);
                TextView labelView = item.findViewById(R.id.item_label);
                String labelText = labelView.getText().toString();

                View menuItem = getLayoutInflater().inflate(R.layout.item_menu_label, menuContainer, false);
                TextView menuLabel = menuItem.findViewById(R.id.item_menu_label);
                menuLabel.setText(labelText);
                menuLabel.setOnClickListener(this);

                if (labelText.equals(selectedSource)) {
                    menuLabel.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][1]));
                    menuLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    menuLabel.setSelected(true);
                } else {
                    // The char literal is widened to the int alpha value that makes the grey tint
                    // of unselected labels translucent.
                    menuLabel.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY).withAlpha('P'));
                    menuLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    menuLabel.setSelected(false);
                }

                menuLabel.setTag(labelView);
                menuContainer.addView(menuItem);
            }
        }
    }

    /**
     * Returns whichever view has the larger label. If both labels parse as int, the larger number
     * wins and a tie returns b, so "10" beats "9". If either fails to parse, b wins only when its
     * text is lexically greater and not shorter, so "b" beats "a".
     */
    public View compareEarlier(View a, View b) {
        TextView labelA = a.findViewById(R.id.item_label);
        TextView labelB = b.findViewById(R.id.item_label);
        String textA = labelA.getText().toString();
        String textB = labelB.getText().toString();

        int numA, numB;
        try {
            numA = Integer.parseInt(textA);
            numB = Integer.parseInt(textB);
        } catch (NumberFormatException e) {
            return (textA.compareTo(textB) < 0 && textB.length() >= textA.length()) ? b : a;
        }
        return numA > numB ? a : b;
    }

    /**
     * The dialog view's start button keeps this dialog in its tag so onAddDownloadClick can
     * dismiss it.
     */
    public void showNewDownloadDialog() {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setTitle("新建下载");
        dialog.setView(getDialogView(dialog));
        dialog.show();
    }

    /**
     * Marks the label equal to `label` in itemGrid with the theme colour and bold style, and
     * resets every other label to grey and normal.
     */
    public void selectMenuItem(String label) {
        for (int i = 0; i < itemGrid.getChildCount(); i++) {
            View item = itemGrid.getChildAt(i);
            TextView labelView = item.findViewById(R.id.item_label);
            String text = labelView.getText().toString();

            if (text.equals(label)) {
                labelView.setTextColor(((Integer) ThemeColors.themes[themeIndex][1]).intValue());
                labelView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                labelView.setSelected(true);
            } else {
                labelView.setTextColor(Color.GRAY);
                labelView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                labelView.setSelected(false);
            }
        }
    }

    public void copyDownloadUrl(DownloadService.DownloadTask task) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("复制下载链接", task.getUrl()));
        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
    }

    /**
     * deleteTask removes each task from getTaskList(), so the loop runs over a snapshot rather
     * than over the list it changes.
     */
    public void clearAllTasks() {
        if (downloadBinder == null) {
            Toast.makeText(this, "下载服务未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        List<DownloadService.DownloadTask> taskList = downloadBinder.getTaskList();
        List<DownloadService.DownloadTask> copy = new ArrayList<>();
        for (DownloadService.DownloadTask task : taskList) {
            copy.add(task);
        }
        for (DownloadService.DownloadTask task : copy) {
            deleteTask(true, task);
        }
    }

    /**
     * Shows the error tips only when both the downloading and the finished sections are empty, and
     * shows the path tips otherwise.
     */
    public void updateEmptyState() {
        if (downloadingLayout.getChildCount() == 0 && finishedLayout.getChildCount() == 0) {
            errorTipsLayout.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.GONE);
        } else {
            errorTipsLayout.setVisibility(View.GONE);
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes a file or folder on a worker thread, then refreshes the finished list on the UI
     * thread. The history row is removed only when the target sits directly in downloadDir, that
     * is, when it is a whole video folder with a record.
     */
    public void deleteLocalFile(File file) {
        // The warning does not stop this call; the deletion below still runs.
        if (loadingIndicator.getVisibility() == View.VISIBLE) {
            Toast.makeText(getApplicationContext(), "删除未完成，请稍后！", Toast.LENGTH_SHORT).show();
        }
        loadingIndicator.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        if (downloadDir.equals(file.getParentFile()) && cacheManager.findByName(file.getName()) != null) {
            cacheManager.deleteByName(file.getName());
        }

        new Thread() {
            @Override
            public void run() {
                super.run();
                // FeatureFlags selects which FileUtils delete routine is used.
                final boolean deleted = FeatureFlags.isEnabled()
                        ? FileUtils.deleteSafely(file)
                        : FileUtils.forceDelete(file);
                // The result is posted back to the UI thread because the follow-up touches views.
                runOnUiThread(() -> onDeleteFinished(deleted));
            }

            public final void onDeleteFinished(boolean success) {
                Toast.makeText(DownloadActivity.this, success ? "删除成功" : "删除失败", Toast.LENGTH_SHORT).show();
                // refreshLocalFiles can itself call deleteLocalFile for empty folders, and each
                // such call lists the directory again when it finishes.
                refreshLocalFiles();
                updateEmptyState();
                getLoadingIndicator(DownloadActivity.this).setVisibility(View.GONE);
                getDownloadButton(DownloadActivity.this).setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * With true it removes tasks in the downloading state, and with false it removes every other
     * task; it collects matches first for the same reason as clearAllTasks.
     */
    public void clearTasksByState(boolean clearDownloading) {
        if (downloadBinder == null) {
            Toast.makeText(this, "下载服务未就绪", Toast.LENGTH_SHORT).show();
        } else {
            List<DownloadService.DownloadTask> taskList = downloadBinder.getTaskList();
            List<DownloadService.DownloadTask> toRemove = new ArrayList<>();
            for (DownloadService.DownloadTask task : taskList) {
                // 1193046 is the state of a task that is downloading
                if (clearDownloading ? (task.getState() == 1193046) : (task.getState() != 1193046)) {
                    toRemove.add(task);
                }
            }
            for (DownloadService.DownloadTask task : toRemove) {
                deleteTask(true, task);
            }
        }
    }

    /**
     * Streams a task while it downloads. This works only for tasks with an M3U8Cacher; other tasks
     * get a toast. The cacher is flagged with setSpinWhenFinish(true), a fresh M3U8Server serves
     * it from the task's temporary folder under .downloading, and the player is started with
     * request code 1001 so onActivityResult can clean up. If the server fails to start,
     * currentCacher and finishCallback keep their old values.
     */
    public void playDownloadingTask(DownloadService.DownloadTask task) {
        M3U8Cacher cacher = task.getCacher();
        if (cacher != null) {
            cacher.setSpinWhenFinish(true);
            String m3u8Url = cacher.getDownloadUrl();
            File localDir = new File(getExternalFilesDir(".downloading"),
                    "." + task.getName() + "临时文件" + "/" + task.getSource() + "/" + task.getItem());
            // Only one proxy runs at a time, so the previous server is stopped before it is
            // replaced.
            if (localServer != null) {
                localServer.stop();
            }
            localServer = new M3U8Server(m3u8Url, localDir, cacher);

            try {
                localServer.start();
                currentCacher = cacher;
                finishCallback = task;

                Intent intent = new Intent(this, AppPlayerActivity.class);
                intent.putExtra("name", task.getName());
                intent.putExtra("item", "");
                intent.putExtra("source", "");
                intent.putExtra("url", localServer.getLocalUrl());
                intent.putExtra("closeNextButtonAndItemMenu", true);
                intent.putExtra("actionbarIsWhite", false);
                intent.putExtra("playType", "mp4");
                startActivityForResult(intent, 1001);
                overridePendingTransition(R.anim.entry, R.anim.exit);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "本地代理启动异常", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "此视频不能边下边播哦！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only when the binder removes the task by URL. With deleteFiles true the task's folder
     * is deleted. With false, the force-complete menu entry, the partial folder is copied to
     * downloadPath/name/source/item; downloadPath is read from themesPrefs, with downloadDir as
     * the fallback, so the copy can show up among finished videos.
     */
    public void deleteTask(boolean deleteFiles, DownloadService.DownloadTask task) {
        if (downloadBinder == null) {
            Toast.makeText(this, "下载服务未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        if (downloadBinder.removeTask(task.getUrl())) {
            task.stop();
            downloadBinder.getTaskList().remove(task);
            if (deleteFiles) {
                deleteLocalFile(task.getTargetDir());
            } else {
                File targetDir = new File(new File(themesPrefs.getString("downloadPath", downloadDir.toString())),
                        task.getName() + File.separator + task.getSource() + File.separator + task.getItem());
                FileUtils.copyRecursively(task.getTargetDir(), targetDir);
            }
        }
    }

    /**
     * Rebuilds the finished list from downloadDir/video/source/episode. For each video it sums the
     * episode entries of all its sources, deletes empty source folders and videos with no
     * episodes, and adds a row for the rest. Example: sources A with 3 episodes and B with 2 give
     * a row showing 5 videos from 2 sources. Section visibility is updated only when downloadDir
     * lists at least one entry.
     */
    public void refreshLocalFiles() {
        finishedLayout.removeAllViews();
        File[] videoDirs = downloadDir.listFiles();
        if (videoDirs != null && videoDirs.length != 0) {
            for (File videoDir : videoDirs) {
                View itemView = getLayoutInflater().inflate(R.layout.item_download_local, finishedLayout, false);
                File[] sourceDirs = videoDir.listFiles();
                if (sourceDirs == null) {
                    new StringBuilder().append("initLocalFileView: sourceFiles is null for ").append(videoDir.getName());
                } else {
                    int videoCount = 0;
                    for (File sourceDir : sourceDirs) {
                        File[] itemDirs = sourceDir.listFiles();
                        if (itemDirs == null) {
                            new StringBuilder().append("initLocalFileView: itemFileList is null for ")
                                    .append(sourceDir.getName());
                        } else {
                            int length = itemDirs.length;
                            // Empty source folders are removed
                            if (length <= 0) {
                                deleteLocalFile(sourceDir);
                            } else {
                                videoCount += length;
                            }
                        }
                    }
                    if (videoCount <= 0) {
                        deleteLocalFile(videoDir);
                    } else {
                        // The source layout's tag holds the source to open; the first listed
                        // folder is the default, and the history record's source replaces it when
                        // present.
                        String[] sourceNames = videoDir.list();
                        File[] sourceFiles = videoDir.listFiles();
                        if (sourceNames != null && sourceNames.length > 0 && sourceFiles != null && sourceFiles.length > 0) {
                            itemView.findViewById(R.id.item_local_source_layout).setTag(sourceFiles[0].getName());
                        }
                        LocalItem history = cacheManager.findByName(videoDir.getName());
                        if (history != null) {
                            itemView.findViewById(R.id.item_local_source_layout).setTag(history.getSource());
                        }
                        TextView nameView = itemView.findViewById(R.id.item_local_name);
                        TextView sourceInfoView = itemView.findViewById(R.id.item_local_source_info);
                        TextView itemInfoView = itemView.findViewById(R.id.item_local_item_info);
                        View logoView = itemView.findViewById(R.id.item_local_logo);
                        View openView = itemView.findViewById(R.id.item_local_open);
                        // The row tag is the video folder, which onLocalFileLongClick deletes; the
                        // open view starts tagged FALSE, the collapsed state read by
                        // toggleOpenAll.
                        itemView.setTag(new File(downloadDir, videoDir.getName()));
                        setItemLongClick(itemView, false);
                        itemInfoView.setText("视频：" + videoCount);
                        openView.setTag(Boolean.FALSE);
                        setOpenAllButtonOnClickListener(itemView);
                        nameView.setText(videoDir.getName());
                        sourceInfoView.setText("来源：" + (sourceNames != null ? sourceNames.length : 0));
                        logoView.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
                        finishedLayout.addView(itemView);
                    }
                }
            }
            if (finishedLayout.getChildCount() == 0) {
                finishedLayout.setVisibility(View.GONE);
                findViewById(R.id.activity_download_finish_text).setVisibility(View.GONE);
            } else {
                finishedLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.activity_download_finish_text).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the new-download form and wires its start button, tinted with theme colour 1, to
     * onAddDownloadClick.
     */
    public View getDialogView(AlertDialogWrapper dialog) {
        View view = getLayoutInflater().inflate(R.layout.dialog_user_download, null);
        Button startBtn = view.findViewById(R.id.dialog_user_download_start);
        startBtn.setTag(dialog);
        startBtn.setTextColor(((Integer) ThemeColors.getTheme(themeIndex)[1]).intValue());
        startBtn.setOnClickListener(v -> onAddDownloadClick(v));
        return view;
    }

    /**
     * Reads the four form fields from the button's parent. A blank or whitespace-only URL does
     * nothing, and a URL not starting with "http" is refused, though "https" passes. Blank names
     * are filled from the current time, so at minute 05, second 09 a blank source becomes "05" and
     * a blank save name "09". A recognised extension is queued straight into the binder; any other
     * link goes to taskSelector to be sniffed first.
     */
    public final void onAddDownloadClick(View view) {
        View parent = (View) view.getParent();
        String url = ((EditText) parent.findViewById(R.id.dialog_user_download_url)).getText().toString();
        String folderName = ((EditText) parent.findViewById(R.id.dialog_user_download_folder_name)).getText().toString();
        String sourceName = ((EditText) parent.findViewById(R.id.dialog_user_download_source_name)).getText().toString();
        String saveName = ((EditText) parent.findViewById(R.id.dialog_user_download_save_name)).getText().toString();
        if (!url.equals("") && !url.matches("\\s*")) {
            if (!url.startsWith("http")) {
                Toast.makeText(this, "不支持此类型！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Blank names fall back to parts of the current time
            Date now = new Date();
            String videoName = folderName.equals("") || folderName.matches("\\s*")
                    ? new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(now) : folderName;
            if (sourceName.equals("") || sourceName.matches("\\s*")) {
                sourceName = new SimpleDateFormat("mm", Locale.getDefault()).format(now);
            }
            if (saveName.equals("") || saveName.matches("\\s*")) {
                saveName = new SimpleDateFormat("ss", Locale.getDefault()).format(now);
            }
            // The checks run in order and the last match wins, so a URL containing both ".m3u8"
            // and ".mp4" is typed "mp4".
            String videoType = null;
            if (url.contains(".m3u8")) {
                videoType = "m3u8";
            }
            if (url.contains(".mp4")) {
                videoType = "mp4";
            }
            if (url.contains(".flv")) {
                videoType = "flv";
            }
            if (url.contains(".avi")) {
                videoType = "avi";
            }
            if (videoType != null) {
                if (downloadBinder == null) {
                    Toast.makeText(this, "下载服务未就绪，请稍候再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The direct path passes true to addTask and the sniffed path false, and only the
                // sniffed path dismisses the dialog.
                downloadBinder.addTask(videoType, true, videoName, sourceName, saveName, url, null, null);
                startDownloadService();
                Toast.makeText(this, "已添加！", Toast.LENGTH_SHORT).show();
            } else {
                // Unknown link types are sniffed before the task is added
                taskSelector.setSniffListener(new SnifferCallback() {
                    @Override
                    public void onResponse(SniffResponse response) {
                        if (getDownloadBinder(DownloadActivity.this) == null) {
                            Toast.makeText(DownloadActivity.this, "下载服务未就绪", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        getDownloadBinder(DownloadActivity.this).addTask(response.getExtension(), false,
                                response.getName(), response.getSource(), response.getEpisode(), response.getPlayUrl(),
                                response.getHeaders(), null);
                        startDownloadService();
                        // The indicator shown before enqueue is hidden again in both onResponse
                        // and onError.
                        getLoadingIndicator(DownloadActivity.this).setVisibility(View.GONE);
                        getDownloadButton(DownloadActivity.this).setVisibility(View.VISIBLE);
                        Toast.makeText(DownloadActivity.this, "添加完成！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String message) {
                        getLoadingIndicator(DownloadActivity.this).setVisibility(View.GONE);
                        getDownloadButton(DownloadActivity.this).setVisibility(View.VISIBLE);
                        Toast.makeText(DownloadActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                // The listener is set before enqueue so the result is not missed.
                taskSelector.enqueue(new DownloadItem(videoName, sourceName, saveName, url, null, null, null, null,
                        null, 0));
                loadingIndicator.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                ((AlertDialogWrapper) view.getTag()).dismiss();
            }
        }
    }

    /**
     * Back opens the home activity first when the named activity is not running, so finishing does
     * not leave the user without a screen. Menu labels carry their grid label in the tag, set by
     * OnSetItemMenu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (!ActivityChecker.isActivityRunning(this, "p096OOoO0OOoO0.f")) {
                    startActivity(new Intent(this, AppHomeActivity.class));
                }
                finish();
                break;
            case R.id.download_user_download_button:
                showNewDownloadDialog();
                break;
            case R.id.item_menu_label:
                selectMenuItem(((TextView) v).getText().toString());
                playSelectedItem((TextView) v.getTag(), currentMenuTask.getActivity());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadServiceBinderToThisMethod(DownloadService.DownloadBinder event) {
        // Only the binder sent for this activity's start id is taken
        if (event.getStartId() != 7903113) {
            return;
        }
        // Once the binder arrives, both lists are rebuilt and the spinner started in init is
        // stopped.
        downloadBinder = event;
        refreshDownloadingLayout();
        refreshLocalFiles();
        swipeLayout.setRefreshing(false);
        updateEmptyState();
    }

    /**
     * Sets up state, views and the service. EventBus registration comes before the service start
     * so the binder event sent back is received. The download directory comes from the setting
     * prefs, falls back to StorageDirs, and is created if missing. The swipe spinner starts on and
     * stays on until the binder arrives. From Android O on, the service is started as a foreground
     * service.
     */
    public void init() {
        sessionId = String.valueOf(System.currentTimeMillis());
        EventBus.getDefault().register(this);
        cacheManager = new LocalDao(new DatabasePathContext(this));
        taskSelector = new MatchCallback(this, this, new LinearLayout(this));

        LinearLayout statusBar = findViewById(R.id.download_actionbar_container);
        statusBar.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        ((TextView) findViewById(R.id.download_actionbar_name)).setText("下载管理");

        themesPrefs = XmlPreferences.open(this, "themes");
        settingPrefs = XmlPreferences.open(this, "setting");
        themeIndex = themesPrefs.getInt("theme", 0);

        downloadDir = new File(settingPrefs.getString("downloadPath", StorageDirs.getDownloadDir(this).getAbsolutePath()));
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        errorTipsLayout = findViewById(R.id.activity_download_error_tips);
        loadingIndicator = findViewById(R.id.user_download_indicator);
        loadingIndicator.setIndicatorColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        downloadButton = findViewById(R.id.download_user_download_button);

        TextView pathTips = findViewById(R.id.activity_download_tips_view);
        // The shown path drops the shared-storage prefix; it reads downloadPath from themesPrefs,
        // while downloadDir was read from settingPrefs.
        pathTips.setText(themesPrefs.getString("downloadPath", downloadDir.toString()).replace("/storage/emulated/0", ""));

        swipeLayout = findViewById(R.id.activity_download_swipe_layout);
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeLayout.setColorSchemeColors(
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1],
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1]);
        swipeLayout.setOnRefreshListener(() -> onSwipeRefresh());
        swipeLayout.setRefreshing(true);

        tipsView = findViewById(R.id.activity_download_tips_view);
        finishedLayout = findViewById(R.id.activity_download_finish_layout);
        downloadingLayout = findViewById(R.id.activity_downloading_layout);

        serviceIntent = new Intent(this, AppDownloadService.class);
        serviceIntent.putExtra("startId", 7903113);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK initialisation runs before super.onCreate.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The service is stopped only when the binder allows it and there are no tasks or none
        // currently downloading.
        if (downloadBinder != null && downloadBinder.isCanStop() &&
                (downloadBinder.getTaskList() == null || downloadBinder.getTaskList().size() == 0 || downloadBinder.getCurrentDownloadCount() == 0)) {
            stopService(serviceIntent);
        }
        if (localServer != null) {
            localServer.stop();
        }
        // Unregistering last keeps EventBus from delivering to this activity after teardown.
        taskSelector.destroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("MissingPermission")
    public void onExitPIPModel(PlayerActivity.ExitPipEvent event) {
        // Only the exit event tagged with this activity's sessionId brings this task back to the
        // front.
        if (!TextUtils.equals(event.mode, sessionId)) return;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!ActivityChecker.isActivityRunning(this, "p096OOoO0OOoO0.f")) {
                startActivity(new Intent(this, AppHomeActivity.class));
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts the shared player state with mode "resume" each time this activity returns to the
        // foreground.
        PlayerActivity.playbackState.mode = "resume";
        EventBus.getDefault().post(PlayerActivity.playbackState);
        // Without a binder, restarting the service leads to the binder event, which refreshes both
        // lists.
        if (downloadBinder != null) {
            refreshDownloadingLayout();
            refreshLocalFiles();
        } else {
            startDownloadService();
        }
    }

    /**
     * `which` is the position in MENU_LABELS. Case 0 deletes this task with its files, 1 and 2
     * clear tasks by state, 3 clears all tasks, 4 keeps the files by copying them, and 5 copies
     * the URL. Every choice ends by starting the service again.
     */
    public final void onTaskMenuClick(DownloadService.DownloadTask task, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                deleteTask(true, task);
                break;
            case 1:
                clearTasksByState(true);
                break;
            case 2:
                clearTasksByState(false);
                break;
            case 3:
                clearAllTasks();
                break;
            case 4:
                deleteTask(false, task);
                break;
            case 5:
                copyDownloadUrl(task);
                break;
        }
        startDownloadService();
    }

    /**
     * The row's tag must hold its task. Returning false reports the long press as not consumed.
     */
    public final boolean onTaskLongClick(View view) {
        DownloadService.DownloadTask task = (DownloadService.DownloadTask) view.getTag();
        AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
        builder.setTitle("请选择：");
        builder.setItems(MENU_LABELS, (dialog, which) -> onTaskMenuClick(task, dialog, which));
        builder.create().show();
        return false;
    }

    /**
     * Relies on the row's tag holding its DownloadTask.
     */
    public final void onDownloadItemClick(View view) {
        playDownloadingTask((DownloadService.DownloadTask) view.getTag());
    }

    /**
     * Long-press on a video, source or episode entry, whose tag is its File. Only episode entries,
     * when isVideoItem is true, that contain local.m3u8 get the extra convert button; every dialog
     * has delete and cancel.
     */
    public final boolean onLocalFileLongClick(boolean isVideoItem, View view) {
        File targetFile = (File) view.getTag();
        boolean hasLocalM3u8 = new File(targetFile, "local.m3u8").exists();

        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setMessage(isVideoItem && hasLocalM3u8
                ? "删除选集 " + targetFile.getName() + "\nm3u8转mp4\n取消"
                : "确认删除 " + targetFile.getName() + " ?");

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "删除", (d, which) -> onDeleteConfirmed(targetFile, d, which));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, which) -> onCancelDialog(d, which));

        if (isVideoItem && hasLocalM3u8) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "转mp4", (d, which) -> convertToMp4(targetFile, d, which));
        }

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(((Integer) ThemeColors.getTheme(themeIndex)[1]).intValue());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(((Integer) ThemeColors.getTheme(themeIndex)[2]).intValue());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(((Integer) ThemeColors.getTheme(themeIndex)[1]).intValue());
        return false;
    }

    public final void onDeleteConfirmed(File targetFile, DialogInterface dialog, int which) {
        deleteLocalFile(targetFile);
    }

    /**
     * Passes the episode folder as both the playlist and the output argument of mergeTsFiles.
     */
    public final void convertToMp4(File targetFile, DialogInterface dialog, int which) {
        File m3u8File = targetFile;
        File tsDir = targetFile;
        mergeTsFiles(m3u8File, tsDir);
    }

    /**
     * Expands or collapses a finished row, with the open view's Boolean tag as the state.
     * Collapsing hides the episode area and drops the source labels. Expanding sets the grid's
     * columns to screen width divided by 88 dp, using integer division, so if dpToPx gives 264 px
     * a 1080 px screen gets 4 columns. It then lists the sources and opens the one saved in the
     * source layout's tag.
     */
    public final void toggleOpenAll(View view) {
        TextView toggleBtn = view.findViewById(R.id.item_local_open);
        boolean isExpanded = (boolean) toggleBtn.getTag();

        if (isExpanded) {
            toggleBtn.setTag(false);
            toggleBtn.setText("\ufe40");
            view.findViewById(R.id.item_local_all_video_layout).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.item_local_source_layout)).removeAllViews();
        } else {
            toggleBtn.setTag(true);
            toggleBtn.setText("\ufe3f");
            view.findViewById(R.id.item_local_all_video_layout).setVisibility(View.VISIBLE);

            GridLayout videoGrid = view.findViewById(R.id.item_local_grid);
            videoGrid.setColumnCount(ScreenUtils.getScreenWidth(this) / DensityUtil.dpToPx(this, 88.0F));

            String videoName = ((TextView) view.findViewById(R.id.item_local_name)).getText().toString();
            LinearLayout sourceLayout = view.findViewById(R.id.item_local_source_layout);
            String savedSource = (String) sourceLayout.getTag();

            File videoDir = new File(downloadDir, videoName);
            File[] sourceDirs = videoDir.listFiles();

            if (sourceDirs == null) return;

            for (int i = 0; i < sourceDirs.length; i++) {
                View sourceView = getLayoutInflater().inflate(R.layout.item_source, sourceLayout, false);
                TextView nameView = sourceView.findViewById(R.id.item_source_name);
                nameView.setText(sourceDirs[i].getName());
                setSourceClick(nameView);
                nameView.setTag(new File(downloadDir, videoName + File.separator + sourceDirs[i].getName()));
                setItemLongClick(nameView, false);
                sourceLayout.addView(sourceView);

                // Only the remembered source is styled as selected and has its episodes loaded on
                // expand.
                if (sourceDirs[i].getName().equals(savedSource)) {
                    selectSourceStyle(nameView);
                    loadEpisodes(nameView);
                }
            }
        }
    }

    /**
     * Selects the clicked source and restyles the others. Its name goes into the source layout's
     * tag, which playSelectedItem and onEpisodeClick read to build the episode path.
     */
    public final void onSourceClick(View view) {
        LinearLayout sourceLayout = (LinearLayout) view.getParent().getParent();
        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            View child = sourceLayout.getChildAt(i);
            TextView nameView = child.findViewById(R.id.item_source_name);
            if (view == nameView) {
                selectSourceStyle(nameView);
                sourceLayout.setTag(nameView.getText().toString());
                loadEpisodes(nameView);
            } else {
                unselectSourceStyle(nameView);
            }
        }
    }

    /**
     * Merges on a worker thread. Each progress callback is posted to the UI thread, where it
     * refreshes the list, shows the text and hides the indicator.
     */
    public void mergeTsFiles(File m3u8File, File outputDir) {
        Toast.makeText(getApplicationContext(), "合并中，请稍后！", Toast.LENGTH_SHORT).show();
        loadingIndicator.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                super.run();
                FileUtils.mergeTsFiles(m3u8File, outputDir, progress -> {
                    runOnUiThread(() -> onMergeFinished(progress));
                });
            }

            public final void onMergeFinished(String result) {
                refreshLocalFiles();
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                getLoadingIndicator(DownloadActivity.this).setVisibility(View.GONE);
                getDownloadButton(DownloadActivity.this).setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Climbs five parents from the label to the finished row, so it depends on the nesting in the
     * row layout. The first file whose name contains "local" is played, with the text after its
     * last dot as the type; for example ".../local.m3u8" gives "m3u8". Every return path clears
     * isPlaying, and a successful load is saved to history.
     */
    public void playSelectedItem(TextView itemLabel, PlayerActivity activity) {
        View sourceLayout = (LinearLayout) itemLabel.getParent().getParent().getParent().getParent().getParent();
        String videoName = ((TextView) sourceLayout.findViewById(R.id.item_local_name)).getText().toString();
        String sourceName = (String) sourceLayout.findViewById(R.id.item_local_source_layout).getTag();
        String itemName = itemLabel.getText().toString();

        File episodeDir = new File(downloadDir, videoName + File.separator + sourceName + File.separator + itemName);
        File[] files = episodeDir.listFiles();

        String playUrl = null;
        String playType = null;

        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.getName().contains("local")) {
                    playUrl = file.getAbsolutePath();
                    playType = playUrl.substring(playUrl.lastIndexOf(".") + 1);
                    break;
                }
            }

            if (playUrl == null) {
                Toast.makeText(this, "未发现视频资源！", Toast.LENGTH_SHORT).show();
                isPlaying = false;
                return;
            }

            if (!playUrl.startsWith("file://")) {
                playUrl = "file://" + playUrl;
            }
            activity.loadVideo(itemName, playUrl, playUrl, null, playType, playType);
            isPlaying = false;
            saveHistory(videoName, sourceName, itemName);
        } else {
            new StringBuilder().append("playSelect: childFiles is null or empty for ").append(episodeDir.getAbsolutePath());
            Toast.makeText(this, "未发现视频资源！", Toast.LENGTH_SHORT).show();
            isPlaying = false;
        }
    }

    /**
     * Resets a source label to black text with no background.
     */
    public void unselectSourceStyle(TextView sourceLabel) {
        sourceLabel.setTextColor(Color.BLACK);
        sourceLabel.setBackground(null);
    }

    /**
     * The corner radius is half the label's layout height, which rounds the ends of the outline;
     * the text colour is not changed.
     */
    public void selectSourceStyle(TextView sourceLabel) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(sourceLabel.getLayoutParams().height / 2);
        bg.setStroke(2, getResources().getColor(R.color.textDefaultColor));
        sourceLabel.setBackground(bg);
    }

    /**
     * Sends the same start id as init, which the binder event must echo back to be accepted.
     */
    public void startDownloadService() {
        Intent intent = new Intent(this, AppDownloadService.class);
        intent.putExtra("startId", 7903113);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Rebuilds one row per task from the binder's list. The screen stays on while any task is
     * listed, and the flag is cleared and the section hidden when the list is empty. Each task is
     * bound to its row, and the row handles tap-to-stream and the long-press menu.
     */
    public void refreshDownloadingLayout() {
        if (downloadBinder == null) return;

        downloadingLayout.removeAllViews();
        List<DownloadService.DownloadTask> taskList = downloadBinder.getTaskList();
        new StringBuilder().append("setDownloadingLayout: tasks count=").append(taskList.size());

        if (taskList.size() == 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            downloadingLayout.setVisibility(View.GONE);
            findViewById(R.id.activity_downloading_text).setVisibility(View.GONE);
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        downloadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.activity_downloading_text).setVisibility(View.VISIBLE);

        for (DownloadService.DownloadTask task : taskList) {
            View itemView = getLayoutInflater().inflate(R.layout.item_downloading, downloadingLayout, false);
            ((TextView) itemView.findViewById(R.id.item_download_parent_name)).setText(task.getName());
            ((TextView) itemView.findViewById(R.id.item_downloading_source_info)).setText("来源：" + task.getSource());
            ((TextView) itemView.findViewById(R.id.item_downloading_item_info)).setText("选集：" + task.getItem());
            itemView.findViewById(R.id.item_downloading_logo).setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[2]));
            selectSourceStyle(itemView.findViewById(R.id.item_download_button));
            downloadingLayout.addView(itemView);
            task.setListener(task);
            task.bindView(itemView);
            itemView.setOnClickListener(v -> onDownloadItemClick(v));
            itemView.setOnLongClickListener(v -> onTaskLongClick(v));
        }
    }

    /**
     * isVideoItem is true only for episode labels; it enables the convert option in
     * onLocalFileLongClick.
     */
    public void setItemLongClick(View itemLabel, boolean isVideoItem) {
        itemLabel.setOnLongClickListener(v -> onLocalFileLongClick(isVideoItem, v));
    }

    public void setItemClick(TextView itemLabel) {
        itemLabel.setOnClickListener(v -> onEpisodeClick(v));
    }

    /**
     * Fills the row's grid with one label per episode folder of the chosen source. Cell width is
     * screen width divided by the grid's column count, so toggleOpenAll must set the count first.
     * The episode saved in history gets the theme colour.
     */
    public void loadEpisodes(TextView sourceLabel) {
        View sourceLayout = (LinearLayout) sourceLabel.getParent().getParent().getParent().getParent().getParent();
        GridLayout episodeGrid = sourceLayout.findViewById(R.id.item_local_grid);
        episodeGrid.removeAllViews();

        String videoName = ((TextView) sourceLayout.findViewById(R.id.item_local_name)).getText().toString();
        String sourceName = sourceLabel.getText().toString();

        File sourceDir = new File(downloadDir, videoName + File.separator + sourceName);
        File[] episodeFiles = sourceDir.listFiles();

        if (episodeFiles == null || episodeFiles.length == 0) {
            new StringBuilder().append("setGridLayoutItem: files is null or empty for ").append(videoName).append("/").append(sourceName);
            Toast.makeText(this, "未找到视频文件", Toast.LENGTH_SHORT).show();
            return;
        }

        // Arrays.asList is a view of the array, so sorting it sorts episodeFiles in place, in the
        // order set by compareFileNames.
        Collections.sort(Arrays.asList(episodeFiles), (a, b) -> compareFileNames(a, b));

        LocalItem historyRecord = cacheManager.findByName(videoName);

        for (int i = 0; i < episodeFiles.length; i++) {
            View view = getLayoutInflater().inflate(R.layout.item_video_label, episodeGrid, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth(this) / episodeGrid.getColumnCount();
            view.setLayoutParams(params);

            TextView labelView = view.findViewById(R.id.item_label);
            if (historyRecord != null && historyRecord.getItem().equals(episodeFiles[i].getName())) {
                labelView.setTextColor(((Integer) ThemeColors.getTheme(themeIndex)[1]).intValue());
            }

            labelView.setText(episodeFiles[i].getName());
            labelView.setTag(new File(downloadDir, videoName + File.separator + sourceName + File.separator + episodeFiles[i].getName()));
            setItemLongClick(labelView, true);
            setItemClick(labelView);
            episodeGrid.addView(view);
        }
    }

    /**
     * Names that both parse as int sort numerically, so "2" comes before "10". Numeric names come
     * before other names, and other names sort by length, then lexically.
     */
    public static int compareFileNames(File a, File b) {
        String nameA = a.getName();
        String nameB = b.getName();
        Integer numA = null;
        Integer numB = null;
        try {
            numA = Integer.parseInt(nameA);
        } catch (NumberFormatException e) {
        }
        try {
            numB = Integer.parseInt(nameB);
        } catch (NumberFormatException e) {
        }
        if (numA != null && numB != null) {
            return Integer.compare(numA, numB);
        }
        if (numA != null || numB != null) {
            return numA != null ? -1 : 1;
        }
        // For example, "ep9" and "ep10" differ in length, 3 against 4, so "ep9" sorts first.
        if (nameA.length() != nameB.length()) {
            return Integer.compare(nameA.length(), nameB.length());
        }
        return nameA.compareTo(nameB);
    }

    public void setSourceClick(TextView sourceLabel) {
        sourceLabel.setOnClickListener(v -> onSourceClick(v));
    }

    /**
     * selectedSource receives the episode name, which OnSetItemMenu compares with menu labels. A
     * new record takes the largest stored id plus one, and an existing one is updated in place.
     */
    public void saveHistory(String videoName, String sourceName, String itemName) {
        selectedSource = itemName;
        LocalItem history = cacheManager.findByName(videoName);
        if (history == null) {
            history = new LocalItem();
            history.setName(videoName);
            history.setSource(sourceName);
            history.setItem(itemName);
            history.setId(cacheManager.getMaxId() + 1);
            cacheManager.insert(history);
        } else {
            history.setSource(sourceName);
            history.setItem(itemName);
            cacheManager.update(history);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 comes only from playDownloadingTask. If the cacher finished while the
        // player was open, the task's onFinish(true) is called, and the proxy is then stopped.
        if (requestCode == 1001) {
            if (currentCacher != null) {
                currentCacher.setSpinWhenFinish(false);
                if (finishCallback != null && currentCacher.isDownloadFinish()) {
                    finishCallback.onFinish(true);
                }
            }
            if (localServer != null) {
                localServer.stop();
            }
        }
    }

    /**
     * Opens a finished episode in the player. It first points itemGrid at this row's grid, so
     * later next-episode and menu events use the same list. History is saved before the files are
     * checked, so a click on a missing episode is still recorded. The player gets sessionId as
     * "from" so its events come back to this activity.
     */
    public final void onEpisodeClick(View view) {
        TextView itemLabel = (TextView) view;
        View sourceLayout = (LinearLayout) view.getParent().getParent().getParent().getParent().getParent();
        itemGrid = sourceLayout.findViewById(R.id.item_local_grid);
        String itemName = itemLabel.getText().toString();
        itemLabel.setTextColor(((Integer) ThemeColors.getTheme(themeIndex)[1]).intValue());
        String videoName = ((TextView) sourceLayout.findViewById(R.id.item_local_name)).getText().toString();
        String sourceName = (String) sourceLayout.findViewById(R.id.item_local_source_layout).getTag();

        selectMenuItem(itemName);
        saveHistory(videoName, sourceName, itemName);

        File episodeDir = new File(downloadDir, videoName + File.separator + sourceName + File.separator + itemName);
        File[] files = episodeDir.listFiles();

        if (files != null && files.length != 0) {
            String videoUrl = null;
            String videoType = null;

            for (File file : files) {
                if (file.getName().contains("local")) {
                    videoUrl = file.getAbsolutePath();
                    videoType = videoUrl.substring(videoUrl.lastIndexOf(".") + 1);
                    break;
                }
            }

            if (videoUrl == null) {
                Toast.makeText(this, "未发现视频资源！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!videoUrl.startsWith("file://")) {
                videoUrl = "file://" + videoUrl;
            }

            Intent intent = new Intent(this, AppPlayerActivity.class);
            intent.putExtra("name", videoName);
            intent.putExtra("item", itemName);
            intent.putExtra("source", sourceName);
            intent.putExtra("url", videoUrl);
            intent.putExtra("actionbarIsWhite", false);
            intent.putExtra("from", sessionId);
            intent.putExtra("playType", videoType);
            startActivity(intent);
        } else {
            new StringBuilder().append("setOpenPlayerViewOnClickListener: childFiles is null or empty for ").append(episodeDir.getAbsolutePath());
            Toast.makeText(this, "未发现视频资源！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tapping anywhere on a finished row expands or collapses it.
     */
    public void setOpenAllButtonOnClickListener(View view) {
        view.setOnClickListener(v -> toggleOpenAll(v));
    }
}

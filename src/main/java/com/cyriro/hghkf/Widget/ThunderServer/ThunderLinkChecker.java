package com.cyriro.hghkf.Widget.ThunderServer;

import android.content.Context;

import com.xunlei.downloadlib.XLDownloadManager;
import com.xunlei.downloadlib.parameter.TorrentFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Tells the links that only the Xunlei (Thunder) downloader opens from ordinary web links. */
public class ThunderLinkChecker {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".mkv", ".avi", ".rmvb", ".rm", ".flv", ".wmv",
            ".mov", ".ts", ".m4v", ".3gp", ".mpg", ".mpeg", ".webm"};

    private static XLDownloadManager engine;
    private static Thread worker;
    private static Long runningTaskId;

    /** Callbacks of a magnet task, called on its worker thread. */
    public interface TaskCallback {
        void onStatus(int statusCode, String statusMsg);

        void onFileList(ArrayList<TorrentFileInfo> fileList);

        void onPlay(String fileName, String playUrl);
    }

    /** magnet:, thunder://, ed2k:// and ftp:// links and .torrent files; null is not one. */
    public static boolean isThunderLink(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith("magnet:") || lower.startsWith("thunder://") || lower.startsWith("ed2k://")
                || lower.startsWith("ftp://") || lower.endsWith(".torrent");
    }

    /**
     * Hands the link to the Xunlei engine: it fetches the torrent, the file list goes to the callback
     * (which may sort it), then file playIndex of that list is streamed and its local URL handed on.
     * A task still running is stopped first.
     */
    public static synchronized void startTask(Context context, String magnetUrl, int playIndex, TaskCallback callback) {
        release();
        if (engine == null) engine = new XLDownloadManager(context.getApplicationContext());
        File saveDir = new File(context.getFilesDir(), "thunder");
        saveDir.mkdirs();
        XLDownloadManager manager = engine;
        worker = new Thread(() -> runTask(manager, magnetUrl, playIndex, saveDir, callback));
        worker.start();
    }

    private static void runTask(XLDownloadManager manager, String magnetUrl, int playIndex, File saveDir, TaskCallback callback) {
        if (!isThunderLink(magnetUrl)) {
            callback.onStatus(-1, "不支持的链接");
            return;
        }
        callback.onStatus(XLDownloadManager.TASK_RUNNING, "正在解析磁力链接");
        long taskId = manager.addMagnetTask(magnetUrl, saveDir.getAbsolutePath());
        synchronized (ThunderLinkChecker.class) {
            if (worker != Thread.currentThread()) {
                manager.stopTask(taskId);
                return;
            }
            runningTaskId = taskId;
        }
        int status;
        while ((status = manager.getTaskStatus(taskId)) == XLDownloadManager.TASK_RUNNING) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                manager.stopTask(taskId);
                return;
            }
        }
        if (status != XLDownloadManager.TASK_SUCCESS) {
            callback.onStatus(status, "磁力链接解析失败");
            return;
        }
        ArrayList<TorrentFileInfo> files = new ArrayList<>(Arrays.asList(manager.getTorrentFiles(taskId)));
        callback.onFileList(files);
        if (playIndex < 0 || playIndex >= files.size()) {
            callback.onStatus(-2, "没有可播放的文件");
            return;
        }
        TorrentFileInfo file = files.get(playIndex);
        String playUrl = manager.playFile(taskId, file.mFileIndex);
        if (playUrl == null) {
            callback.onStatus(-3, "播放失败");
        } else {
            callback.onPlay(file.mFileName, playUrl);
        }
    }

    /** Stops the running task, if any. */
    public static synchronized void release() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        if (runningTaskId != null) {
            engine.stopTask(runningTaskId);
            runningTaskId = null;
        }
    }

    /** The file's name without its folders, or "" when it is not a video file. */
    public static String formatFileName(String fileName) {
        if (fileName == null) return "";
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        for (String extension : VIDEO_EXTENSIONS) {
            if (name.toLowerCase().endsWith(extension)) return name;
        }
        return "";
    }
}

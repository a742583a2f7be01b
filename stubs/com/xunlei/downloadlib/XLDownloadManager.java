// Stand-in for the Xunlei (Thunder) download engine (com.xunlei.downloadlib, a native P2P SDK that no
// registry serves): with no P2P network behind it, every magnet task it is given fails and lists no files.
package com.xunlei.downloadlib;

import android.content.Context;

import com.xunlei.downloadlib.parameter.TorrentFileInfo;

public class XLDownloadManager {
    public static final int TASK_RUNNING = 1;
    public static final int TASK_SUCCESS = 2;
    public static final int TASK_FAILED = 3;

    private long lastTaskId;

    public XLDownloadManager(Context context) {
    }

    /** Starts fetching the torrent of a magnet link into saveDir; returns the task id. */
    public synchronized long addMagnetTask(String magnetUrl, String saveDir) {
        return ++lastTaskId;
    }

    public int getTaskStatus(long taskId) {
        return TASK_FAILED;
    }

    public TorrentFileInfo[] getTorrentFiles(long taskId) {
        return new TorrentFileInfo[0];
    }

    /** Starts streaming one file of the task's torrent; returns the engine's local URL for it. */
    public String playFile(long taskId, int fileIndex) {
        return null;
    }

    public void stopTask(long taskId) {
    }
}

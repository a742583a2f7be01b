/*
 * Callbacks for a download: a local play path when ready, progress, and final success.
 */
package com.cyriro.hghkf.LocalServer;

public interface DownloadListener {
    void onReady(String localPlayPath);
    void onProgress(float percent);
    void onFinish(boolean isSuccess);
}

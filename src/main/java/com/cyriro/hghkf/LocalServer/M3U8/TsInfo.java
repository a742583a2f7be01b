/*
 * Holds one media segment's source URL, saved file name and time value, plus a first-task flag,
 * the only field that can change after construction.
 */
package com.cyriro.hghkf.LocalServer.M3U8;

public class TsInfo {
    private String url;
    private String saveName;
    private Long time;
    /**
     * False until setFirstTask is called.
     */
    private boolean isFirstTask;

    public TsInfo(String url, String saveName, Long time) {
        super();
        this.url = url;
        this.saveName = saveName;
        this.time = time;
    }

    public String getSaveName() {
        return saveName;
    }

    public Long getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFirstTask() {
        return isFirstTask;
    }

    public void setFirstTask(boolean isFirstTask) {
        this.isFirstTask = isFirstTask;
    }
}

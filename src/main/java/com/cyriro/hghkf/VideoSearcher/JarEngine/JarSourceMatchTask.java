package com.cyriro.hghkf.VideoSearcher.JarEngine;

import video.match.VideoTask;

/**
 * A VideoTask that also carries the JAR config and vod id read by JarSourceGetItem. A null config
 * or empty vod id makes that loader report failure.
 */
public class JarSourceMatchTask extends VideoTask {

    private final JarSourceConfig config;
    private final String vodId;

    public JarSourceMatchTask(JarSourceConfig sourceConfig, String sourceName, String sourceUrl, String searchUrl, String searchList,
                              String imageRule, String videoPageRule, String nameRule, String searchByPostData, String showSourceName, String vodId) {
        super(sourceName, sourceUrl, searchUrl, searchList, imageRule, videoPageRule, nameRule, searchByPostData, showSourceName);
        this.config = sourceConfig;
        this.vodId = vodId;
    }

    public JarSourceConfig getConfig() {
        return config;
    }

    public String getVodId() {
        return vodId;
    }
}

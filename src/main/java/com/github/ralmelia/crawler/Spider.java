package com.github.ralmelia.crawler;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the spider plug-ins: a plug-in overrides what its site offers; the rest answers
 * empty.
 */
public abstract class Spider {

    public void init(Context context, String extend) {
    }

    public String homeContent(boolean filter) {
        return "";
    }

    public String homeVideoContent() {
        return "";
    }

    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) {
        return "";
    }

    public String detailContent(List<String> ids) {
        return "";
    }

    public String searchContent(String key, boolean quick) {
        return "";
    }

    public String searchContent(String key, boolean quick, String pg) {
        return "";
    }

    public String playerContent(String flag, String id, List<String> vipFlags) {
        return "";
    }

    public String action(String action) {
        return "";
    }

    /** Answers the local proxy: {Integer code, String mime, body (InputStream, byte[] or String), headers Map}. */
    public Object[] proxyLocal(Map<String, String> params) {
        return null;
    }

    public void destroy() {
    }
}

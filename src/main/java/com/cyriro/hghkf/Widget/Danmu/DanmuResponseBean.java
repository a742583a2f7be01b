/*
 * Gson model for a danmaku list response; danmuList stays null when the JSON lacks that key.
 */
package com.cyriro.hghkf.Widget.Danmu;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DanmuResponseBean implements Serializable {
    @SerializedName("code")
    public int code;
    @SerializedName("danmuList")
    public List<DanmuBean> danmuList;
    @SerializedName("message")
    public String message;
}

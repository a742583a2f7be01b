/*
 * Gson model for one danmaku entry; each SerializedName pins its JSON key, so renaming a field
 * does not change which key fills it.
 */
package com.cyriro.hghkf.Widget.Danmu;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DanmuBean implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("text")
    public String text;
    @SerializedName("color")
    public int color;
    @SerializedName("type")
    public int type;
    @SerializedName("time")
    public long time;
    @SerializedName("author")
    public String author;
}

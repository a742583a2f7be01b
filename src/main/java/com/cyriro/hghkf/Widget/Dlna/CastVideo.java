package com.cyriro.hghkf.Widget.Dlna;

/**
 * One video sent to a renderer: its address, an id for this cast, the title shown and the length
 * in milliseconds (0 when unknown).
 */
public class CastVideo {
    public final String url;
    public final String id;
    public final String name;
    public final long duration;

    public CastVideo(String url, String id, String name, long duration) {
        this.url = url;
        this.id = id;
        this.name = name;
        this.duration = duration;
    }
}

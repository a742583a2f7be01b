/*
 * Holds one seek position as a mutable public long.
 */
package com.cyriro.hghkf.Widget.DKVideoPlayer.component.bean;

public class SeekBean {

    public long position;

    public SeekBean(long position) {
        this.position = position;
    }

}

// Stand-in for DanmakuFlameMaster's BaseDanmaku (not served): one timed comment and its look.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_SCROLL_LR = 6;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;

    private final int type;
    private long time;
    private DanmakuTimer timer;
    public CharSequence text;
    public int textColor;
    public int textShadowColor;
    public float textSize;
    public GlobalFlagValues flags;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Never read here; the library's comment checks it to decide when it shows.
     */
    public void setTimer(DanmakuTimer timer) {
        this.timer = timer;
    }
}

// Stand-in for DanmakuFlameMaster's DanmakuContext (not served): the factory of comments; the
// display settings are taken and dropped, as nothing is drawn.
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

import master.flame.danmaku.danmaku.model.GlobalFlagValues;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    public final GlobalFlagValues mGlobalFlagValues = new GlobalFlagValues();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /**
     * Every setter here drops its argument and returns this; the library's setters apply the
     * setting.
     */
    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLines) {
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        return this;
    }

    public DanmakuContext setDanmakuTransparency(float alpha) {
        return this;
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        return this;
    }

    public DanmakuContext setDanmakuMargin(int margin) {
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        return this;
    }
}

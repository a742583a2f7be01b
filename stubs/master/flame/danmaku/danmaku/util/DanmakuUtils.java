// Stand-in for DanmakuFlameMaster's DanmakuUtils (not served): sets a comment's text.
package master.flame.danmaku.danmaku.util;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public final class DanmakuUtils {
    private DanmakuUtils() {
    }

    public static void fillText(BaseDanmaku danmaku, String text) {
        danmaku.text = text;
    }
}

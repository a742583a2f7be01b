// Stand-in for DanmakuFlameMaster's DrawHandler (the renderer's frame loop; not served): it draws
// nothing, so its tuning calls have nothing to tune.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }

    public void setIdleSleep(boolean idleSleep) {
    }

    public void enableNonBlockMode(boolean nonBlock) {
    }
}

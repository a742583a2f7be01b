// Stand-in for DanmakuFlameMaster's DanmakuTimer (not served): the renderer's clock in ms.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;

    public void add(long delta) {
        currMillisecond += delta;
    }
}

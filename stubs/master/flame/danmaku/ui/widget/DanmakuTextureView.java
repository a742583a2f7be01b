// Stand-in for DanmakuFlameMaster's DanmakuTextureView (a renderer; not served): it keeps the
// parsed comments and the playback position but draws nothing, so the view stays blank.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.view.TextureView;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuTextureView extends TextureView {
    private DrawHandler handler;
    private DrawHandler.Callback callback;
    private Danmakus danmakus;
    private long time;

    public DanmakuTextureView(Context context) {
        super(context);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void enableDanmakuDrawingCache(boolean enable) {
    }

    /**
     * Parses and calls prepared synchronously, whereas the library does both on its drawing
     * thread.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        handler = new DrawHandler();
        danmakus = parser.setConfig(config).getDanmakus();
        if (callback != null) {
            callback.prepared();
        }
    }

    public void addDanmaku(BaseDanmaku item) {
        if (danmakus != null) {
            danmakus.add(item);
        }
    }

    /**
     * Stays at the last start or seekTo position; the library's time advances during playback.
     */
    public long getCurrentTime() {
        return time;
    }

    public void start(long position) {
        time = position;
    }

    public void seekTo(Long position) {
        time = position;
    }

    public void show() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void release() {
        handler = null;
        danmakus = null;
    }
}

/*
 * Draws danmaku over a video as a player control component. Loading, preparing, starting, pausing,
 * seeking and releasing all run on one background executor, and reads of the player run on the
 * main thread. A danmaku XML body comes from a URL or an inline string and is cached with its key,
 * then parsed and prepared. The draw handler's prepared() callback then starts playback at the
 * current video position, resumes, or flushes buffered items. The danmaku clock never reads the
 * player directly: player callbacks publish an immutable Anchor, and updateTimer extrapolates from
 * it on each frame. Volatile flags shared across threads gate every step, and once danmakuRelease
 * has run, later work is dropped.
 */
package com.cyriro.hghkf.Widget.Danmu;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.AndroidFileSource;
import master.flame.danmaku.danmaku.util.DanmakuUtils;
import master.flame.danmaku.ui.widget.DanmakuTextureView;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;

public class DanmakuComponent extends DanmakuTextureView implements IControlComponent, DrawHandler.Callback {

    private static final String TAG = "DanmakuComponent";
    private ControlWrapper controlWrapper;
    private final DanmakuContext danmakuContext;
    /**
     * The single thread keeps release, prepare, start and seek in the order they were requested.
     * After danmakuRelease shuts it down, safeExecute silently drops new tasks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used for steps that read controlWrapper or call show(), so those happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the prepared() callback and cleared by prepareEmpty, danmakuStop, danmakuRelease and
     * each new load. Together with isStarted, it decides whether progress updates and live danmaku
     * reach the view.
     */
    private volatile boolean isPrepared = false;
    private volatile boolean isStarted = false;
    /**
     * Records a danmakuResume that arrived before preparation finished. prepared() consumes it.
     */
    private volatile boolean pendingResume = false;
    private volatile boolean isReleased = false;
    /**
     * Set while a loaded source is being prepared, so that prepared() starts playback at the
     * current video position. The load dedup check also reads it.
     */
    private volatile boolean jarDanmakuPendingStart = false;

    // Cache the XML body for JAR danmaku to avoid re-downloading on prepare().
    private volatile String cachedDanmakuUrl = null;
    /**
     * Paired with cachedDanmakuUrl. Inline XML uses the key "inline-xml:" plus the raw text, so
     * both sources share this one slot.
     */
    private volatile byte[] cachedDanmakuBody = null;
    // 多线程读写（setProgress 等写入，updateTimer 读取）——加 volatile
    private volatile Anchor anchor = new Anchor(0, 0, false, 1f);
    /**
     * Read and written only inside updateTimer. A value of 0 marks the first frame, which advances
     * by nothing.
     */
    private long lastTimerWall = 0L;

    /**
     * Upper bound on how far the danmaku timer may advance in one frame.
     */
    private static final long MAX_TIMER_JUMP_MS = 1000L;
    /**
     * When the video and danmaku clocks drift apart by more than this, setProgress seeks and
     * updateTimer stops advancing.
     */
    private static final long SYNC_THRESHOLD_MS = 2000L;

    /**
     * Once the buffer holds this many items, further danmaku added before start are discarded.
     */
    private static final int PENDING_QUEUE_LIMIT = 5000;

    /**
     * A danmaku buffered until the view starts. A size of 0 means doAddDanmaku picks the
     * density-based default.
     */
    public static class PendingDanmaku {
        final String text;
        final int color;
        final long time;
        final float size;

        public PendingDanmaku(String text, int color, long time, float size) {
            this.text = text;
            this.color = color;
            this.time = time;
            this.size = size;
        }
    }

    /**
     * Immutable, so updateTimer on another thread always reads a consistent snapshot by taking the
     * single volatile reference.
     */
    public static final class Anchor {
        final long pos;         // 上次锚定下的视频时间 ms
        final long at;          // 锚定时刻的 uptimeMillis()
        final boolean ticking;  // 锚定时刻是否在播
        final float rate;       // 当前视频播放速度，弹幕跟随用这个外推
        public Anchor(long pos, long at, boolean ticking, float rate) {
            this.pos = pos; this.at = at; this.ticking = ticking; this.rate = rate;
        }
    }

    /**
     * Guarded by its own monitor, because callers on different threads add to it, clear it and
     * flush it.
     */
    private final List<PendingDanmaku> pendingQueue = new ArrayList<>();

    /**
     * doAddDanmaku multiplies this by (density - 0.6). For example, density 3.0 gives 25 * 2.4 =
     * 60.
     */
    private static final float BASE_TEXT_SIZE = 25f;
    // User's base scale (default 1.1), set via setTextSizeScale().
    private float userTextScale = 1.1f;
    // Auto viewport-based scale factor (<=1.0). Recomputed on size change.
    private float autoTextScale = 1.0f;

    public DanmakuComponent(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        danmakuContext = DanmakuContext.create();

        // Starts with two lines for each of the four danmaku types. setMaxLines replaces this map.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 2);
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_LR, 2);
        maxLinesPair.put(BaseDanmaku.TYPE_FIX_TOP, 2);
        maxLinesPair.put(BaseDanmaku.TYPE_FIX_BOTTOM, 2);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A margin of 8 dp. The stroke is 1.2 dp but never thinner than 1.5 px, so density 1.0
        // gives 1.5 and density 2.0 gives 2.4.
        float marginPx = 8 * dm.density;
        float strokePx = Math.max(1.5f, 1.2f * dm.density);

        danmakuContext
                .setMaximumLines(maxLinesPair)
                .setScrollSpeedFactor(1.2f)
                .setDanmakuTransparency(0.8f)
                // 2 = stroke style
                .setDanmakuStyle(2, strokePx)
                .setDanmakuMargin((int) marginPx)
                .setScaleTextSize(userTextScale * autoTextScale);

        // Registers this object so the draw handler calls back into prepared() and updateTimer().
        setCallback(this);
        enableDanmakuDrawingCache(true);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero height would make the ratio meaningless, so the old scale is kept.
        if (h <= 0) return;
        // Anchor the reference to the narrower screen dimension so rotating
        // between portrait/landscape at the same density keeps text size
        // stable.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // The view height is taken as a fraction of the screen's short side and clamped to 0.5–1.
        // For example, with a short side of 1080: height 608 gives about 0.563, height 400 gives
        // 0.37 which is raised to 0.5, and height 1200 is capped at 1.
        float ref = shortSide > 0 ? Math.min(1f, Math.max(0.5f, h / (float) shortSide)) : 1f;
        // The context is touched only when the factor actually changes.
        if (ref != autoTextScale) {
            autoTextScale = ref;
            applyTextScale();
        }
    }

    private void applyTextScale() {
        // The user scale and the viewport scale multiply. For example, 1.1 * 0.563 gives about
        // 0.62.
        danmakuContext.setScaleTextSize(userTextScale * autoTextScale);
    }

    // ========== IControlComponent ==========

    @Override
    @Nullable
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
        if (controlWrapper == null) return;
        // Re-anchors on every play-state change, so a pause freezes the danmaku clock and a resume
        // restarts extrapolation from the reported position.
        updateAnchor(controlWrapper.getCurrentPosition(), controlWrapper.isPlaying());
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
        // Progress that arrives before the danmaku timeline has started, or after release, is
        // ignored.
        if (!isPrepared || !isStarted || isReleased) return;

        // 主要只更新 anchor，由 updateTimer 在 DrawHandler 线程里对齐时间。
        if (controlWrapper == null) return;
        boolean playing = controlWrapper.isPlaying();
        long pos = position;
        updateAnchor(pos, playing);

        if (!playing) return;

        // 差距超过阈值才 seek。
        long target = pos;
        // getCurrentTime is the danmaku view's own clock. For example, with the video at 30000 and
        // danmaku at 27500, the diff is -2500, which exceeds 2000, so a seek to 30000 is queued.
        long now = getCurrentTime();
        long diff = now - target;
        if (Math.abs(diff) > SYNC_THRESHOLD_MS) {
            danmakuSeekTo(target);
        }
    }

    // ========== Public API ==========

    public void prepareEmpty() {
        // The flags are cleared at once; release and prepare follow on the executor. Because
        // jarDanmakuPendingStart is false, the later prepared() does not start playback, so the
        // view waits for danmakuResume.
        isPrepared = false;
        isStarted = false;
        pendingResume = false;
        jarDanmakuPendingStart = false;
        safeExecute(() -> {
            try {
                release();
                BaseDanmakuParser parser = new EmptyDanmakuParser();
                prepare(parser, danmakuContext);
            } catch (Exception e) {
            }
        });
    }

    public void addDanmaku(String text, int color, long time, boolean isSelf) {
        // While running, the danmaku goes straight to the view; otherwise it is buffered until
        // start. Size 0 selects the default size.
        if (isPrepared && isStarted) {
            doAddDanmaku(text, color, time, 0f);
            return;
        }
        // Not running yet: buffer until the danmaku view has started.
        addToPendingQueue(text, color, time, 0f);
    }

    public void addServerDanmaku(DanmuBean danmuBean) {
        addDanmaku(danmuBean.text, danmuBean.color, danmuBean.time, false);
    }

    public void setDanmakuAlpha(float alpha) {
        // The alpha is passed through as the context's transparency value.
        danmakuContext.setDanmakuTransparency(alpha);
    }

    public void setTextSizeScale(float scale) {
        this.userTextScale = scale;
        applyTextScale();
    }

    public void setScrollSpeed(float speed) {
        danmakuContext.setScrollSpeedFactor(speed);
    }

    /** <= 0 removes the per-type line limits; otherwise the scrolling types get
     *  {@code total} lines and the fixed top/bottom types a third of it (at least 1). */
    public void setMaxLines(int total) {
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        if (total <= 0) {
            // Disabled: null value means "no limit" per danmaku mode.
            maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, null);
            maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_LR, null);
            maxLinesPair.put(BaseDanmaku.TYPE_FIX_TOP, null);
            maxLinesPair.put(BaseDanmaku.TYPE_FIX_BOTTOM, null);
        } else {
            // For total 7, both scrolling types get 7 lines and the fixed types get 7/3 = 2. For
            // total 2, the fixed types get max(1, 0) = 1.
            int scroll = Math.max(1, total / 3);
            maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, total);
            maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_LR, total);
            maxLinesPair.put(BaseDanmaku.TYPE_FIX_TOP, scroll);
            maxLinesPair.put(BaseDanmaku.TYPE_FIX_BOTTOM, scroll);
        }
        danmakuContext.setMaximumLines(maxLinesPair);
    }

    // ========== Anchor 化 Timer ==========



    private void updateAnchor(long pos, boolean ticking) {
        // Reads the previous anchor once, so all later math in this method uses one consistent
        // snapshot.
        Anchor prev = anchor;
        long now = SystemClock.uptimeMillis();
        long dt = now - prev.at;
        // Updates closer than 100 ms with an unchanged play state are skipped, so rapid progress
        // ticks do not resample the rate over tiny intervals.
        if (dt < 100 && ticking == prev.ticking) return; // 抖动过滤

        float derivedRate;
        if (dt > 0) {
            // Video milliseconds per wall millisecond. For example, a 1000 ms advance over 500
            // wall ms gives 2.0. A dt of 0 yields -1, which forces the fallback.
            derivedRate = (pos - prev.pos) / (float) dt;
        } else {
            derivedRate = -1f;
        }

        float resolved;
        // The fallback covers: paused now or just before, a gap of 3 s or more, a zero or backward
        // interval, and a forward jump faster than 8x.
        if (!ticking || !prev.ticking || dt >= 3000L || derivedRate < 0f || derivedRate > 8f) {
            // 暂停/刚恢复/大跳变/数据异常：取 ControlWrapper 报的实际速度，默认 1.0
            float fallback = 1f;
            try {
                if (controlWrapper != null) fallback = controlWrapper.getSpeed();
            } catch (Exception ignored) {}
            // A speed that is zero or negative is replaced with 1.
            resolved = fallback > 0f ? fallback : 1f;
        } else {
            // 正常连续播放：指数平滑避免抖动
            resolved = prev.rate + (derivedRate - prev.rate) * 0.5f;
        }

        // The new anchor is published as a single volatile write, so the draw thread never sees a
        // half-updated anchor.
        anchor = new Anchor(pos, now, ticking, resolved);
    }



    @Override
    public void updateTimer(DanmakuTimer timer) {
        // 运行在 DrawHandler 线程上
        Anchor a = anchor;
        long wall = SystemClock.uptimeMillis();
        // The first frame after creation gets a delta of 0 instead of the full uptime.
        long wallDelta = lastTimerWall > 0 ? wall - lastTimerWall : 0L;
        lastTimerWall = wall;

        if (!a.ticking) {
            // 暂停：不推进
            timer.add(0L);
            return;
        }

        long elapsed = wall - a.at;
        // For example, an anchor at pos 10000, taken at uptime 5000 with rate 1.5, gives 10600 at
        // uptime 5400.
        long expected = a.pos + (long) (elapsed * a.rate);
        long diff = expected - timer.currMillisecond;

        // Large gaps are left for setProgress to fix with a seek. Advancing here would only race
        // that seek.
        if (diff > SYNC_THRESHOLD_MS || diff < -SYNC_THRESHOLD_MS) {
            // 差距太大：本帧不推进
            DanmakuTimer seekTimer = timer;
            seekTimer.add(0L);
            return;
        }

        // 平滑追赶：本帧走 wallDelta（限制在 0..1s），再加上 diff/8 把差距往 0 拉
        long step = Math.max(0L, Math.min(wallDelta, MAX_TIMER_JUMP_MS)) + diff / 8;
        if (step < 0) step = 0;
        if (step > MAX_TIMER_JUMP_MS) step = MAX_TIMER_JUMP_MS;
        timer.add(step);
    }

    @Override
    public void drawingFinished() {
    }

    @Override
    public void danmakuShown(BaseDanmaku danmaku) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        this.controlWrapper = controlWrapper;
    }

    @Override
    public void prepared() {
        // Marks the view prepared at once, then chooses on the main thread among starting a new
        // load, a resume that was deferred, or flushing the buffer when the view is already
        // started.
        if (isReleased) return;
        isPrepared = true;

        mainHandler.post(() -> {
            if (isReleased) return;

            if (jarDanmakuPendingStart) {
                jarDanmakuPendingStart = false;
                // 在 main thread 快照一次位置和播放状态，后续 runnable 不碰 controlWrapper
                long currentPos = controlWrapper != null ? controlWrapper.getCurrentPosition() : 0L;
                boolean isPlaying = controlWrapper != null && controlWrapper.isPlaying();
                // 锚定当前时间点——让 updateTimer 从这里开始外推
                updateAnchor(currentPos, isPlaying);

                // Start on the executor to avoid blocking the main thread
                safeExecute(() -> {
                    try {
                        if (isReleased) return;
                        // A stop or a new load may have cleared isPrepared after this callback.
                        // The pending-start flag is then set again so a later prepared() can
                        // start.
                        if (!isPrepared) { jarDanmakuPendingStart = true; return; }
                        show();
                        // Starts the danmaku timeline at the video position captured above,
                        // matching the anchor just set.
                        start(currentPos);
                        isStarted = true;
                    } catch (Exception e) {
                    }
                });
            } else if (pendingResume) {
                pendingResume = false;
                danmakuResume();
            } else if (isStarted) {
                flushPendingQueue();
            }
        });
    }

    /** True if a body for this exact URL is currently cached. */
    public boolean isJarDanmakuBodyLoaded(String url) {
        // Matches the exact key. An inline XML body can only match its "inline-xml:" key.
        return url != null
                && url.equals(cachedDanmakuUrl)
                && cachedDanmakuBody != null;
    }

    private void prepareJarDanmaku(AndroidFileSource dataSource, String sourceLabel) {
        try {
            // The flags are cleared and the buffer emptied before release, so progress updates and
            // live danmaku stop targeting the old timeline. The pending-start flag tells the next
            // prepared() to start.
            isPrepared = false;
            isStarted = false;
            jarDanmakuPendingStart = true;
            synchronized (pendingQueue) {
                pendingQueue.clear();
            }
            release();

            DanmakuParser parser = new DanmakuParser();
            parser.load(dataSource);
            prepare(parser, danmakuContext);
        } catch (Exception e) {
            // After a failure, all three dedup flags are false, so the same URL can be retried
            // using the cached body.
            jarDanmakuPendingStart = false;
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1. The stream is not closed here.
     */
    private static byte[] readAllBytes(java.io.InputStream in) throws java.io.IOException {
        byte[] buf = new byte[8192];
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public void addDanmakuFromUrl(String danmuUrl) {
        safeExecute(() -> {
            try {
                if (isReleased) return;

                // Dedup: same URL already pending start, prepared or started → skip.
                if (danmuUrl.equals(cachedDanmakuUrl)
                        && (jarDanmakuPendingStart || isPrepared || isStarted)) {
                    return;
                }

                // Reuses the cached body when the URL matches, as after danmakuStop, which clears
                // the flags but keeps the cache.
                byte[] body = danmuUrl.equals(cachedDanmakuUrl) ? cachedDanmakuBody : null;
                if (body == null) {
                    AndroidFileSource dataSource = new DanmakuLoader(danmuUrl).getDataSource();
                    // A null source or an empty body leaves the cache unchanged and loads nothing.
                    if (dataSource == null) {
                        return;
                    }
                    // Cache the body bytes so a stopped component can
                    // re-prepare without re-downloading.
                    body = readAllBytes(dataSource.data());
                    if (body.length == 0) {
                        return;
                    }
                    cachedDanmakuUrl = danmuUrl;
                    cachedDanmakuBody = body;
                }

                // Re-wrap the cached body in a fresh AndroidFileSource so
                // prepareJarDanmaku can consume it independently per call.
                AndroidFileSource ds = new AndroidFileSource(new java.io.ByteArrayInputStream(body));
                prepareJarDanmaku(ds, danmuUrl);
            } catch (Exception e) {
            }
        });
    }

    /**
     * Loads danmaku directly from an inline XML string. URL parsing is skipped
     * entirely; the raw body goes straight to {@link AndroidFileSource}.
     */
    public void addDanmakuFromInlineXml(String rawXml) {
        // Null or empty input is dropped before any work is queued.
        if (rawXml == null || rawXml.isEmpty()) return;
        safeExecute(() -> {
            try {
                if (isReleased) return;
                // The prefix lets inline bodies share the cache slot and dedup check used for
                // URLs.
                String key = "inline-xml:" + rawXml;
                if (key.equals(cachedDanmakuUrl)
                        && (jarDanmakuPendingStart || isPrepared || isStarted)) {
                    return;
                }
                byte[] body = rawXml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // This replaces any URL body in the cache, so a later call with that URL downloads
                // it again.
                cachedDanmakuUrl = key;
                cachedDanmakuBody = body;
                AndroidFileSource ds = new AndroidFileSource(new java.io.ByteArrayInputStream(body));
                prepareJarDanmaku(ds, "inline-xml");
            } catch (Exception e) {
            }
        });
    }

    public void danmakuPause() {
        // Runs in order after any queued load. It does nothing if preparation has not finished by
        // then.
        safeExecute(() -> { if (isPrepared) pause(); });
    }

    public void danmakuResume() {
        if (isReleased) return;
        if (isPrepared) {
            // The player is read and the view shown on the main thread; only start or resume goes
            // to the executor.
            mainHandler.post(() -> {
                long currentPos = controlWrapper != null ? controlWrapper.getCurrentPosition() : 0L;
                // 恢复时重新锚定，否则 updateTimer 仍按暂停态处理
                updateAnchor(currentPos,
                        controlWrapper != null && controlWrapper.isPlaying());
                show();
                safeExecute(() -> {
                    if (!isPrepared) return;
                    if (!isStarted) {
                        // Covers a view that was prepared but never started, such as after
                        // prepareEmpty. Buffered danmaku are flushed once the timeline exists.
                        start(currentPos);
                        isStarted = true;
                        mainHandler.post(() -> flushPendingQueue());
                    } else {
                        resume();
                    }
                });
            });
        } else {
            // prepared() calls this method again once preparation finishes.
            pendingResume = true;
        }
    }

    public void danmakuSeekTo(long position) {
        safeExecute(() -> { if (isPrepared) seekTo(position); });
    }

    public void danmakuStop() {
        // The flags are cleared at once, so progress updates and live danmaku stop before stop()
        // runs. The cached body is kept.
        isPrepared = false;
        isStarted = false;
        jarDanmakuPendingStart = false;
        synchronized (pendingQueue) {
            pendingQueue.clear();
        }
        safeExecute(() -> {
            try { stop(); } catch (Exception e) { /* ignore */ }
            // Cleared again after stop(), in case a load task queued ahead of this one set it back
            // to true.
            jarDanmakuPendingStart = false;
        });
    }

    public void danmakuRelease() {
        // This is the only place isReleased is set, and nothing clears it, so every entry point
        // that checks it stays inert from here on.
        isReleased = true;
        isPrepared = false;
        isStarted = false;
        jarDanmakuPendingStart = false;
        synchronized (pendingQueue) {
            pendingQueue.clear();
        }
        safeExecute(() -> {
            try { release(); } catch (Exception e) { /* ignore */ }
            // Shutting down after release lets this task finish, while later safeExecute calls are
            // dropped.
            executor.shutdown();
        });
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        // Every preparation path goes through here: prepareEmpty and each URL or inline load. The
        // tuning below therefore applies to each one.
        super.prepare(parser, config);
        // The draw handler is not exposed, so look it up via reflection to tune it.
        DrawHandler handler = findDrawHandler();
        // If no handler field is found, preparation continues without the two settings.
        if (handler != null) {
            handler.setIdleSleep(false);
            handler.enableNonBlockMode(true);
        }
    }

    // ========== Internal helpers ==========

    private void safeExecute(Runnable task) {
        try {
            // A task submitted after shutdown is dropped silently. The catch covers a shutdown
            // that races with this check.
            if (!executor.isShutdown()) {
                executor.execute(task);
            }
        } catch (RejectedExecutionException ignored) {
        }
    }

    private DrawHandler findDrawHandler() {
        // Walks from the runtime class up through its superclasses and returns the first readable
        // field whose type is DrawHandler or a subclass. A field that cannot be read is skipped.
        Class<?> cls = getClass();
        while (cls != null) {
            for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                if (DrawHandler.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        return (DrawHandler) f.get(this);
                    } catch (Throwable ignored) {
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    private void addToPendingQueue(String text, int color, long time, float size) {
        synchronized (pendingQueue) {
            // Items over the limit are dropped, not queued.
            if (pendingQueue.size() < PENDING_QUEUE_LIMIT) {
                pendingQueue.add(new PendingDanmaku(text, color, time, size));
            }
        }
    }

    private void flushPendingQueue() {
        List<PendingDanmaku> items;
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) return;
            // The buffer is copied and cleared under the lock, then added outside it, so new
            // buffering is not blocked while items are added.
            items = new ArrayList<>(pendingQueue);
            pendingQueue.clear();
        }
        for (PendingDanmaku item : items) {
            doAddDanmaku(item.text, item.color, item.time, item.size);
        }
    }

    private void doAddDanmaku(String text, int color, long time, float size) {
        try {
            BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(
                    BaseDanmaku.TYPE_SCROLL_RL, danmakuContext);
            if (danmaku == null) return;

            DanmakuUtils.fillText(danmaku, text);
            // A colour of 0 becomes opaque white.
            int resolvedColor = color != 0 ? color : 0xFFFFFFFF;
            danmaku.textColor = resolvedColor;
            // This is a signed int comparison. An opaque non-black colour such as 0xFFFF0000 is
            // greater than 0xFF000000 and gets a black shadow, while opaque black 0xFF000000 gets
            // a white one.
            danmaku.textShadowColor = resolvedColor > 0xFF000000
                    ? 0xFF000000 : Color.WHITE;
            // size <= 0 表示未指定，按屏幕密度计算默认字号
            float dpDensity = getResources().getDisplayMetrics().density;
            // For example, density 2.0 gives 25 * 1.4 = 35.
            danmaku.textSize = size > 0f ? size : BASE_TEXT_SIZE * (dpDensity - 0.6f);
            danmaku.setTime(time);
            danmaku.flags = danmakuContext.mGlobalFlagValues;

            // This calls the view's BaseDanmaku overload, not the four-argument method of this
            // class.
            addDanmaku(danmaku);
        } catch (Exception e) {
            // 单条弹幕添加失败跳过，不影响全部
        }
    }

    // ========== Inner classes ==========

    public static class EmptyDanmakuParser extends BaseDanmakuParser {
        /**
         * Only this class can create it; prepareEmpty does so.
         */
        private EmptyDanmakuParser() {
        }

        @Override
        public Danmakus parse() {
            // Returns no items, so preparation completes with an empty timeline that live danmaku
            // can be added to later.
            return new Danmakus();
        }
    }
}

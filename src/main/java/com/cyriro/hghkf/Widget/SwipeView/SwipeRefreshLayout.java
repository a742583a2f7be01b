/*
 * Touch handling runs in two stages. onInterceptTouchEvent watches moves until one passes the
 * touch slop in a pullable direction, then takes the gesture from the child. onTouchEvent then
 * shifts the child by half the finger distance and, on release, calls the refresh or load
 * listener. No new pull starts while refreshing or loading, so the caller must call
 * setRefreshing(false) or setLoading(false) before another pull can start.
 */
package com.cyriro.hghkf.Widget.SwipeView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh container around one child (a list). Pulling the child down while it is at its
 * top starts a refresh; in {@link Mode#BOTH} or {@link Mode#PULL_FROM_END} pulling it up while it
 * is at its end loads more. A bar in the four scheme colours runs at the top while refreshing and
 * at the bottom while loading, until the caller turns it off.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public enum Mode { PULL_FROM_START, PULL_FROM_END, BOTH }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private final Paint paint = new Paint();
    private final int touchSlop;
    /**
     * 80 dp of finger travel; at density 3.0 a release needs 240 px.
     */
    private final float triggerDistance;
    private final float barHeight;
    /**
     * Always four entries, because dispatchDraw splits the width into quarters and
     * setColorSchemeColors also stores four.
     */
    private int[] colors = {0xFF2196F3, 0xFF4CAF50, 0xFFFFC107, 0xFFF44336};
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener refreshListener;
    private OnLoadListener loadListener;
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    private float downY;
    /**
     * Signed finger distance of the current drag: positive downward, negative upward, 0 when idle.
     */
    private float pull;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        triggerDistance = 80 * density;
        barHeight = 4 * density;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setColorSchemeColors(int color1, int color2, int color3, int color4) {
        colors = new int[]{color1, color2, color3, color4};
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    private View target() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canPullDown() {
        View target = target();
        // canScrollVertically(-1) being false means the child already shows its top.
        return mode != Mode.PULL_FROM_END && target != null && !target.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        View target = target();
        return mode != Mode.PULL_FROM_START && target != null && !target.canScrollVertically(1);
    }

    private boolean startsDrag(float y) {
        float dy = y - downY;
        // With a slop of 16 px, a move 20 px below downY starts a drag only if the child is at its
        // top.
        return (dy > touchSlop && canPullDown()) || (-dy > touchSlop && canPullUp());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While work runs, the child keeps every touch and no pull can begin.
        if (!isEnabled() || refreshing || loading) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging = startsDrag(ev.getY());
        }
        // Returning true once sends the rest of the gesture to onTouchEvent, and Android sends the
        // child an ACTION_CANCEL.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || loading || target() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch, so the pull may start here.
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = startsDrag(ev.getY());
                }
                if (dragging) {
                    pull = ev.getY() - downY;
                    // A finger moving back past its start toward a side that cannot be pulled
                    // counts as no pull at all.
                    if ((pull > 0 && !canPullDown()) || (pull < 0 && !canPullUp())) {
                        pull = 0;
                    }
                    // With a trigger of 240 px, a 300 px pull moves the child 150 px, and a 600 px
                    // pull is capped at 240 px.
                    target().setTranslationY(Math.max(-triggerDistance, Math.min(triggerDistance, pull / 2)));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL clears the drag the same way as UP, but never fires a listener.
                boolean released = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP;
                float distance = pull;
                pull = 0;
                dragging = false;
                target().setTranslationY(0);
                // Compares the finger distance, not the translation, so the child has moved only
                // half the trigger when it fires.
                if (released && distance >= triggerDistance) {
                    setRefreshing(true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (released && -distance >= triggerDistance) {
                    setLoading(true);
                    if (loadListener != null) {
                        loadListener.onLoad();
                    }
                }
                invalidate();
                break;
        }
        // Keeps this view receiving the moves and the release of the gesture it took.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        if (refreshing || loading) {
            // Four segments move one step per 150 ms, so the bar shows that work is running.
            float top = refreshing ? 0 : getHeight() - barHeight;
            // The step number cycles through 0 to 3; at 450 ms past a multiple of 600 ms it is 3,
            // so segment 0 takes the fourth colour.
            int shift = (int) (System.currentTimeMillis() / 150 % colors.length);
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[(i + shift) % colors.length]);
                canvas.drawRect(width * i / 4f, top, width * (i + 1) / 4f, top + barHeight, paint);
            }
            // The loop stops by itself once refreshing and loading are both false, because this
            // branch is then skipped.
            postInvalidateDelayed(150);
        } else if (pull != 0) {
            // While pulling, the bar grows from the middle until the release would trigger.
            float half = width / 2f * Math.min(1f, Math.abs(pull) / triggerDistance);
            float top = pull > 0 ? 0 : getHeight() - barHeight;
            paint.setColor(colors[0]);
            canvas.drawRect(width / 2f - half, top, width / 2f + half, top + barHeight, paint);
        }
    }
}

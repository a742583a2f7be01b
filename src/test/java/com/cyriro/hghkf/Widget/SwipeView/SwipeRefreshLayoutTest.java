/*
 * Checks which drags on SwipeRefreshLayout fire the refresh and load listeners in each Mode; both
 * listeners append to the calls list, so the assertions compare both which listeners fired and
 * their order.
 */
package com.cyriro.hghkf.Widget.SwipeView;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeRefreshLayoutTest {

    /**
     * Shared by every layout built in a test, so it is cleared between phases.
     */
    private final List<String> calls = new ArrayList<>();

    private SwipeRefreshLayout layout(SwipeRefreshLayout.Mode mode) {
        SwipeRefreshLayout layout = new SwipeRefreshLayout(RuntimeEnvironment.getApplication());
        layout.addView(new View(RuntimeEnvironment.getApplication()));
        // Giving the layout 1000 by 2000 bounds puts every drag point inside it.
        layout.layout(0, 0, 1000, 2000);
        layout.setMode(mode);
        layout.setOnRefreshListener(() -> calls.add("refresh"));
        layout.setOnLoadListener(() -> calls.add("load"));
        return layout;
    }

    /**
     * Sends down, a move to the midpoint, a move to the end and up, 10 ms apart and at a fixed x
     * of 500.
     */
    private static void drag(SwipeRefreshLayout layout, float fromY, float toY) {
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 500, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 500, toY, 0));
    }

    @Test
    public void pullDownRefreshesAndPullUpLoadsOnlyInTheModesThatAllowIt() {
        SwipeRefreshLayout both = layout(SwipeRefreshLayout.Mode.BOTH);
        // Worked case: 100 to 600 pulls down by 500 px, which fires refresh.
        drag(both, 100, 600);
        // While refreshing, a second pull starts nothing.
        drag(both, 100, 600);
        // Ending the refresh lets the next pull start loading.
        both.setRefreshing(false);
        // 900 to 300 pulls up by 600 px, which fires load in BOTH mode.
        drag(both, 900, 300);
        assertEquals(List.of("refresh", "load"), calls);

        calls.clear();
        SwipeRefreshLayout start = layout(SwipeRefreshLayout.Mode.PULL_FROM_START);
        // In PULL_FROM_START a pull up is ignored, and the next pull moves only 40 px.
        drag(start, 900, 300);
        // A pull shorter than the trigger distance is let go without a refresh.
        drag(start, 100, 140);
        assertEquals(List.of(), calls);
    }
}

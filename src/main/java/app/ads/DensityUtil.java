package app.ads;

import android.content.Context;

/**
 * dp/px conversion with the screen density of the given context.
 */
public class DensityUtil {

    /** Rounds to the nearest pixel: 1.5dp at density 1.5 is 2px, not 1. */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

/*
 * Checks how DensityUtil rounds at hdpi density, and how StatusBarHelper sets a transparent status
 * bar and turns the light-icon flag on and off on a real activity window.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayHelpersTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void dpAndPxRoundToTheNearestPixel() {
        Context context = RuntimeEnvironment.getApplication();
        // hdpi means a density of 1.5, so 3 × 1.5 = 4.5, 10 × 1.5 = 15 and 5 / 1.5 = 3.33.
        assertEquals(5, DensityUtil.dpToPx(context, 3));      // 4.5 rounds up
        assertEquals(15, DensityUtil.dpToPx(context, 10.0f));
        assertEquals(3, DensityUtil.pxToDp(context, 5));      // 3.33 rounds down
    }

    @Test
    public void statusBarIconsFollowLightAndDarkOverTransparentBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        StatusBarHelper.initStatusBar(activity);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        // setLightStatusBar sets the light-status-bar flag. setDarkStatusBar clears only that flag
        // and keeps the fullscreen layout flag from initStatusBar.
        StatusBarHelper.setLightStatusBar(activity);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        StatusBarHelper.setDarkStatusBar(activity);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
    }
}

/*
 * Checks that ImageDisplayOptions.createOptions picks the Universal Image Loader displayer from
 * the shape. CIRCLE with a size gives a circle displayer, VERTICAL a rounded one, and HORIZONTAL
 * or no argument a plain one. It also checks that every option set caches both in memory and on
 * disk.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayOptionsTest {

    @Test
    public void shapePicksTheDisplayerAndEveryOptionCaches() {
        DisplayImageOptions circle = ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.CIRCLE, 5);
        DisplayImageOptions rounded = ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL, 5);
        DisplayImageOptions square = ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.HORIZONTAL);
        assertTrue(circle.getDisplayer() instanceof CircleBitmapDisplayer);
        assertTrue(rounded.getDisplayer() instanceof RoundedBitmapDisplayer);
        assertTrue(square.getDisplayer() instanceof SimpleBitmapDisplayer);
        // This is an exact class match, not instanceof, so the no-argument form must give
        // SimpleBitmapDisplayer itself.
        assertEquals(SimpleBitmapDisplayer.class, ImageDisplayOptions.createOptions().getDisplayer().getClass());
        for (DisplayImageOptions o : new DisplayImageOptions[]{circle, rounded, square, ImageDisplayOptions.createOptions()}) {
            assertTrue(o.isCacheInMemory() && o.isCacheOnDisk());
        }
    }
}

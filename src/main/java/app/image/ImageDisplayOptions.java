package app.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Universal-Image-Loader set-up: the loader configuration each screen hands to ImageLoader.init,
 * and the display options per image shape.
 */
public class ImageDisplayOptions {

    /** Poster (VERTICAL), card (HORIZONTAL) or avatar (CIRCLE). */
    public enum Orientation { VERTICAL, HORIZONTAL, CIRCLE }

    public static ImageLoaderConfiguration createConfig(Context context) {
        return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
    }

    /** Cached in memory and on disk, drawn as loaded. */
    public static DisplayImageOptions createOptions() {
        return builder().build();
    }

    public static DisplayImageOptions createOptions(Orientation shape) {
        return createOptions(shape, 0);
    }

    /** A circle for CIRCLE; else corners rounded by radiusDp (dp of the screen), square at 0. */
    public static DisplayImageOptions createOptions(Orientation shape, int radiusDp) {
        DisplayImageOptions.Builder builder = builder();
        if (shape == Orientation.CIRCLE) {
            builder.displayer(new CircleBitmapDisplayer());
        } else if (radiusDp > 0) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            builder.displayer(new RoundedBitmapDisplayer((int) (radiusDp * density + 0.5f)));
        }
        return builder.build();
    }

    private static DisplayImageOptions.Builder builder() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }
}

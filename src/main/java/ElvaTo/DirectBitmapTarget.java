/*
 * Shows the bitmap by setting it directly on the target, ignoring the location argument.
 */
package ElvaTo;

import app.image.ImageLocation;
import app.image.target.ImageTarget;

import android.graphics.Bitmap;

/**
 * 图像直接处理
 *
 */
public final class DirectBitmapTarget implements BitmapTarget
{

    @Override
    public void displayBitmap(Bitmap bitmap, ImageTarget target, ImageLocation location) {
        target.setImageBitmap(bitmap);
    }
}

package ElvaTo;

import app.image.ImageLocation;
import app.image.target.ImageTarget;

import android.graphics.Bitmap;

/**
 * 图像目标处理
 *
 */
public interface BitmapTarget {

    /**
     * 显示位图
     */
    void displayBitmap(Bitmap bitmap, ImageTarget target, ImageLocation location);
}

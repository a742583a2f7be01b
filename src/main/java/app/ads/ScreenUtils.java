/*
 * Reports the default display's width and height in pixels through the WindowManager, falling back
 * to 1080 by 1920 when that service is unavailable.
 */
package app.ads;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * 屏幕工具类
 */
public class ScreenUtils {

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        int widthPixels = 1080;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (windowManager != null) {
            // Display.getSize may exclude system decoration such as the navigation bar, so the
            // result can be smaller than the physical panel.
            windowManager.getDefaultDisplay().getSize(point);
            widthPixels = point.x;
        }

        return widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        int heightPixels = 1920;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getSize(point);
            heightPixels = point.y;
        }

        return heightPixels;
    }
}

package app.image.target;

import app.image.ScaleTypeMapper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface ImageTarget {

    int getWidth();

    int getHeight();

    ScaleTypeMapper getScaleType();

    View getWrappedView();

    int getId();

    boolean setImageBitmap(Bitmap bitmap);

    boolean setImageDrawable(Drawable drawable);

    boolean isCollected();
}

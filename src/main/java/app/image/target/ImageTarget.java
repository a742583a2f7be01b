/*
 * Declares what an image loader needs from a display target: its size, scale type, backing view
 * and id, bitmap and drawable setters, and a collected check.
 */
package app.image.target;

import app.image.ViewScaleType;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface ImageTarget {

    int getWidth();

    int getHeight();

    ViewScaleType getScaleType();

    View getWrappedView();

    int getId();

    boolean setImageBitmap(Bitmap bitmap);

    boolean setImageDrawable(Drawable drawable);

    boolean isCollected();
}

/*
 * Reduces an ImageView's scale type to two cases: fitting the whole image inside the view, or
 * cropping.
 */
package app.image;

import android.widget.ImageView;

public enum ViewScaleType {
    FIT_INSIDE,
    CROP;

    public static ViewScaleType fromImageView(ImageView imageView) {
        // The five fit and center-inside types map to FIT_INSIDE; every other type, including
        // CENTER and CENTER_CROP, maps to CROP.
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            default:
                return CROP;
        }
    }
}

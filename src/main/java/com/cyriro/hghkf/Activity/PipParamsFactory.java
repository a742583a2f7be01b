/*
 * Returns a fresh, unconfigured picture-in-picture parameters builder on each call; callers set
 * options and build it themselves.
 */
package com.cyriro.hghkf.Activity;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory {
    public static PictureInPictureParams.Builder createPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}

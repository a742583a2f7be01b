// Stand-in for the Omni ad SDK's native ad item (an ad service, not rebuilt); the stand-in SDK
// never returns one.
package com.ysjx.omni.domain;

import android.view.View;

public interface OmniNativeData {
    boolean isExpressAd();

    void setInteractionListener(NativeAdInteractionListener listener);

    void render();

    void destroy();

    interface NativeAdInteractionListener {
        void onADExposed();

        void onADClicked();

        void onADError(OmniError error);

        void onADRenderSuccess(View view, float width, float height);
    }
}

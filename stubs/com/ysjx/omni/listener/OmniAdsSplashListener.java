// Stand-in for the Omni ad SDK's splash listener (an ad service, not rebuilt).
package com.ysjx.omni.listener;

import com.ysjx.omni.domain.OmniError;

public interface OmniAdsSplashListener {
    void onSplashAdSuccessPresent();

    void onSplashAdSuccessLoad(String adSource);

    void onSplashAdFailToLoad(OmniError error, String reqId);

    void onSplashAdClicked();

    void onSplashClosed();
}

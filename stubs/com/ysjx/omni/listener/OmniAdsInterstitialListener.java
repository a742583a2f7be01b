// Stand-in for the Omni ad SDK's interstitial listener (an ad service, not rebuilt).
package com.ysjx.omni.listener;

import com.ysjx.omni.domain.OmniError;

public interface OmniAdsInterstitialListener {
    void onInterstitialAdClicked();

    void onInterstitialAdClosed();

    void onInterstitialAdPlayStart();

    void onInterstitialAdPlayEnd();

    void onInterstitialAdLoadSuccess(String adSdkName);

    void onInterstitialAdLoadError(OmniError error, String message);

    void onInterstitialAdPlayError(OmniError error, String message);
}

// Stand-in for the Omni ad SDK's rewarded-video listener (an ad service, not rebuilt).
package com.ysjx.omni.listener;

import com.ysjx.omni.AdRewardVerify;
import com.ysjx.omni.domain.OmniError;

public interface OmniAdsRewardListener {
    void onVideoAdClicked();

    void onVideoAdPlayStart();

    void onVideoAdPlayEnd();

    void onVideoAdLoadSuccess(String adSdkName);

    void onVideoAdLoadError(OmniError error, String message);

    void onVideoAdPlayError(OmniError error, String message);

    void onVideoRewarded(String transactionId, AdRewardVerify verify);

    void onVideoAdClosed();
}

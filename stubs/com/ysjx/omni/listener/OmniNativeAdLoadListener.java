// Stand-in for the Omni ad SDK's native-ad load listener (an ad service, not rebuilt).
package com.ysjx.omni.listener;

import com.ysjx.omni.domain.OmniError;

public interface OmniNativeAdLoadListener {
    void onError(OmniError error, String message);

    void onFeedAdLoad(String adSdkName);
}

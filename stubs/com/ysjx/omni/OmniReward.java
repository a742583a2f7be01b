// Stand-in for the Omni ad SDK's rewarded video (an ad service, not rebuilt): it loads no ad and
// reports the failed load to its listener on the main thread; it never grants a reward.
package com.ysjx.omni;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.listener.OmniAdsRewardListener;
import com.ysjx.omni.req.RewardOmniRequest;

import java.util.HashMap;

public class OmniReward {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OmniAdsRewardListener listener;

    public OmniReward(Activity activity, RewardOmniRequest request, OmniAdsRewardListener listener) {
        this.listener = listener;
    }

    public void loadRewardAd() {
        handler.post(() -> listener.onVideoAdLoadError(OmniError.NO_AD, null));
    }

    public void show(Activity activity, HashMap extras) {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

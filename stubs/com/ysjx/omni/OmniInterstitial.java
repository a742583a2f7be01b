// Stand-in for the Omni ad SDK's interstitial (an ad service, not rebuilt): it loads no ad and
// reports the failed load to its listener on the main thread.
package com.ysjx.omni;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.listener.OmniAdsInterstitialListener;
import com.ysjx.omni.req.InterstitialOmniRequest;

import java.util.HashMap;

public class OmniInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OmniAdsInterstitialListener listener;

    public OmniInterstitial(Activity activity, InterstitialOmniRequest request, OmniAdsInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadInterstitialAd() {
        handler.post(() -> listener.onInterstitialAdLoadError(OmniError.NO_AD, null));
    }

    public void show(Activity activity, HashMap<String, String> extras) {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

// Stand-in for the Omni ad SDK's splash ad (an ad service, not rebuilt): never ready, it loads no
// ad and reports the failed load to its listener on the main thread.
package com.ysjx.omni;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.listener.OmniAdsSplashListener;
import com.ysjx.omni.req.SplashOmniRequest;

public class OmniSplash {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OmniAdsSplashListener listener;

    public OmniSplash(Activity activity, SplashOmniRequest request, OmniAdsSplashListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(FrameLayout container) {
    }

    public void loadAdOnly() {
        handler.post(() -> listener.onSplashAdFailToLoad(OmniError.NO_AD, null));
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

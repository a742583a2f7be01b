// Stand-in for the Omni ad SDK's native (feed) ad (an ad service, not rebuilt): it loads no ad and
// reports the failed load to its listener on the main thread.
package com.ysjx.omni;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.domain.OmniNativeData;
import com.ysjx.omni.listener.OmniNativeAdLoadListener;
import com.ysjx.omni.req.NativeOmniRequest;

import java.util.Collections;
import java.util.List;

public class OmniNativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OmniNativeAd(Activity activity, NativeOmniRequest request) {
    }

    public void loadNativeAd(OmniNativeAdLoadListener listener) {
        handler.post(() -> listener.onError(OmniError.NO_AD, null));
    }

    public List<OmniNativeData> getNativeListData() {
        return Collections.emptyList();
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

// Stand-in for the Omni ad SDK's interstitial ad request (an ad service, not rebuilt): the ad slot and
// options, which the stand-in SDK does not read.
package com.ysjx.omni.req;

import java.util.Map;

public class InterstitialOmniRequest {
    public InterstitialOmniRequest(String slotId, String userId, Map<String, Object> extras) {
    }
}

// Stand-in for the Omni ad SDK's native ad request (an ad service, not rebuilt): the ad slot and
// options, which the stand-in SDK does not read.
package com.ysjx.omni.req;

import java.util.Map;

public class NativeOmniRequest {
    public NativeOmniRequest(String slotId, String userId, int count, Map<String, Object> extras) {
    }
}

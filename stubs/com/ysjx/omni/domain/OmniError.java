// Stand-in for the Omni ad SDK's error (an ad service, not rebuilt): the one error the stand-ins
// report, no ad.
package com.ysjx.omni.domain;

public class OmniError {
    public static final OmniError NO_AD = new OmniError();

    @Override
    public String toString() {
        return "no ad (stand-in ad SDK)";
    }
}

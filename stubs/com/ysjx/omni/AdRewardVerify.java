// Stand-in for the Omni ad SDK's reward verification passed to onVideoRewarded (an ad service, not
// rebuilt); the stand-in SDK never creates one.
package com.ysjx.omni;

public interface AdRewardVerify {
    boolean isReward();
}

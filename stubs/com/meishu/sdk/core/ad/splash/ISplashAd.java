// Stand-in for the Meishu ad SDK's splash type ISplashAd (an ad service, not rebuilt): named only as a
// parameter type by app.splash's listener helpers.
package com.meishu.sdk.core.ad.splash;

public interface ISplashAd {
}

/*
 * Static handlers for splash ad show, countdown, click and close events, each taking a
 * SplashAdEventListener plus the ad or the countdown value. Every body is empty, so calling them
 * has no effect.
 */
package app.splash;

import com.meishu.sdk.core.ad.splash.ISplashAd;
import com.meishu.sdk.core.ad.splash.SplashAdEventListener;

public abstract class SplashListenerHelper {
    public static void onAdShow(SplashAdEventListener listener, ISplashAd ad) {
    }

    public static void onAdCountdown(SplashAdEventListener listener, long l) {
    }

    public static void onAdClick(SplashAdEventListener listener, ISplashAd ad) {
    }

    public static void onAdClose(SplashAdEventListener listener, ISplashAd ad) {
    }
}

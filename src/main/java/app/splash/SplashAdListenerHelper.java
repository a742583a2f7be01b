/*
 * Static handlers for splash ad show, countdown, click and close events, each taking the listener
 * and an ad or countdown value; every body is empty.
 */
package app.splash;

import com.meishu.sdk.core.ad.splash.ISplashAd;
import com.meishu.sdk.core.ad.splash.d;

public abstract class SplashAdListenerHelper {
    public static void onAdShow(d listener, ISplashAd ad) {
    }

    public static void onAdCountdown(d listener, long l) {
    }

    public static void onAdClick(d listener, ISplashAd ad) {
    }

    public static void onAdClose(d listener, ISplashAd ad) {
    }
}

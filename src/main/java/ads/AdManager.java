/*
 * Shows three kinds of ads through an external ad SDK: rewarded videos that grant VIP status,
 * interstitials held back by VIP status, a preference and a 30-second cooldown, and native express
 * ads drawn into a padded container. Everything except the native holder is static, so the
 * cooldown flag, the enabled switch and the single pending AdCallback are shared by all callers.
 * Each rewarded or interstitial request builds a new SDK object, loads it, shows it from the
 * load-success callback and destroys it when it closes or fails. The callback stored by
 * showRewardAd is cleared after it fires, so each request needs its own.
 */
package ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import app.ads.DensityUtil;

import com.cyriro.hghkf.APPApplication;
import com.ysjx.omni.AdRewardVerify;
import com.ysjx.omni.OmniInterstitial;
import com.ysjx.omni.OmniNativeAd;
import com.ysjx.omni.OmniReward;
import com.ysjx.omni.domain.OmniError;
import com.ysjx.omni.domain.OmniNativeData;
import com.ysjx.omni.listener.OmniAdsInterstitialListener;
import com.ysjx.omni.listener.OmniAdsRewardListener;
import com.ysjx.omni.listener.OmniNativeAdLoadListener;
import com.ysjx.omni.req.InterstitialOmniRequest;
import com.ysjx.omni.req.NativeOmniRequest;
import com.ysjx.omni.req.RewardOmniRequest;

import app.ads.DensityUtil;
import app.prefs.XmlPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdManager {

    // 用于回调广告结果
    public interface AdCallback {
        void onAdRewarded();  // 激励广告奖励发放时调用
        void onAdClosed();    // 广告被关闭或加载/播放失败时调用
    }

    /**
     * True from the moment an interstitial is requested until it closes or fails, or 30 seconds
     * pass; showInterstitialAd returns early while it is set.
     */
    public static boolean cooldown = false;
    /**
     * Only showInterstitialAd checks this switch; rewarded and native ads ignore it.
     */
    public static boolean enabled = true;
    /**
     * Runs the delayed cooldown reset on the main thread, where removeCallbacks can later cancel
     * it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one shared instance because removeCallbacks matches the exact Runnable that was
     * posted.
     */
    public static final Runnable resetCooldownTask = AdManager::resetCooldown;

    /**
     * The result goes to whatever AdCallback sits in the static listener, not to a parameter;
     * view, if not null, is hidden once the reward is granted.
     */
    public static void requestRewardAd(Activity activity, View view) {
        // The one-element array lets the anonymous listener reach the ad object, which is assigned
        // only after the listener has been built.
        final OmniReward[] gookuRewardAd = new OmniReward[1];
        OmniReward rewardAd = gookuRewardAd[0] = new OmniReward(activity, new RewardOmniRequest("5168433259153727", null, null), new OmniAdsRewardListener() {
            @Override
            public void onVideoAdClicked() {
            }

            @Override
            public void onVideoAdPlayStart() {
            }

            @Override
            public void onVideoAdPlayEnd() {
            }

            @Override
            public void onVideoAdLoadSuccess(String adSdkName) {
                gookuRewardAd[0].show(activity, new HashMap());
            }

            @Override
            public void onVideoAdLoadError(OmniError omniError, String s) {
                new StringBuilder().append("onVideoAdLoadError error:").append(omniError);
                // On a failure the caller gets onAdClosed once, and the listener is cleared so the
                // later close event cannot report a second time.
                if (getListener() != null) {
                    getListener().onAdClosed();
                    setListener(null);
                }
                Toast.makeText(activity, "广告加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                gookuRewardAd[0].destroy();
            }

            @Override
            public void onVideoAdPlayError(OmniError omniError, String s) {
                new StringBuilder().append("onVideoAdPlayError error:").append(omniError);
                if (getListener() != null) {
                    getListener().onAdClosed();
                    setListener(null);
                }
                Toast.makeText(activity, "广告加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                gookuRewardAd[0].destroy();
            }

            @Override
            public void onVideoRewarded(String transactionId, AdRewardVerify rewardVerify) {
                new StringBuilder().append("onVideoRewarded: transId=").append(transactionId).append(", isReward=")
                        .append(rewardVerify == null ? "null" : String.valueOf(rewardVerify.isReward()));
                if (getListener() != null) {
                    getListener().onAdRewarded();  // 回调
                    setListener(null);
                }
                // The reward day is stored as a two-digit year, month and day string in the
                // "setting" preferences, so the stored value changes once per calendar day in the
                // device's time zone.
                Date now = new Date();
                DateFormat df = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                SharedPreferences.Editor edit = XmlPreferences.open(activity, "setting").edit();
                edit.putString("timeStamp", df.format(now));
                edit.apply();
                // Sets the in-memory VIP flag that showInterstitialAd checks before showing
                // anything.
                APPApplication.isVip = true;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                Toast.makeText(activity, "已获得今日VIP特权！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVideoAdClosed() {
                // After a reward, isVip is already true and onAdRewarded has fired, so onAdClosed
                // is skipped; if the user closes early without a reward, the caller gets
                // onAdClosed. A user who was VIP before this ad also gets no onAdClosed. The
                // listener is cleared in every case.
                if (!APPApplication.isVip && getListener() != null) {
                    getListener().onAdClosed();
                }
                setListener(null);
                gookuRewardAd[0].destroy();
            }
        });
        // Loading is asynchronous; the ad is shown later from onVideoAdLoadSuccess.
        rewardAd.loadRewardAd();
    }

    /**
     * Replaces any pending reset with a new 30-second one, so a second call restarts the window
     * instead of leaving an earlier reset to fire early.
     */
    public static void startCooldown() {
        cooldown = true;
        mainHandler.removeCallbacks(resetCooldownTask);
        mainHandler.postDelayed(resetCooldownTask, 30000L);
    }

    /**
     * Checks in order the global switch, the cooldown, VIP status and the "insert" preference,
     * which counts as true when unset; any one of them stops the request before an SDK object is
     * made.
     */
    public static void showInterstitialAd(Activity activity) {
        if (!enabled) {
            return;
        }
        if (cooldown) {
            return;
        }
        if (APPApplication.isVip || !XmlPreferences.open(activity, "setting").getBoolean("insert", true)) {
            return;
        }
        // The cooldown starts before loading, so a second call during the asynchronous load
        // returns early instead of requesting another interstitial.
        startCooldown();
        final OmniInterstitial[] gookuInterstitial = new OmniInterstitial[1];
        OmniInterstitial interstitial = gookuInterstitial[0] = new OmniInterstitial(activity, new InterstitialOmniRequest("7813119278626239", null, null), new OmniAdsInterstitialListener() {
            @Override
            public void onInterstitialAdClicked() {
            }

            @Override
            public void onInterstitialAdClosed() {
                // A close or failure lifts the cooldown at once, so the 30-second timer only ends
                // it when no callback arrives.
                onInterstitialDone();
                gookuInterstitial[0].destroy();
            }

            @Override
            public void onInterstitialAdPlayStart() {
            }

            @Override
            public void onInterstitialAdPlayEnd() {
            }

            @Override
            public void onInterstitialAdLoadSuccess(String adSdkName) {
                gookuInterstitial[0].show(activity, new HashMap<String, String>());
            }

            @Override
            public void onInterstitialAdLoadError(OmniError omniError, String s) {
                new StringBuilder().append("onInterstitialAdLoadError:\n").append(omniError);
                onInterstitialDone();
                gookuInterstitial[0].destroy();
            }

            @Override
            public void onInterstitialAdPlayError(OmniError omniError, String s) {
                new StringBuilder().append("onInterstitialAdPlayError:\n").append(omniError);
                onInterstitialDone();
                gookuInterstitial[0].destroy();
            }
        });
        interstitial.loadInterstitialAd();
    }

    /**
     * A second call before the first ad finishes overwrites this shared field, so only the newest
     * caller is told the result.
     */
    public static void showRewardAd(Activity activity, View view, AdCallback callback) {
        listener = callback; // 保存回调
        requestRewardAd(activity, view);
    }

    /**
     * Also removes the pending delayed reset so it cannot fire later.
     */
    public static void cancelCooldown() {
        cooldown = false;
        mainHandler.removeCallbacks(resetCooldownTask);
    }

    public static void onInterstitialDone() {
        cancelCooldown();
    }

    public static AdCallback listener;

    public static void setListener(AdCallback cb) {
        listener = cb;
    }

    public static AdCallback getListener() {
        return listener;
    }

    /**
     * Runs as the posted delayed task itself, so unlike cancelCooldown it has no pending callback
     * to remove.
     */
    public static void resetCooldown() {
        cooldown = false;
    }

    /**
     * Keeps one native ad per holder: the SDK ad object, the chosen data item and the container,
     * so a reload can destroy the old objects and reuse the container.
     */
    public static class NativeAdHolder {
        public final Activity activity;
        public OmniNativeAd nativeAd;
        public FrameLayout container;
        public OmniNativeData nativeData;

        public NativeAdHolder(Activity activity) {
            this.activity = activity;
        }

        public void loadInto(FrameLayout parent) {
            int padding = DensityUtil.dpToPx(activity, 10.0F);
            int adHeight = DensityUtil.dpToPx(activity, 340.0F);
            // For example, a 1080 px wide screen at density 3 gives padding 30 px and
            // displayedAdWidth 1080 - 60 = 1020 px, which is sent to the SDK as 340 dp.
            int displayedAdWidth = activity.getResources().getDisplayMetrics().widthPixels - padding * 2;

            if (container == null) {
                container = new FrameLayout(activity);
            }
            Map<String, Object> params = new HashMap<>();
            params.put("ad_key_width", DensityUtil.pxToDp(activity, displayedAdWidth));
            params.put("ad_key_height", 0);

            // The previous ad object is destroyed before it is replaced, so repeated calls do not
            // keep old requests alive.
            if (nativeAd != null) nativeAd.destroy();
            nativeAd = new OmniNativeAd(activity, new NativeOmniRequest("4499924454312421", null, 1, params));

            if (container != null) {
                container.removeAllViews();
                // The container is added to parent only while it has no parent; if it is already
                // attached elsewhere, parent is left untouched.
                if (container.getParent() == null) {
                    // The container spans the full screen width and is 340 dp tall; the padding
                    // set below insets the ad by 10 dp on every side.
                    parent.addView(container, new FrameLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels, adHeight));
                }
                container.setPadding(padding, padding, padding, padding);
            }

            nativeAd.loadNativeAd(new OmniNativeAdLoadListener() {
                @Override
                public void onError(OmniError omniError, String s) {
                    new StringBuilder().append("onNativeAdLoadFail, ").append(omniError);
                }

                @Override
                public void onFeedAdLoad(String adSdkName) {
                    // Only the first item returned is used; older data is destroyed and the
                    // container is emptied before it is replaced.
                    List<OmniNativeData> list = nativeAd.getNativeListData();
                    if (list != null && !list.isEmpty()) {
                        if (container != null) container.removeAllViews();
                        if (nativeData != null) nativeData.destroy();
                        nativeData = list.get(0);
                        // Only express items, which come with their own view, are handled; for any
                        // other kind the user sees a toast and nothing is shown.
                        if (!nativeData.isExpressAd()) {
                            Toast.makeText(activity, "暂不支持自渲染原生广告，请重新获取广告", Toast.LENGTH_LONG).show();
                            return;
                        }
                        nativeData.setInteractionListener(new OmniNativeData.NativeAdInteractionListener() {
                            @Override
                            public void onADExposed() {
                            }

                            @Override
                            public void onADClicked() {
                            }

                            @Override
                            public void onADError(OmniError error) {
                                new StringBuilder().append("native onADError, ").append(error);
                            }

                            @Override
                            public void onADRenderSuccess(View view, float width, float height) {
                                try {
                                    if (container != null && view != null) {
                                        container.removeAllViews();
                                        // A rendered view may already sit in another parent, and
                                        // addView throws for a view that has one, so it is
                                        // detached first.
                                        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                                        // The width matches displayedAdWidth so the ad fits inside
                                        // the container's padding; the height follows the view's
                                        // own content.
                                        container.addView(view, new FrameLayout.LayoutParams(displayedAdWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        container.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        // The view is attached later in onADRenderSuccess, not here.
                        nativeData.render();
                    }
                }
            });
        }

        /**
         * Destroys the data item and then the ad object, nulling both so a later loadInto or a
         * second call does not destroy them twice; the container is kept.
         */
        public void destroy2() {
            if (nativeData != null) { nativeData.destroy(); nativeData = null; }
            if (nativeAd != null) { nativeAd.destroy(); nativeAd = null; }
        }
    }
}

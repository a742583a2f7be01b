/*
 * Tests AdManager's interstitial cooldown, reward flow and native holder under Robolectric. The ad
 * SDK's package is instrumented so its reward class can be shadowed. Loads get no ad here, so most
 * tests check the no-ad paths. The reward test instead plays the SDK by driving the listener the
 * shadow captured. setUp resets the static VIP flag, the cooldown and the listener, because
 * AdManager keeps them across tests.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.prefs.XmlPreferences;

import com.cyriro.hghkf.APPApplication;
import com.ysjx.omni.OmniReward;
import com.ysjx.omni.listener.OmniAdsRewardListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdManagerTest.ShadowOmniReward.class, instrumentedPackages = "com.ysjx.omni")
public class AdManagerTest {

    /** Lets a test reach the listener of the reward ad being loaded, to play the SDK's part. */
    @Implements(OmniReward.class)
    public static class ShadowOmniReward {
        /**
         * Static so a test can reach the listener of the latest load; it is set only when
         * loadRewardAd runs.
         */
        static OmniAdsRewardListener loading;
        @RealObject OmniReward real;

        @Implementation
        protected void loadRewardAd() {
            // The private listener field is read first, then the real method still runs, so the
            // load proceeds as usual.
            loading = ReflectionHelpers.getField(real, "listener");
            Shadow.directlyOn(real, OmniReward.class, "loadRewardAd");
        }
    }

    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    private final AdManager.AdCallback callback = new AdManager.AdCallback() {
        @Override
        public void onAdRewarded() {
            calls.add("rewarded");
        }

        @Override
        public void onAdClosed() {
            calls.add("closed");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        APPApplication.isVip = false;
        // Clears any cooldown left running by an earlier test, so the timing checks start fresh.
        AdManager.cancelCooldown();
        AdManager.setListener(null);
    }

    @Test
    public void interstitialWithNoAdShowsNothingAndEndsItsCooldownOnTheFailure() {
        // The cooldown starts as soon as the interstitial is requested, before the load result
        // arrives.
        AdManager.showInterstitialAd(activity);
        assertTrue(AdManager.cooldown);
        // Draining the main looper delivers the load failure, which ends the cooldown without any
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.cooldown);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void interstitialTurnedOffInSettingsStartsNoCooldown() {
        // With the insert setting off, the request returns before any cooldown starts.
        XmlPreferences.open(activity, "setting").edit().putBoolean("insert", false).apply();
        AdManager.showInterstitialAd(activity);
        assertFalse(AdManager.cooldown);
    }

    @Test
    public void aRepeatedCooldownStartRestartsTheFullThirtySeconds() {
        AdManager.startCooldown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The cooldown lasts thirty seconds and the restart at 20s resets it. So it is still on at
        // 40s, where the first start alone would have ended it, and off at 50s, thirty seconds
        // after the restart.
        AdManager.startCooldown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(AdManager.cooldown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(AdManager.cooldown);
    }

    @Test
    public void rewardWithNoAdClosesOnceAndGrantsNothing() {
        // A null card view is accepted. The failed load reports closed exactly once, shows the
        // failure toast, leaves VIP off and clears the stored listener.
        AdManager.showRewardAd(activity, null, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("closed"), calls);
        assertEquals("广告加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(APPApplication.isVip);
        assertNull(AdManager.getListener());
    }

    @Test
    public void rewardCallbackMarksTheDayAndTheCloseAfterItIsNotReported() {
        View card = new View(activity);
        AdManager.showRewardAd(activity, card, callback);
        // Plays the SDK's part in a real ad's order: reward first, then close.
        ShadowOmniReward.loading.onVideoRewarded("t1", null);
        ShadowOmniReward.loading.onVideoAdClosed();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the reward reaches the callback; the close that follows it is not reported, and the
        // card is hidden.
        assertEquals(List.of("rewarded"), calls);
        assertTrue(APPApplication.isVip);
        assertEquals(View.GONE, card.getVisibility());
        // Today's date as yyMMdd in the default locale, compared with the timeStamp setting that
        // marks the reward day.
        String today = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
        assertEquals(today, XmlPreferences.open(activity, "setting").getString("timeStamp", ""));
    }

    @Test
    public void nativeHolderAttachesItsContainerOnceAndStaysEmptyWithNoAd() {
        FrameLayout parent = new FrameLayout(activity);
        AdManager.NativeAdHolder holder = new AdManager.NativeAdHolder(activity);
        holder.loadInto(parent);
        // A second loadInto on the same parent must not add a second container.
        holder.loadInto(parent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, parent.getChildCount());
        // With no ad, the container stays empty and no native data is kept.
        assertEquals(0, holder.container.getChildCount());
        assertNull(holder.nativeData);
    }
}

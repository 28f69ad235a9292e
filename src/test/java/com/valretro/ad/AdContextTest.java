/*
 * Robolectric tests of AdContext and its ad views when no ad is filled. An interstitial calls back
 * at once and leaves the stored last channel alone. The views stay hidden or empty. A native ad's
 * background wait ends when its activity is destroyed. init starts only the network that has unit
 * ids. adWaits finds wait threads by their stack frames, and logged searches Robolectric's
 * captured log.
 */
package com.valretro.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.valretro.common.util.KeyValueUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad library over the ad-service stand-ins, which never fill.
 */
@RunWith(RobolectricTestRunner.class)
public class AdContextTest {

    /**
     * Scans every message ShadowLog captured for one containing text;
     * initStartsOnlyTheNetworkWithIds clears the log first, so earlier output cannot match.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void interstitialWithoutFillGoesOnAtOnceAndKeepsChannel() {
        // A one-element array lets the lambda count calls, since captured locals must be
        // effectively final.
        int[] closed = new int[1];
        // With no fill, the close callback runs before showInterstitialAd returns, and no channel
        // is recorded when none was saved.
        AdContext.showInterstitialAd(() -> closed[0]++);
        assertEquals(1, closed[0]);
        assertNull(KeyValueUtil.getString("Ad_Last_InterstitialAd", null));

        // A channel saved earlier must survive a show that fills nothing.
        KeyValueUtil.put("Ad_Last_InterstitialAd", AdContext.Channel_Admob);
        AdContext.showInterstitialAd(() -> closed[0]++);
        assertEquals(2, closed[0]);
        assertEquals(AdContext.Channel_Admob, KeyValueUtil.getString("Ad_Last_InterstitialAd", null));
    }

    @Test
    public void adViewsInflateAndStayEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdView nativeAd = new NativeAdView(activity, Robolectric.buildAttributeSet().build());
        BannerAdView banner = new BannerAdView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(nativeAd);
        // Idling the main looper runs the work the views queued, so the assertions see its
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, nativeAd.getVisibility());
        assertEquals(0, nativeAd.getChildCount());
        // The banner holds the ad view, which stays hidden while nothing fills it
        assertTrue(banner.getChildCount() == 0 || banner.getChildAt(0).getVisibility() != View.VISIBLE);
    }

    /** The threads in NativeAdView's wait for an ad. */
    private static Set<Thread> adWaits() {
        // Collects each live thread with a stack frame in NativeAdView or its nested classes;
        // startsWith also matches the NativeAdView$... names.
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(NativeAdView.class.getName())) threads.add(thread.getKey());
            }
        }
        return threads;
    }

    @Test
    public void nativeAdStopsWaitingWhenItsScreenCloses() throws Exception {
        // Threads already waiting from earlier tests are removed below, so only the new view's
        // wait is counted.
        Set<Thread> before = adWaits();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(new NativeAdView(screen.get(), Robolectric.buildAttributeSet().build()));
        Set<Thread> waits = new HashSet<>();
        // Polls up to 100 times, 20 ms apart (about 2 s), because the wait thread starts
        // asynchronously.
        for (int i = 0; i < 100 && waits.isEmpty(); i++) {
            Thread.sleep(20);
            waits = adWaits();
            waits.removeAll(before);
        }
        assertEquals(1, waits.size());

        // Taking the activity through pause, stop and destroy must end the wait; join allows it up
        // to 3 s before checking that it is dead.
        screen.pause().stop().destroy();
        Thread wait = waits.iterator().next();
        wait.join(3000);
        assertFalse(wait.isAlive());
    }

    @Test
    public void initStartsOnlyTheNetworkWithIds() {
        // Only the second interstitial argument is set and the rest are null, so the log must show
        // Audience initialized and AdMob not.
        AdContext.setInterstitialAdUnitId(null, "audience-interstitial");
        AdContext.setBannerAdUnitId(null, null);
        AdContext.setNativeAdUnitId(null, null);
        // what the Application's init posted runs first
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing after the idle keeps messages from the application's own init out of the check.
        ShadowLog.clear();
        AdContext.init(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("AdContext初始化Audience完成"));
        assertFalse(logged("AdContext初始化AdMob完成"));
    }
}

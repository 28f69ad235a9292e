/*
 * Shows a native ad from either network inside this container once one has loaded, polling from a
 * background thread because preloading finishes later. The view starts hidden and inflates one
 * layout per network. The thread checks once a second until an ad appears, the activity is
 * destroyed, or the thread is interrupted. The first ad found is shown on the UI thread, and a
 * resume listener then shows whatever getNativeAd returns on each later resume. The context is
 * cast to both Activity and CommonBaseActivity, so it must be both.
 */
package com.valretro.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.valretro.ad.admob.AdmobUtil;
import com.valretro.ad.audience.AudienceUtil;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;

public class NativeAdView extends FrameLayout {
    private static final String LastAdKey = "Ad_Last_NativeAd";
    /**
     * The polling loop's stop flag. It is volatile because the constructor sets it on the UI
     * thread and the poll thread reads and clears it.
     */
    private volatile boolean run = false;
    /**
     * Both layouts are inflated up front without a parent, and showAd attaches whichever one
     * matches the ad's network.
     */
    private UnifiedNativeAdView admobNativeAdView;
    private NativeAdLayout audienceNativeAdView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        // Hidden until showAd has an ad. With no native unit id set, it stays GONE for good.
        setVisibility(GONE);
        admobNativeAdView = (UnifiedNativeAdView) LayoutInflater.from(context)
                .inflate(R.layout.ad_native_admob, null);
        audienceNativeAdView = (NativeAdLayout) LayoutInflater.from(context)
                .inflate(R.layout.ad_native_audience, null);

        if (!StringUtil.isEmpty(AdContext.UnitId_Admob_NativeAd) ||
                !StringUtil.isEmpty(AdContext.UnitId_Audience_NativeAd)) {
            run = true;
            // 监听广告加载，并现实
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 页面销毁后停止监听广告加载; 列表行滚出屏幕时仍继续
                    while (run && !((Activity) context).isDestroyed()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            run = false;
                            return;
                        }
                        Object ad = getNativeAd();
                        if (ad != null) {
                            // Clearing the flag before posting the UI work makes this pass the
                            // last one, so the ad is shown once.
                            run = false;
                            Log.d(NativeAdView.class.getSimpleName(), "AdContext原声广告停止监听广告加载");
                            // View changes have to run on the UI thread, so the display is handed
                            // off from the poll thread here.
                            HandlerUtil.updateUI((Activity) context, new HandlerUtil.Handle() {
                                @Override
                                public void updateUI() {
                                    showAd(ad);
                                    ((CommonBaseActivity) context).addOnActivityStateListener(new CommonBaseActivity.OnActivityStateListener() {
                                        @Override
                                        public void onResume() {
                                            showAd(getNativeAd());
                                        }
                                        @Override
                                        public void onPause() {
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    private Object getNativeAd() {
        Object ad;
        // Uses the same alternation as the other views: a missing key means AdMob first, and after
        // AdMob was shown Audience goes first.
        if (KeyValueUtil.getString(LastAdKey, AdContext.Channel_Audience).equals(AdContext.Channel_Audience)) {
            ad = AdmobUtil.getNativeAd();
            if (ad == null)
                ad = AudienceUtil.getNativeAd();
        } else {
            ad = AudienceUtil.getNativeAd();
            if (ad == null)
                ad = AdmobUtil.getNativeAd();
        }
        return ad;
    }

    private void showAd(Object ad) {
        if (ad == null)
            return;
        if (ad instanceof UnifiedNativeAd) {
            AdmobUtil.fillNativeAd(admobNativeAdView, (UnifiedNativeAd) ad);
            // Removing the old child lets the view switch between the AdMob and Audience layouts
            // across resumes without stacking them.
            this.removeAllViews();
            this.addView(admobNativeAdView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Recording the channel makes the next fetch prefer the other network.
            KeyValueUtil.put(LastAdKey, AdContext.Channel_Admob);
        }
        if (ad instanceof NativeAd) {
            AudienceUtil.fillNativeAd(audienceNativeAdView, (NativeAd) ad);
            this.removeAllViews();
            this.addView(audienceNativeAdView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            KeyValueUtil.put(LastAdKey, AdContext.Channel_Audience);
        }
        setVisibility(VISIBLE);
    }
}

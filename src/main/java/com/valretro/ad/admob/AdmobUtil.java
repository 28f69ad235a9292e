package com.valretro.ad.admob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.valretro.ad.AdContext;
import com.valretro.ad.R;
import com.valretro.common.util.StringUtil;

/**
 * AdMob side of AdContext: one interstitial and one native ad are kept preloaded. The getters hand
 * out only a loaded ad, else null. A getter that finds nothing starts a new load, at most once per
 * ReloadInterval, so a failed load (no fill) is retried later without hammering the network.
 */
public class AdmobUtil {

    private static final String tag = AdmobUtil.class.getSimpleName();
    private static final long ReloadInterval = 60 * 1000;
    // The SDK is used on the main thread only; NativeAdView polls getNativeAd from its own thread.
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static InterstitialAd interstitialAd;
    private static volatile long interstitialAdLoadTime;
    private static UnifiedNativeAd nativeAd; // 已加载、尚未取走的原生广告
    private static volatile long nativeAdLoadTime;

    // 预加载插页广告
    public static void preloadInterstitialAd() {
        if (StringUtil.isEmpty(AdContext.UnitId_Admob_InterstitialAd))
            return;
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(AdContext.appContext);
            interstitialAd.setAdUnitId(AdContext.UnitId_Admob_InterstitialAd);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(tag, "AdMob插页广告加载完成");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(tag, "AdMob插页广告加载失败:" + errorCode);
                }

                // The caller of AdContext.showInterstitialAd goes on here, then the next ad loads.
                @Override
                public void onAdClosed() {
                    Log.d(tag, "AdMob插页广告关闭");
                    AdContext.postOnInterstitialAdListener();
                    preloadInterstitialAd();
                }
            });
        }
        interstitialAdLoadTime = System.currentTimeMillis();
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A loaded InterstitialAd, or null. Called on the main thread (AdContext.showInterstitialAd).
     */
    public static Object getInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded())
            return interstitialAd;
        if (System.currentTimeMillis() - interstitialAdLoadTime > ReloadInterval) {
            interstitialAdLoadTime = System.currentTimeMillis();
            post(new Runnable() {
                @Override
                public void run() {
                    preloadInterstitialAd();
                }
            });
        }
        return null;
    }

    // 预加载原生广告
    public static void preloadNativeAd() {
        if (StringUtil.isEmpty(AdContext.UnitId_Admob_NativeAd))
            return;
        AdLoader adLoader = new AdLoader.Builder(AdContext.appContext, AdContext.UnitId_Admob_NativeAd)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        Log.d(tag, "AdMob原生广告加载完成");
                        UnifiedNativeAd old;
                        synchronized (AdmobUtil.class) {
                            old = nativeAd;
                            nativeAd = unifiedNativeAd;
                        }
                        // An ad nobody took yet is replaced by the newer one.
                        if (old != null)
                            old.destroy();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d(tag, "AdMob原生广告加载失败:" + errorCode);
                    }
                })
                .build();
        nativeAdLoadTime = System.currentTimeMillis();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A loaded UnifiedNativeAd, or null. The ad is handed out once (one ad per view) and the next
     * one starts loading. Safe to call from any thread.
     */
    public static Object getNativeAd() {
        UnifiedNativeAd ad;
        synchronized (AdmobUtil.class) {
            ad = nativeAd;
            nativeAd = null;
        }
        if (ad != null || System.currentTimeMillis() - nativeAdLoadTime > ReloadInterval) {
            nativeAdLoadTime = System.currentTimeMillis();
            post(new Runnable() {
                @Override
                public void run() {
                    preloadNativeAd();
                }
            });
        }
        return ad;
    }

    /**
     * A banner AdView that loads at once, or null without a unit id. It stays hidden until an ad
     * arrives, so a slot without fill takes no space.
     */
    public static View createBannerAd(Context context) {
        if (StringUtil.isEmpty(AdContext.UnitId_Admob_BannerAd))
            return null;
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(AdContext.UnitId_Admob_BannerAd);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(tag, "AdMob横幅广告加载完成");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(tag, "AdMob横幅广告加载失败:" + errorCode);
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Fills R.layout.ad_native_admob with the ad. The ad shown before in this view is destroyed.
     */
    public static void fillNativeAd(UnifiedNativeAdView view, UnifiedNativeAd ad) {
        TextView headline = view.findViewById(R.id.ad_admob_headline);
        TextView body = view.findViewById(R.id.ad_admob_body);
        TextView callToAction = view.findViewById(R.id.ad_admob_call_to_action);
        view.setHeadlineView(headline);
        view.setBodyView(body);
        view.setCallToActionView(callToAction);
        setText(headline, ad.getHeadline());
        setText(body, ad.getBody());
        setText(callToAction, ad.getCallToAction());
        view.setNativeAd(ad);

        Object old = view.getTag();
        view.setTag(ad);
        if (old instanceof UnifiedNativeAd && old != ad)
            ((UnifiedNativeAd) old).destroy();
    }

    // Optional assets may be missing: their view is hidden then.
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(StringUtil.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void post(Runnable runnable) {
        handler.post(runnable);
    }
}

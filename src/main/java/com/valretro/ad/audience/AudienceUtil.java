package com.valretro.ad.audience;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.valretro.ad.AdContext;
import com.valretro.ad.R;
import com.valretro.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Audience Network side of AdContext: one interstitial and one native ad are kept preloaded. The
 * getters hand out only a loaded, still valid ad, else null. A getter that finds nothing starts a
 * new load, at most once per ReloadInterval, so a failed load (no fill) is retried later.
 */
public class AudienceUtil {

    private static final String tag = AudienceUtil.class.getSimpleName();
    private static final long ReloadInterval = 60 * 1000;
    // The SDK is used on the main thread only; NativeAdView polls getNativeAd from its own thread.
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static InterstitialAd interstitialAd;
    private static volatile long interstitialAdLoadTime;
    private static NativeAd loadingNativeAd;
    private static NativeAd nativeAd; // 已加载、尚未取走的原生广告
    private static volatile long nativeAdLoadTime;

    // 预加载插页广告
    public static void preloadInterstitialAd() {
        if (StringUtil.isEmpty(AdContext.UnitId_Audience_InterstitialAd))
            return;
        // An interstitial object is used for one ad only.
        if (interstitialAd != null)
            interstitialAd.destroy();
        interstitialAd = new InterstitialAd(AdContext.appContext, AdContext.UnitId_Audience_InterstitialAd);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            // The caller of AdContext.showInterstitialAd goes on here, then the next ad loads.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.d(tag, "Audience插页广告关闭");
                AdContext.postOnInterstitialAdListener();
                post(new Runnable() {
                    @Override
                    public void run() {
                        preloadInterstitialAd();
                    }
                });
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(tag, "Audience插页广告加载失败:" + adError.getErrorCode() + " " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(tag, "Audience插页广告加载完成");
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAdLoadTime = System.currentTimeMillis();
        interstitialAd.loadAd();
    }

    /**
     * A loaded InterstitialAd that is still valid, or null. Called on the main thread
     * (AdContext.showInterstitialAd).
     */
    public static Object getInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated())
            return interstitialAd;
        // An expired ad is loaded again at once.
        boolean invalidated = interstitialAd != null && interstitialAd.isAdLoaded();
        if (invalidated || System.currentTimeMillis() - interstitialAdLoadTime > ReloadInterval) {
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
        if (StringUtil.isEmpty(AdContext.UnitId_Audience_NativeAd))
            return;
        final NativeAd ad = new NativeAd(AdContext.appContext, AdContext.UnitId_Audience_NativeAd);
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad a) {
            }

            @Override
            public void onError(Ad a, AdError adError) {
                Log.d(tag, "Audience原生广告加载失败:" + adError.getErrorCode() + " " + adError.getErrorMessage());
                synchronized (AudienceUtil.class) {
                    if (loadingNativeAd == ad)
                        loadingNativeAd = null;
                }
                ad.destroy();
            }

            @Override
            public void onAdLoaded(Ad a) {
                Log.d(tag, "Audience原生广告加载完成");
                NativeAd old;
                synchronized (AudienceUtil.class) {
                    if (loadingNativeAd == ad)
                        loadingNativeAd = null;
                    old = nativeAd;
                    nativeAd = ad;
                }
                // An ad nobody took yet is replaced by the newer one.
                if (old != null)
                    old.destroy();
            }

            @Override
            public void onAdClicked(Ad a) {
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }
        });
        NativeAd old;
        synchronized (AudienceUtil.class) {
            old = loadingNativeAd;
            loadingNativeAd = ad;
        }
        if (old != null)
            old.destroy();
        nativeAdLoadTime = System.currentTimeMillis();
        ad.loadAd();
    }

    /**
     * A loaded NativeAd that is still valid, or null. The ad is handed out once (one ad per view)
     * and the next one starts loading. Safe to call from any thread.
     */
    public static Object getNativeAd() {
        NativeAd ad;
        synchronized (AudienceUtil.class) {
            ad = nativeAd;
            nativeAd = null;
        }
        boolean taken = ad != null;
        if (ad != null && ad.isAdInvalidated()) {
            ad.destroy();
            ad = null;
        }
        if (taken || System.currentTimeMillis() - nativeAdLoadTime > ReloadInterval) {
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
     * A banner AdView that loads at once, or null without a placement id. It stays hidden until an
     * ad arrives, so a slot without fill takes no space.
     */
    public static View createBannerAd(Context context) {
        if (StringUtil.isEmpty(AdContext.UnitId_Audience_BannerAd))
            return null;
        final AdView adView = new AdView(context, AdContext.UnitId_Audience_BannerAd, AdSize.BANNER_HEIGHT_50);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(tag, "Audience横幅广告加载失败:" + adError.getErrorCode() + " " + adError.getErrorMessage());
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(tag, "Audience横幅广告加载完成");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adView.loadAd();
        return adView;
    }

    /**
     * Fills R.layout.ad_native_audience with the ad. The ad shown before in this view is
     * unregistered and destroyed.
     */
    public static void fillNativeAd(NativeAdLayout view, NativeAd ad) {
        Object old = view.getTag();
        if (old instanceof NativeAd) {
            ((NativeAd) old).unregisterView();
            if (old != ad)
                ((NativeAd) old).destroy();
        }
        view.setTag(ad);

        TextView title = view.findViewById(R.id.ad_audience_title);
        TextView sponsored = view.findViewById(R.id.ad_audience_sponsored);
        ViewGroup options = view.findViewById(R.id.ad_audience_options);
        MediaView media = view.findViewById(R.id.ad_audience_media);
        TextView body = view.findViewById(R.id.ad_audience_body);
        TextView callToAction = view.findViewById(R.id.ad_audience_call_to_action);

        setText(title, ad.getAdvertiserName());
        setText(sponsored, ad.getSponsoredTranslation());
        setText(body, ad.getAdBodyText());
        setText(callToAction, ad.hasCallToAction() ? ad.getAdCallToAction() : null);
        // AdChoices icon of this ad
        options.removeAllViews();
        options.addView(new AdOptionsView(view.getContext(), ad, view));

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(title);
        clickableViews.add(callToAction);
        ad.registerViewForInteraction(view, media, clickableViews);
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

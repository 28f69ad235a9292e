/*
 * Keeps the ad unit ids for the AdMob and Audience Network SDKs in static fields, starts each SDK
 * that has at least one id, and preloads its interstitial and native ads. The setters must run
 * before init, because init reads these ids to decide which SDK to start and what to preload.
 * Interstitial display alternates between the two networks through a stored last-channel key. The
 * caller's listener is held until postOnInterstitialAdListener fires it once.
 */
package com.valretro.ad;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.valretro.ad.admob.AdmobUtil;
import com.valretro.ad.audience.AudienceUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;

public class AdContext {

    private static final String tag = AdContext.class.getSimpleName();
    public static final String Channel_Admob = "admob";
    public static final String Channel_Audience = "audience";

    /**
     * Set only by init, so it stays null until init runs.
     */
    public static Context appContext; // 应用上下文
    /**
     * A unit id that StringUtil.isEmpty rejects leaves that network and format out of init's
     * startup and preloading.
     */
    public static String UnitId_Audience_BannerAd;
    public static String UnitId_Audience_InterstitialAd;
    public static String UnitId_Audience_NativeAd;
    public static String UnitId_Admob_BannerAd;
    public static String UnitId_Admob_InterstitialAd;
    public static String UnitId_Admob_NativeAd;
    /**
     * Set by each showInterstitialAd call and cleared once postOnInterstitialAdListener delivers
     * it.
     */
    private static OnInterstitialAdListener onInterstitialAdListener;

    // 设置广告单元Id插页式
    public static void setInterstitialAdUnitId(String unitId_admob, String unitId_facebook) {
        // The setters only store ids and start nothing, so they have an effect only when called
        // before init.
        UnitId_Admob_InterstitialAd = unitId_admob;
        UnitId_Audience_InterstitialAd = unitId_facebook;
    }

    // 设置广告单元Id横幅
    public static void setBannerAdUnitId(String unitId_admob, String unitId_facebook) {
        UnitId_Admob_BannerAd = unitId_admob;
        UnitId_Audience_BannerAd = unitId_facebook;
    }

    // 设置广告单元Id原生
    public static void setNativeAdUnitId(String unitId_admob, String unitId_facebook) {
        UnitId_Admob_NativeAd = unitId_admob;
        UnitId_Audience_NativeAd = unitId_facebook;
    }

    // 全局初始化
    public static void init(Context application) {
        appContext = application;

        // Any one of the three AdMob ids starts the SDK, but banner ids trigger no preload here.
        if (!StringUtil.isEmpty(UnitId_Admob_BannerAd) ||
                !StringUtil.isEmpty(UnitId_Admob_InterstitialAd) ||
                !StringUtil.isEmpty(UnitId_Admob_NativeAd)) {
            // 初始化AdMob
            MobileAds.initialize(application, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Preloading waits for this completion callback, so AdMob requests are made
                    // only after the SDK reports it is ready.
                    Log.d(tag, "AdContext初始化AdMob完成" +JSON.toJSON(initializationStatus.getAdapterStatusMap()));
                    // 加载插页广告
                    if (!StringUtil.isEmpty(UnitId_Admob_InterstitialAd))
                        AdmobUtil.preloadInterstitialAd();
                    // 原生广告
                    if (!StringUtil.isEmpty(UnitId_Admob_NativeAd))
                        AdmobUtil.preloadNativeAd();
                }
            });
        }

        // Audience Network is initialized without a callback, so its preloads follow immediately
        // in the same call.
        if (!StringUtil.isEmpty(UnitId_Audience_BannerAd) ||
                !StringUtil.isEmpty(UnitId_Audience_InterstitialAd) ||
                !StringUtil.isEmpty(UnitId_Audience_NativeAd)) {
            // 初始化Audience
            AudienceNetworkAds.initialize(application);
            Log.d(tag, "AdContext初始化Audience完成");
            // 预加载插页广告
            if (!StringUtil.isEmpty(UnitId_Audience_InterstitialAd))
                AudienceUtil.preloadInterstitialAd();
            // 原生广告
            if (!StringUtil.isEmpty(UnitId_Audience_NativeAd))
                AudienceUtil.preloadNativeAd();
        }
    }

    // 显示插页广告
    public static void showInterstitialAd(OnInterstitialAdListener listener) {
        onInterstitialAdListener = listener;
        // The key defaults to audience, so the first call tries AdMob first. When an AdMob ad is
        // shown, the key becomes admob and the next call takes the else branch, which tries
        // Audience first. Each network then gets its turn whenever both have an ad ready.
        if (KeyValueUtil.getString("Ad_Last_InterstitialAd", Channel_Audience).equals(Channel_Audience)) {
            Object ad = AdmobUtil.getInterstitialAd();
            if (ad == null)
                ad = AudienceUtil.getInterstitialAd();
            // When neither network has an ad ready, the close callback runs at once so the caller
            // can continue without waiting.
            if (ad == null) {
                listener.onAdClose();
                return;
            }
            if (ad instanceof InterstitialAd) {
                ((InterstitialAd) ad).show();
                KeyValueUtil.put("Ad_Last_InterstitialAd", Channel_Admob);
            }
            if (ad instanceof com.facebook.ads.InterstitialAd) {
                ((com.facebook.ads.InterstitialAd) ad).show();
                KeyValueUtil.put("Ad_Last_InterstitialAd", Channel_Audience);
            }
        } else {
            // This is the mirror branch, which runs after AdMob was last shown and tries Audience
            // first.
            Object ad = AudienceUtil.getInterstitialAd();
            if (ad == null)
                ad = AdmobUtil.getInterstitialAd();
            if (ad == null) {
                listener.onAdClose();
                return;
            }
            if (ad instanceof InterstitialAd) {
                ((InterstitialAd) ad).show();
                KeyValueUtil.put("Ad_Last_InterstitialAd", Channel_Admob);
            }
            if (ad instanceof com.facebook.ads.InterstitialAd) {
                ((com.facebook.ads.InterstitialAd) ad).show();
                KeyValueUtil.put("Ad_Last_InterstitialAd", Channel_Audience);
            }
        }
    }

    /**
     * Firing the listener and then nulling it means each stored listener runs once, and a call
     * with nothing stored does nothing.
     */
    public static void postOnInterstitialAdListener() {
        if (onInterstitialAdListener!=null) {
            onInterstitialAdListener.onAdClose();
            onInterstitialAdListener = null;
        }
    }
}

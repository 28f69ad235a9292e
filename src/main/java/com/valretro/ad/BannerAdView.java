/*
 * Builds a banner ad in the constructor from whichever network can supply one, and hides itself
 * when neither can. Audience Network is tried only when the Facebook app is installed. The banner
 * channel alternates through its own stored key, in the same way as interstitials.
 */
package com.valretro.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.valretro.ad.admob.AdmobUtil;
import com.valretro.ad.audience.AudienceUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.SystemUtil;

public class BannerAdView extends FrameLayout {
    private static final String LastAdKey = "Ad_Last_BannerAd";

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor's preview skips all ad and storage calls.
        if (isInEditMode())
            return;
        //判断Facebook是否已经安装
        boolean isInstalledFacebook = SystemUtil.isPackageInstalled(context, "com.facebook.katana");
        if (isInstalledFacebook) {
            Log.d("aa", "facebook已安装");
            View ad;
            // A missing key counts as audience, so AdMob is tried first.
            if (KeyValueUtil.getString(LastAdKey, AdContext.Channel_Audience).equals(AdContext.Channel_Audience)) {
                ad = AdmobUtil.createBannerAd(context);
                if (ad == null)
                    ad = AudienceUtil.createBannerAd(context);
            } else {
                ad = AudienceUtil.createBannerAd(context);
                if (ad == null)
                    ad = AdmobUtil.createBannerAd(context);
            }
            // GONE rather than INVISIBLE, so the empty container takes no layout space.
            if (ad == null) {
                setVisibility(GONE);
                return;
            }

            // The channel actually shown is recorded so the next banner prefers the other network.
            if (ad instanceof AdView)
                KeyValueUtil.put(LastAdKey, AdContext.Channel_Admob);
            if (ad instanceof com.facebook.ads.AdView)
                KeyValueUtil.put(LastAdKey, AdContext.Channel_Audience);
            addView(ad, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            // With Facebook absent, only AdMob is tried and the last-channel key is neither read
            // nor written.
            Log.d("aa", "facebook没有安装");
            View ad = AdmobUtil.createBannerAd(context);
            if (ad == null) {
                setVisibility(GONE);
                return;
            }
            addView(ad, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}

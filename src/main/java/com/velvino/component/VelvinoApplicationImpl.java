/*
 * Sets up the application at process start: it initializes the data layer, registers the web app
 * with the web app context and refreshes its version package. It then sets the interstitial,
 * banner and native ad unit ids before the ad context is initialized. A reload goes to the welcome
 * screen.
 */
package com.velvino.component;

import com.valretro.ad.AdContext;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.util.DaoUtil;
import com.velvino.webapp.Webapp;
import com.webapp.core.WebappContext;

public final class VelvinoApplicationImpl extends CommonBaseApplication {
    @Override
    public Class getReloadActivityClass() {
        return WelcomeActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DaoUtil.init(this);

        WebappContext.init(new Webapp());
        WebappContext.refreshVersionPackage(this);

        // Placeholder unit ids: the ad services stand in here and never fill
        AdContext.setInterstitialAdUnitId("admob-interstitial", "audience-interstitial");
        AdContext.setBannerAdUnitId("admob-banner", "audience-banner");
        AdContext.setNativeAdUnitId("admob-native", "audience-native");
        // Unit ids are set above first so they are in place when the ad context initializes.
        AdContext.init(this);
    }
}

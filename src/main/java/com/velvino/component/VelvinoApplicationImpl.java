package com.velvino.component;

import com.alibaba.fastjson.JSONObject;
import com.valretro.download.api.DownloadApi;

import modules.app.config.AppConfig;
import modules.common.ad.AdDelegate;
import modules.common.download.DownloadDelegate;

public final class VelvinoApplicationImpl extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        DownloadApi.setDelegate(new DownloadDelegate());
        com.valretro.ad.api.AdApi.setDelegate(new AdDelegate());

        if (adEnabled) {
            JSONObject adInfo = AppConfig.getJSONObject(this, "ad");

            if (adInfo != null) {
                JSONObject admob = adInfo.getJSONObject("admob");

                com.valretro.ad.api.AdApi.setInterstitialId(admob.getString("interstitial"));
                com.valretro.ad.api.AdApi.setBannerId(admob.getString("banner"));
                com.valretro.ad.api.AdApi.init(this);
            }
        }
    }
}

package com.velvino.webapp;

import android.app.Activity;

import com.velvino.core.Constants;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappSpi;

/**
 * The app's web apps: their version list lives on the app's site.
 */
public class Webapp implements WebappSpi {

    /**
     * @param path a web app page and its route, e.g. "/velvino/index.html#/video"
     */
    public static void open(Activity activity, String path) {
        WebappActivity.openUrl(activity, path, false);
    }

    @Override
    public PlusNative getPlusNative() {
        return new PlusNative();
    }

    @Override
    public boolean isDev() {
        return false;
    }

    @Override
    public String getVersionPackageUrl() {
        return Constants.siteUrl(Constants.SITE + "/package.json");
    }
}

package com.velvino.core;

import android.content.Context;

import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.KeyValueUtil;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

public class Constants {

    public static final String SITE = "https://scripts.example";
    public static final String REMOTE_SCRIPT_URL = SITE + "/app/velvino/extractor.js";

    /**
     * A URL of the app's site, served from the site that the system property "velvino.site"
     * names instead, when it is set (runs and tests on one machine).
     */
    public static String siteUrl(String url) {
        return url.replace(SITE, System.getProperty("velvino.site", SITE));
    }

    public static String getGooglePlayUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static String getLocalScript(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Fetches the remote extractor script and keeps it for getRemoteScript.
     */
    public static void updateRemoteScript(Context context) {
        HttpUtil.get(context, siteUrl(REMOTE_SCRIPT_URL), new HttpUtil.HttpResponse() {
            @Override
            public void onSuccess(String url, Header[] headers, String response) {
                KeyValueUtil.put(REMOTE_SCRIPT_URL, response);
            }
        });
    }

    /**
     * The kept copy of a remote script, or an empty script before one has been fetched.
     */
    public static String getRemoteScript(Context context, String url) {
        return KeyValueUtil.getString(url, "");
    }
}

/*
 * Reads the running app's own package info and application meta-data through the PackageManager,
 * looking both up by the context's package name.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's own version and manifest meta-data.
 */
public class ContextUtil {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // Looking up the context's own package is not expected to fail, so the checked
            // exception is rethrown as an unchecked one.
            throw new IllegalStateException(ex);
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * A string meta-data of the application element, or def when it is not there.
     */
    public static String getMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return def;
            }
            // String.valueOf turns non-string values such as numbers or booleans into text, and a
            // key present with a null value yields the text "null" rather than def.
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException ex) {
            return def;
        }
    }

}

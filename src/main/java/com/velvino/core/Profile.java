package com.velvino.core;

import android.content.Context;

import com.valretro.common.util.SystemUtil;

/**
 * The pro version is a separate app from the store: this app's package name plus ".pro".
 */
public class Profile {

    public static boolean isPro(Context context) {
        return SystemUtil.isPackageInstalled(context, context.getPackageName() + ".pro");
    }
}

/*
 * Shortcuts that pass fixed permission groups to CommonBaseActivity.needPermissions, so every one
 * shares its behaviour: permissions already granted are skipped, the listener fires at once when
 * nothing is missing, and otherwise it waits for the request result.
 */
package com.valretro.common.activity;

import android.Manifest;
import android.os.Build;

/**
 *
 * PermissionUtil
 * 默认描述：
 * 封装一些常用的权限申请操作
 *
 */
public class PermissionUtil {

    //申请访问外部存储空间的权限
    public static void requestExternalStorage(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    //申请访问联系人的权限
    public static void requestContact(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener, Manifest.permission.READ_CONTACTS);
    }

    //定位权限
    public static void requestLocation(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * 申请外部存储制定多媒体数据
     * @param activity
     * @param listener
     */
    public static void requestMediaStoreInsert(CommonBaseActivity activity, PermissionListener listener) {
        // From Android 10 (Q) on, no permission is requested and success is reported at once;
        // earlier versions ask for both read and write external storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listener.onPermissionSuccess();
        } else {
            requestExternalStorage(activity, listener);
        }
    }

}

/*
 * Runs a Handle callback on an activity's UI thread by wrapping it in a Runnable passed to
 * runOnUiThread.
 */
package com.valretro.common.util;

import android.app.Activity;

public class HandlerUtil {

    /**
     * 在UI线程执行操作
     */
    public static void updateUI(Activity activity,Handle handle){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handle.updateUI();
            }
        });
    }

    public interface Handle{
        void updateUI();
    }

}

/*
 * Shows or hides the soft keyboard through InputMethodManager; hide can notify a listener
 * afterwards.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具类
 */
public class KeyboardUtil {

    public interface OnHideListener {
        void onHided();
    }

    public static void show(Activity activity, View view) {
        // showSoftInput acts on the focused view, so focus is requested first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the focused view, then calls the listener on the UI thread.
     */
    public static void hide(Activity activity, OnHideListener listener) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies the window token needed to hide
            // the keyboard.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (listener != null) {
            // Posting runs the listener on a later turn of the view's message queue, after the
            // hide request has been issued.
            view.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHided();
                }
            });
        }
    }

}

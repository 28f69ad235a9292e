/*
 * Keeps a bar's top padding equal to the status bar height, so its content sits below the status
 * bar; the padding is set on construction and again on each configuration change reported by a
 * CommonBaseActivity host.
 */
package com.valretro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.ScreenUtil;

/**
 * 标题栏UI.<br/>
 * 根据状态栏高度自动设置顶部padding，配置变化时重新设置
 */
public class ActionBar extends LinearLayout {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview, no status bar height is read and no listener is
        // registered.
        if(isInEditMode()) return;
        autoSetStatusHeight();

        if(context instanceof CommonBaseActivity){
            ((CommonBaseActivity)context).addOnConfigurationChangedListener(new CommonBaseActivity.OnConfigurationChangedListener() {
                public void onChanged() {
                    autoSetStatusHeight();
                }
            });
        }
    }

    /**
     * 根据状态栏高度设置自身padding
     */
    private void autoSetStatusHeight() {

        int statusBarHeight = ScreenUtil.getStatusBarHeight(getContext(),false);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Only the top padding changes; any top padding set in XML is replaced.
        setPadding(paddingLeft, statusBarHeight, paddingRight, paddingBottom);
    }

}

package com.valretro.juicer.core;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * 按照视图数据渲染单个 JuicerView: jbind 的数据, jvisible 的可见性, jenable 的可用性。
 * A leading "!" negates jvisible / jenable, as ViewModel does when a value changes.
 */
public final class JuicerUtil {

    public static void renderView(JuicerView jview, JSONObject viewdata, boolean canRenderImage) {
        JuicerViewConfig config = jview.getConfig();
        // Without jbind the view keeps what its layout gives it.
        if (config.jbind != null) {
            jview.render(viewdata, canRenderImage);
        }
        View view = (View) jview;
        if (config.jvisible != null) {
            view.setVisibility(isTrue(viewdata, config.jvisible) ? View.VISIBLE : View.GONE);
        }
        if (config.jenable != null) {
            view.setEnabled(isTrue(viewdata, config.jenable));
        }
    }

    /**
     * "key" is the key's boolean value, "!key" its negation; a missing key reads as false.
     */
    private static boolean isTrue(JSONObject viewdata, String expression) {
        boolean value = JSONUtil.getBoolean(viewdata, expression.replace("!", ""), false);
        return expression.charAt(0) == '!' ? !value : value;
    }

}

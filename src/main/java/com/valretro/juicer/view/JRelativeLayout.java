/*
 * Relative layout that takes part in binding only through its config. render ignores the data, and
 * recursiveOnSelect is switched on for each instance created outside the layout editor, where cfg
 * stays null.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JRelativeLayout extends RelativeLayout implements JuicerView {
    private JuicerViewConfig cfg;

    public JRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            cfg = JuicerViewConfig.getInstance(attrs);
            cfg.recursiveOnSelect = true;
        }
    }

    @Override
    public void render(JSONObject data, boolean canRenderImage) {}

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }
}

/*
 * A `LinearLayout` that only carries a `JuicerViewConfig`. `render` does nothing, and outside edit
 * mode the constructor turns on `recursiveOnSelect` in the config.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JLinearLayout extends LinearLayout implements JuicerView {
    private JuicerViewConfig cfg;

    public JLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        if (!isInEditMode()) {
            cfg = JuicerViewConfig.getInstance(attributeSet);

            // Set after `getInstance`, so every instance has the flag on, whatever the attributes
            // say.
            cfg.recursiveOnSelect = true;
        }
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {

    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

}

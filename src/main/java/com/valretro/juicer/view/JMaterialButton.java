/*
 * A `MaterialButton` that carries a `JuicerViewConfig`, read from its XML attributes outside edit
 * mode. `render` is empty, so binding data never changes the button; it takes part only through
 * its config.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JMaterialButton extends MaterialButton implements JuicerView {
    private JuicerViewConfig cfg;

    public JMaterialButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        if (!isInEditMode()) {
            cfg = JuicerViewConfig.getInstance(attributeSet);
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

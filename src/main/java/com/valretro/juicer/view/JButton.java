/*
 * A Button that reads its Juicer configuration from its XML attributes; in the layout editor cfg
 * stays null. render is empty, so bound data never changes the button.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JButton extends Button implements JuicerView {

    private JuicerViewConfig cfg;

    public JButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewConfig.getInstance(attrs);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {
    }
}

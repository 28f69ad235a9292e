/*
 * A GridLayout that reads its Juicer configuration from its XML attributes and sets
 * recursiveOnSelect on it. render is empty, so the layout takes no bound data itself. In the
 * layout editor the configuration is skipped and cfg stays null.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JGridLayout extends GridLayout implements JuicerView {

    private JuicerViewConfig cfg;

    public JGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewConfig.getInstance(attrs);
            this.cfg.recursiveOnSelect = true;
        }
    }

    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {

    }

}

/*
 * A TextView that joins the juicer binding scheme: it reads its config from layout attributes, and
 * render shows the value found in the given JSON under the configured bind path.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JTextView extends TextView implements JuicerView {
    private JuicerViewConfig cfg;

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            cfg = JuicerViewConfig.getInstance(attrs);
        }
    }

    @Override
    public void render(JSONObject data, boolean canRenderImage) {
        // A missing value becomes null and is shown as empty text. Any other value goes through
        // String.valueOf, so a number 3 displays as "3".
        Object value = JSONUtil.getObject(data, cfg.jbind, null);
        this.setText(value == null ? "" : String.valueOf(value));
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }
}

/*
 * An EditText bound to cfg.jbind. render shows the bound value as text, converting a non-string
 * value with String.valueOf and showing an empty field when the value is missing. toFormData
 * stores the trimmed text. validate fails on empty trimmed text and checks optional minimum and
 * maximum lengths from the config.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.FormView;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.ValidateResult;

public class JEditText extends EditText implements JuicerView, FormView {

    private JuicerViewConfig cfg;

    public JEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewConfig.getInstance(attrs);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {
        String text = getText().toString().trim();
        JSONUtil.putString(formData, cfg.jbind, text);
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {
        Object text = JSONUtil.getObject(viewData, cfg.jbind, null);
        setText(text != null ? String.valueOf(text) : "");
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public ValidateResult validate() {
        String text = getText().toString().trim();
        if (text.isEmpty())
            return ValidateResult.newInstance(false, this);
        // A bound of 0 means unset. With min 3 and max 5, "ab" fails, "abcd" passes and "abcdef"
        // fails; length is measured after trimming, so " ab " counts as 2.
        if (getConfig().jvalidateMinLength != 0 && text.length() < getConfig().jvalidateMinLength)
            return ValidateResult.newInstance(false, this);
        if (getConfig().jvalidateMaxLength != 0 && text.length() > getConfig().jvalidateMaxLength)
            return ValidateResult.newInstance(false, this);
        return ValidateResult.newInstance(true, this);
    }
}

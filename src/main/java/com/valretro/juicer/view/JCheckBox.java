/*
 * A CheckBox bound to the cfg.jbind key. render sets the checked state from the view data and
 * falls back to unchecked when nothing is found, toFormData writes the current state back under
 * the same key, and every toggle pushes the new value into the attached ViewModel.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.FormView;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JCheckBox extends CheckBox implements JuicerView, FormView, CompoundButton.OnCheckedChangeListener {

    private JuicerViewConfig cfg;

    public JCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewConfig.getInstance(attrs);
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {
        JSONUtil.putBoolean(formData, cfg.jbind, isChecked());
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {
        // setChecked fires onCheckedChanged when the state actually changes, so rendering a
        // different value also pushes it into the ViewModel.
        setChecked(JSONUtil.getBoolean(viewData, cfg.jbind, false));
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ViewModel vm = cfg.vm;
        // Nothing is written until cfg.vm has been set, or when there is no jbind key to write
        // under.
        if (vm != null && cfg.jbind != null)
            vm.triggerPut(this, cfg.jbind, isChecked);
    }
}

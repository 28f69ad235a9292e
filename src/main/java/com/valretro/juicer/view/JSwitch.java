/*
 * Switch bound to one boolean under its jbind key: render sets it from the data, toFormData writes
 * its state back, and each change is pushed to the view model.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.FormView;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JSwitch extends Switch implements JuicerView, FormView, CompoundButton.OnCheckedChangeListener  {
    private JuicerViewConfig cfg;

    public JSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewConfig.getInstance(attrs);
            JSwitch.this.setOnCheckedChangeListener(JSwitch.this);
        }
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void toFormData(JSONObject data) {
        JSONUtil.putBoolean(data, cfg.jbind, this.isChecked());
    }

    @Override
    public void render(JSONObject data, boolean canRenderImage) {
        // setChecked calls onCheckedChanged when the state changes, so rendering new data also
        // reaches vm.triggerPut.
        this.setChecked(JSONUtil.getBoolean(data, cfg.jbind, false));
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ViewModel vm = cfg.vm;
        // Changes are forwarded only when both a view model and a bind key are set.
        if (vm != null) {
            if(cfg.jbind != null) {
                vm.triggerPut(this, cfg.jbind, isChecked);
            }
        }
    }
}

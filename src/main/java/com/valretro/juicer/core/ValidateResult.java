/*
 * Pairs a form view with whether its check passed; newInstance fills both fields in one call.
 */
package com.valretro.juicer.core;

/**
 * 表单视图的校验结果
 */
public class ValidateResult {
    public boolean valid;
    /**
     * The view that was checked
     */
    public JuicerView jview;

    public static ValidateResult newInstance(boolean valid, JuicerView jview) {
        ValidateResult result = new ValidateResult();
        result.valid = valid;
        result.jview = jview;
        return result;
    }
}

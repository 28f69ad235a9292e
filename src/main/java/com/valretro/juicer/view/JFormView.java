/*
 * A LinearLayout that collects and checks the form fields inside it. checkForm selects the
 * descendant FormViews that have jformfield set, validates the ones with a jvalidateMsg, and
 * copies each passing field into a JSON object. getFormData returns that object, or shows the
 * first failure's message as a toast and returns null. While the view is attached and bound, a
 * low-priority thread reruns checkForm every 300 ms and puts "<jbind>Validate" flags into the
 * ViewModel for each field and for the whole form, writing a flag only when it changes.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.core.FormView;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.LinkedList;
import java.util.List;

public class JFormView extends LinearLayout implements JuicerView {

    private static final String tag = JFormView.class.getSimpleName();

    /**
     * Cleared on detach; together with monitor it ends the poll loop.
     */
    private volatile boolean monitoring = false;

    // The running poll thread. A thread that is no longer this one stops, so a quick re-attach
    // leaves a single monitor.
    private volatile Thread monitor;

    /**
     * Holds the last flag written for each jbind key, so vm.put runs only when a value flips.
     */
    private JSONObject lastMonitor = new JSONObject();

    private JuicerViewConfig cfg;

    public JFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewConfig.getInstance(attrs);
            this.cfg.recursiveOnSelect = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Without a bound key there is no name for the flags, so no monitor starts; the null cfg
        // case is the layout editor.
        if (cfg == null || cfg.jbind == null) return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "表单监控开始");
                // Checked once per pass, so a stop takes effect within about one 300 ms sleep.
                while (monitoring && monitor == Thread.currentThread()) {
                    ViewModel vm = cfg.vm;
                    if (vm != null) {
                        CheckResult cheResult = checkForm();
                        // 校验：各个JuicerView的valid；
                        for (JuicerView jview : cheResult.validViews) {
                            String jbind = jview.getConfig().jbind;
                            boolean lastValid = lastMonitor.getBooleanValue(jbind);
                            // getBooleanValue gives false for an absent key, so containsKey forces
                            // the first write. For key "name", the first valid pass writes
                            // nameValidate=true, and later valid passes write nothing until the
                            // field turns invalid.
                            if (!lastMonitor.containsKey(jbind) || !lastValid) {
                                lastMonitor.put(jbind, true);
                                vm.put(jbind + "Validate", true);
                            }
                        }

                        // 校验：各个JuicerView的invalid；
                        for (JuicerView jview : cheResult.invalidViews) {
                            String jbind = jview.getConfig().jbind;
                            boolean lastValid = lastMonitor.getBooleanValue(jbind);
                            if (!lastMonitor.containsKey(jbind) || lastValid) {
                                lastMonitor.put(jbind, false);
                                vm.put(jbind + "Validate", false);
                            }
                        }

                        // 表单校验：该表单最终的结果的valid
                        boolean lastValid = lastMonitor.getBooleanValue(cfg.jbind);
                        // Same scheme for the form's own key: a write happens on the first pass
                        // and then only when the overall result changes.
                        if (!lastMonitor.containsKey(cfg.jbind) || lastValid != cheResult.isValid) {
                            lastMonitor.put(cfg.jbind, cheResult.isValid);
                            vm.put(cfg.jbind + "Validate", cheResult.isValid);
                            Log.d(tag, "表单验证结果" + cheResult.isValid);
                        }

                    }

                    try {
                        // Interruption is swallowed. The loop ends only once monitoring becomes
                        // false or a newer monitor thread replaces this one.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(tag, "表单监控停止");
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        // monitoring is set before start so the new thread enters its loop, and assigning monitor
        // makes any earlier thread leave on its next check.
        monitoring = true;
        monitor = thread;
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the flag is cleared; the thread sees it after its current sleep.
        monitoring = false;
    }

    public JSONObject getFormData() {
        CheckResult cheResult = checkForm();

        if (cheResult.isValid) {
            return cheResult.formData;
        } else {
            // isValid is false only when invalidViews is non-empty, so get(0) is the first failing
            // field in selection order, and its jvalidateMsg is shown.
            Toast.makeText(getContext(), cheResult.invalidViews.get(0).getConfig().jvalidateMsg, Toast.LENGTH_SHORT).show();
            return null;
        }

    }

    private CheckResult checkForm() {
        CheckResult cheResult = new CheckResult();
        List<FormView> formViews = Juicer.selectFormViews(this);

        for (FormView fv : formViews) {
            boolean valid = true;

            // Fields without jformfield are neither validated nor included in formData.
            if (!fv.getConfig().jformfield) continue;

            // Fields without jvalidateMsg skip validate and are always copied into formData.
            if (fv.getConfig().jvalidateMsg != null) {
                ValidateResult vr = fv.validate();
                if (vr.valid) {
                    cheResult.validViews.add((JuicerView) fv);
                } else {
                    cheResult.invalidViews.add(vr.jview);
                    valid = false;
                }
            }

            // An invalid field's value is left out of formData.
            if (valid)
                fv.toFormData(cheResult.formData);
        }
        // A form with no qualifying fields counts as valid and has empty formData.
        cheResult.isValid = cheResult.invalidViews.isEmpty();
        return cheResult;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {

    }


    /**
     * Outcome of one checkForm pass, read by both getFormData and the monitor thread.
     */
    public static final class CheckResult {
        public boolean isValid = false;
        public List<JuicerView> validViews = new LinkedList<JuicerView>();
        public List<JuicerView> invalidViews = new LinkedList<JuicerView>();
        public JSONObject formData = new JSONObject();
    }
}

package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONObject;

/**
 * 表单视图，负责把视图中的输入写入表单数据
 *
 *
 */
public interface FormView {
    /**
     * 判定表单视图的输入是否有效
     *
     * @return
     */
    public ValidateResult validate();

    /**
     * 表单视图的数值存储到视图数据
     *
     * @param viewdata
     */
    public void toFormData(JSONObject viewdata);

    /**
     * 该表单视图的配置信息
     *
     * @return
     */
    public JuicerViewConfig getConfig();
}

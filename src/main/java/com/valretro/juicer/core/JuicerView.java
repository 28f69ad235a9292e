package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONObject;

/**
 * Juicer 框架中的视图
 *
 *
 */
public interface JuicerView {
    /**
     * 按照 viewdata 渲染该视图。
     *
     * @param viewdata
     * @param canRenderImage
     */
    public abstract void render(JSONObject viewdata, boolean canRenderImage);

    /**
     * 该 Juicer 视图的配置信息
     * @return
     */
    public abstract JuicerViewConfig getConfig();
}

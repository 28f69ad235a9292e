package com.webapp.bridge;

import com.alibaba.fastjson.JSONObject;
import com.webapp.core.WebappView;

/**
 * 一个原生方法: js 以 method 名调用, param 为参数, callback 为接收返回值的 js 回调名
 */
public interface JsInvoker {

    void run(WebappView webappView, JSONObject param, String callback);
}

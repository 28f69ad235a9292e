/*
 * Receives native calls from page JavaScript. execute parses a JSON string into method, param and
 * callback, looks up the method in PlusNative's invoker map and, when one exists, runs it on the
 * UI thread against the owning WebappView; unknown methods get no reply.
 */
package com.webapp.bridge;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.HandlerUtil;
import com.webapp.core.WebappView;

/**
 * 给js注入原生api
 */
public class JsBridge {

    protected WebappView webappView;

    public JsBridge(WebappView webappView) {
        this.webappView = webappView;
    }

    /**
     * 执行原生方法
     */
    @JavascriptInterface
    public void execute(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String method = jsonObject.getString("method");
        final JSONObject param = jsonObject.getJSONObject("param");
        final String callback = jsonObject.getString("callback");
        final JsInvoker invoker = PlusNative.getInvoker(method);
        if (invoker != null) {
            // JavascriptInterface methods are called on a WebView background thread, so the
            // invoker is handed to the UI thread before it touches views or dialogs.
            HandlerUtil.updateUI(webappView.getActivity(), new HandlerUtil.Handle() {
                @Override
                public void updateUI() {
                    invoker.run(webappView, param, callback);
                }
            });
        }
    }
}

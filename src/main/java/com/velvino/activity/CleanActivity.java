/*
 * Clears the browsing data picked by the checkboxes: saved history, cookies, form data, web
 * storage and the HTTP cache. A temporary WebView is created only to reach the per-WebView clear
 * methods, and it is destroyed at the end.
 */
package com.velvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.valretro.R;
import com.velvino.core.BaseProxyActivity;
import com.velvino.entity.History;

public class CleanActivity extends BaseProxyActivity {
    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, CleanActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean);
    }

    public void cleanData(View view) {
        WebView webview = new WebView(getContext());
        // 清除历史记录
        if (getView(R.id.history, CheckBox.class).isChecked()) {
            History.clear();
            // clearHistory on a fresh WebView only affects that view's back and forward list.
            // Saved entries are removed by History.clear.
            webview.clearHistory();
        }
        // 清除Cookie
        if (getView(R.id.cookie, CheckBox.class).isChecked()) {
            // The null argument means no completion callback is requested.
            CookieManager.getInstance().removeAllCookies(null);
        }
        // 清除表单数据
        if (getView(R.id.formData, CheckBox.class).isChecked()) {
            webview.clearFormData();
        }
        // 清除Local Storage数据
        if (getView(R.id.localStorage, CheckBox.class).isChecked()) {
            WebStorage.getInstance().deleteAllData();
        }
        // 清除缓存
        if (getView(R.id.cache, CheckBox.class).isChecked()) {
            // The cache is shared by the whole application, so this clears it for every WebView.
            // The true argument also removes the cached files on disk.
            webview.clearCache(true);
        }
        webview.destroy();
        // The toast appears whichever boxes were ticked, even when none were.
        Toast.makeText(getContext(), "Clean finish", Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows one webapp page in its own screen. openUrl resolves a URL to webapp info through
 * WebappContext and starts this activity with the URL in the "url" extra, and onCreate resolves it
 * again. In dev mode, or when there is no local app file, the package is downloaded first, with
 * its percent shown in the loading layout. renderWebappView then takes a view from WebappViewPool,
 * injects the context script, switches to the URL and attaches the view. The webappView field
 * stays null until the pool delivers a view; until then, broadcasts, resume and pause are skipped,
 * and the back key simply finishes.
 */
package com.webapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.util.ContextUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.SystemUtil;
import com.webapp.R;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.OnWebappViewListener;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappInfo;
import com.webapp.core.WebappView;
import com.webapp.core.WebappViewPool;

public class WebappActivity extends CommonBaseActivity {

    private static final String tag = WebappActivity.class.getName();

    private WebappInfo webappInfo; // webapp信息
    /**
     * Set only in renderWebappView's onFinish and cleared in onDestroy, so every use outside that
     * callback checks it for null first.
     */
    private WebappView webappView; // webapp
    private View loadingLayout;
    private TextView progressTxt;

    /**
     * The first onResume comes right after onCreate, so skipping it means the page's resume event
     * fires only when returning to a screen already shown.
     */
    private boolean firstOnResume = true;

    /**
     * The URL is resolved before starting so an unknown webapp only shows a toast instead of
     * opening a screen that would finish at once; newTask true replaces the intent's flags with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void openUrl(Activity activity, String url, boolean newTask) {
        WebappInfo webappInfo = WebappContext.getWebappInfo(activity, url);
        if (webappInfo != null) {
            Intent intent = new Intent(activity, WebappActivity.class);
            intent.putExtra("url", url);
            if (newTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "network error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_webapp_activity);
        // This repeats the lookup openUrl made; a null result is handled below, after the title
        // has been set.
        webappInfo = WebappContext.getWebappInfo(this, getIntent().getStringExtra("url"));

        addEventHandler(new EventHandler<BroadcastEvent>() {
            @Override
            public void onEventPost(final BroadcastEvent e) {
                // The event can arrive off the UI thread, so it is moved there first. e.msg is
                // serialized twice: toJSONString gives its JSON text and JSON.toJSONString quotes
                // that text. For example, {"a":1} reaches the page as the string "{\"a\":1}".
                HandlerUtil.updateUI(WebappActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI() {
                        // 消息以字符串字面量传入js
                        String js = "if(window.plus){" +
                                "window.plus.broadcast._onBroadcastReceive(" + JSON.toJSONString(e.msg.toJSONString()) + ");" +
                                "}";
                        if (webappView != null) { // webapp仍在下载或渲染时没有页面接收
                            webappView.evaluateJavascript(js, null);
                        }
                    }
                });
            }
        });

        loadingLayout = findViewById(R.id.loading);
        progressTxt = findViewById(R.id.progress);
        TextView titleView = loadingLayout.findViewById(R.id.title);
        if (webappInfo != null) {
            titleView.setText(webappInfo.getName());
        } else {
            titleView.setText("Webapp");
        }
        if (webappInfo == null) { // 未找到webapp信息
            Toast.makeText(this, "network error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Dev mode always downloads again. clearCache(true) on a throwaway WebView clears the
        // app's WebView cache, and the view pool is emptied, so no stale content is reused.
        if (WebappContext.getWebappSpi().isDev()) { // 调试模式
            WebView tempWebView = new WebView(this);
            tempWebView.clearCache(true);
            tempWebView.destroy();
            WebappViewPool.clear(); // 清空缓存
            downloadWebapp();
        } else { // 正式模式
            // In release mode an existing app file is rendered directly, with no download step.
            if (webappInfo.getAppFile(this).exists()) { // 文件已存在
                Log.d(tag, "webapp本地已存在, 直接渲染");
                renderWebappView();
            } else { // 文件未存在
                Log.d(tag, "webapp本地不存在, 开始下载");
                downloadWebapp();
            }
        }
    }

    /**
     * Listener callbacks update the percent text and render once the download completes. On
     * failure only a toast appears, and the loading layout stays visible with the last percent.
     */
    private void downloadWebapp() {
        loadingLayout.setVisibility(View.VISIBLE);
        webappInfo.download(this, new DownloadUtil.DownloadListener() {
            @Override
            public void onStart() {
                Log.d(tag, "开始下载:" + webappInfo.getHttpUrl());
            }

            @Override
            public void onProgress(long current, long total, int percent) {
                progressTxt.setText(percent + "%");
            }

            @Override
            public void onComplete() {
                Log.d(tag, "下载完成");
                renderWebappView();
            }

            @Override
            public void onFailed(int errorCode, String message) {
                Log.d(tag, "下载失败");
                Toast.makeText(WebappActivity.this, "network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When the pool already has an idle view for this webapp, the loading layout is hidden at
     * once; otherwise it stays up until onFinish.
     */
    private void renderWebappView() {
        if (WebappViewPool.hasIdle(webappInfo)) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        WebappViewPool.get(this, webappInfo, new OnWebappViewListener() {
            @Override
            public void onFinish(WebappView webappView) {
                // Assigning the field here is what enables the broadcast, back, resume and pause
                // handling in this class.
                WebappActivity.this.webappView = webappView;
                webappView.setActivity(WebappActivity.this);
                // 注入context
                String contextJs = FileUtil.readAssetsFileToString(WebappActivity.this, "webapp_context.js");
                // Placeholders are replaced as plain text; for example, version code 12 with night
                // mode off puts 12 and false into the script.
                contextJs = contextJs.replace("\n", "");
                contextJs = contextJs.replace("${versionCode}", ContextUtil.getVersionCode(WebappActivity.this) + "");
                contextJs = contextJs.replace("${versionName}", ContextUtil.getVersionName(WebappActivity.this));
                contextJs = contextJs.replace("${isNightMode}", SystemUtil.isNightMode(WebappActivity.this) + "");
                webappView.evaluateJavascript(contextJs, null);

                // 切换页面
                webappView.changePage(getIntent().getStringExtra("url"));

                // webappView添加到指定父容易
                RelativeLayout contentView = findViewById(R.id.contentView);
                // Index 0 places the view below any existing children of contentView, filling the
                // whole container.
                contentView.addView(webappView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared after destroy so no later callback can reach a destroyed view.
        if (webappView != null) {
            webappView.destroy();
            webappView = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (webappView != null) {
            // The page is asked first, and only the exact result "true" keeps the screen open; any
            // other value, including "null", finishes it.
            webappView.evaluateJavascript("window.plus.event._onBackPressed();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if(!"true".equals(value)) { // 当接口没有处理事件时
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstOnResume) {
            firstOnResume = false;
        } else {
            if (webappView != null) {
                // This undoes the WebView.onPause from onPause, then tells the page through
                // plus.event._onResume when window.plus exists.
                webappView.getWebView().onResume();
                String js = "if(window.plus){" +
                        "window.plus.event._onResume();" +
                        "}";
                webappView.evaluateJavascript(js, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused on every pause but resumed only from the second onResume on; the
        // first onResume follows creation, before any pause.
        if (webappView != null) {
            webappView.getWebView().onPause();
        }
    }
}

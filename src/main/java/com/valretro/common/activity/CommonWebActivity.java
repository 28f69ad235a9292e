/*
 * Shows the URL passed in the "url" extra inside a WebView. startActivity maps app-relative paths
 * onto the assets folder, and onCreate binds the layout's WebView and full-screen container. init
 * configures settings and clients, and only then is the page loaded. When a page requests a custom
 * view such as full-screen video, the WebView is hidden and that view fills fullContainer in
 * landscape until the page hides it. Back steps through the WebView's history before closing, and
 * onDestroy destroys the WebView.
 */
package com.valretro.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valretro.common.R;
import com.valretro.common.util.SystemUtil;

/**
 *
 * CommonWebActivity
 * 默认描述：
 * 可以用于显示 html 网址
 *
 */
public class CommonWebActivity extends CommonBaseActivity {
    private static final String tag = "CommonWebActivity";
    private FrameLayout fullContainer;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * System UI flags saved by fullScreen and restored by quitFullScreen.
     */
    private int systemUiVisibility;
    private WebView webview;

    public static void startActivity(Context context, String url) {
        if(url.startsWith("/")) {
            url = "file:///android_asset" + url;
        }
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_web);
        this.fullContainer = getView(R.id.fullContainer, FrameLayout.class);
        this.webview = getView(R.id.webview, WebView.class);

        // init runs before loadUrl so the settings and clients already apply to the first page
        // load.
        init();
        String url = getIntent().getStringExtra("url");
        webview.loadUrl(url);
    }

    private void init() {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        settings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        // 是否允许通过file url加载的Javascript读取本地文件，默认值 false
        // 仅对应用自带的 assets 页面开启
        boolean assetPage = isAssetUrl(getIntent().getStringExtra("url"));
        // Both file-URL access flags are enabled only when isAssetUrl accepts the same extra that
        // is loaded later.
        settings.setAllowFileAccessFromFileURLs(assetPage);
        // 是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)，默认值 false
        settings.setAllowUniversalAccessFromFileURLs(assetPage);
        //设置 WebView 加载网页资源
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setAppCacheEnabled(false);//不使用缓存
        settings.setGeolocationEnabled(true);  //执行地理定位
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true); //设置适应Html5的DOM Storage
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        //是否允许黑暗模式
        if (Build.VERSION.SDK_INT >= 29) {
            // Forced dark follows SystemUtil.isNightMode; the setting exists only from API 29,
            // hence the version check.
            settings.setForceDark(SystemUtil.isNightMode(this) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }

        webview.setWebChromeClient(new WebChromeClient(){
            //alert消息框拦截
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert text becomes a toast, cancel completes the page's alert() call, and
                // returning true stops the WebView from showing its own dialog.
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks each console message as handled after it is logged under
                // the class tag.
                Log.d(tag, "WebView日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                return true;
            }

            //全屏处理,用于视频播放
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // fullScreen saves the current system UI flags before the custom view appears, so
                // onHideCustomView can restore them.
                fullScreen();
                fullScreenCallback = callback;
                webview.setVisibility(View.GONE);
                // -1 for width and height is MATCH_PARENT, so the custom view fills the container.
                fullContainer.addView(view, -1, -1);
                fullContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideCustomView() {
                quitFullScreen();
                fullContainer.removeAllViews();
                fullContainer.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
                // The callback is cleared after notifying so a repeated hide does not notify
                // twice.
                if (fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
            }
        });

        webview.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CommonWebActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    //是否为应用 assets 目录下的页面
    private static boolean isAssetUrl(String url) {
        return url != null && url.startsWith("file:///android_asset/") && !url.contains("..");
    }

    //设置全屏
    private void fullScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        final View decorView = getWindow().getDecorView();
        systemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void quitFullScreen() {
        // Orientation goes to sensor portrait rather than to whatever was requested before full
        // screen, while the UI flags come back from the saved value.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    //后退操作
    @Override
    public void onBackPressed() {
        // webview is null after onDestroy, hence the check.
        if(webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webview != null) {
            // Nulled after destroy so later calls such as onBackPressed skip the destroyed view.
            webview.destroy();
            webview = null;
        }
    }
}

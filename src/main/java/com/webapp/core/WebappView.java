/*
 * A FrameLayout that inflates a layout holding a WebView and a full-screen container, configures
 * the WebView, and runs one webapp page inside it. The chrome client shows alerts as toasts, sends
 * console output to the log, swaps the WebView for a full-screen video view and its container, and
 * routes file picking through the host activity. The page client serves the preload URL from the
 * local file and fires the one-shot callback given to loadWebapp when the page finishes or the
 * host lookup fails. The activity is held weakly and must be set with setActivity before full
 * screen, file choosing or evaluateJavascript can work. After destroy, the WebView reference is
 * null.
 */
package com.webapp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.webapp.R;
import com.webapp.bridge.JsBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebappView extends FrameLayout {

    private static final String tag = WebappView.class.getSimpleName();

    /**
     * Set in init and cleared by destroy; it stays null in layout-editor preview.
     */
    private WebView webview;
    private FrameLayout fullContainer;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Saved by fullScreen and restored by quitFullScreen, so the two must be called in that order.
     */
    private int systemUiVisibility;

    /**
     * A weak reference lets an idle pooled view outlive its activity without keeping that activity
     * in memory.
     */
    private WeakReference<CommonBaseActivity> activityWeakReference;
    private WebappInfo webappInfo;
    /**
     * One-shot: whichever of page-finished or host-lookup-failure comes first calls it and then
     * sets it to null, so it fires at most once per loadWebapp.
     */
    private Callback onFinishListener;
    private volatile boolean ignoreSSLError = false;

    public WebappView(@NonNull Context context) {
        super(context);
        init();
    }

    public WebappView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Like the other constructors, this one passes only context and attrs to the superclass and
     * then runs init.
     */
    public WebappView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        init();
    }

    public WebappView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        init();
    }

    private void init() {

        // In the layout-editor preview nothing is inflated, so webview and fullContainer stay
        // null.
        if (isInEditMode()) {
            return;
        }

        // Inflated with no parent and then added with match-parent size; findViewById then looks
        // up the child views through this FrameLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lib_webapp_view,null);
        addView(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

        webview = findViewById(R.id.webview);
        fullContainer = findViewById(R.id.fullContainer);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Dark mode follows the system night setting at construction time only, and only on
            // API 29 and above.
            webSettings.setForceDark(SystemUtil.isNightMode(getContext()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Cancelling the result makes the page's alert() return at once without the
                // WebView's own dialog; returning true marks the alert as handled.
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.log(tag, "Webapp日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                // Returning true keeps the WebView from logging the message a second time itself.
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // fullScreen runs first and needs the activity; the callback is kept so
                // onHideCustomView can tell the WebView the custom view is gone.
                fullScreen();
                fullScreenCallback = callback;
                webview.setVisibility(GONE);
                fullContainer.setVisibility(VISIBLE);
                fullContainer.addView(view);
            }

            @Override
            public void onHideCustomView() {
                quitFullScreen();
                // The callback is notified and cleared before the container is emptied, so a
                // repeated hide does not notify it twice.
                if (fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
                fullContainer.removeAllViews();
                fullContainer.setVisibility(GONE);
                webview.setVisibility(VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Returning true commits to answering filePathCallback later; on cancel, passing
                // null still completes the pending request. The activity must have been set,
                // because the chooser is launched through it.
                FileChooserUtil.chooseFile(getActivity(), new FileChooserUtil.OnFileChooseListener() {
                    @Override
                    public void onChoose(Uri uri, String displayName, long size) {
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    }

                    @Override
                    public void onCancel() {
                        filePathCallback.onReceiveValue(null);
                    }
                });

                return true;
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return BitmapFactory.decodeResource(getResources(), R.drawable.lib_webapp_video_poster);
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Favicon navigations are dropped.
                if (url.contains("favicon.ico")) {
                    return true;
                }

                // Links open inside this same WebView, and because the method always returns true,
                // any other URL is not loaded at all.
                if (StringUtil.isLink(url)) {
                    view.loadUrl(url);
                }

                return true;
            }

            /**
             * 通过拦截请求加载本地缓存文件
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Inline data: URLs skip interception.
                if(url.startsWith("data:")){
                    return super.shouldInterceptRequest(view, request);
                }
                //应该拦截webapp请求
                Log.d(tag, "拦截请求:" + url);
                // Only a request exactly equal to the preload URL is answered from the local file;
                // everything else, including that URL when the file is missing, goes to the
                // network. webappInfo is set by loadWebapp before it starts loading.
                if (url.equals(webappInfo.getPreloadUrl())) {
                    WebResourceResponse webResourceResponse = webappInfo.getWebResourceResponse(getContext());
                    if (webResourceResponse != null) {
                        Log.d(tag, "WebappView已加载本地webapp, WebResourceResponse创建完成");
                        return webResourceResponse;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This is the success path of the one-shot callback; WebappViewPool relies on it
                // to hand out or keep the view.
                if (onFinishListener != null) {
                    onFinishListener.callback(WebappView.this);
                    onFinishListener = null;
                    Log.d(tag, "webappview预加载成功");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d(tag, "Webapp错误日志: " + error.getDescription().toString());
                // Only a DNS failure ends the preload early; the callback then still receives this
                // view, so a pooled view may hold an unloaded page. Other error codes wait for
                // onPageFinished.
                if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                    if (onFinishListener != null) {
                        onFinishListener.callback(WebappView.this);
                        onFinishListener = null;
                        Log.d(tag, "webappview预加载失败");
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                if (ignoreSSLError) {
                    handler.proceed();
                    return;
                }

                if (CommonBaseApplication.isActivityForegound(getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                    String message = "SSL Certificate error. Do you want to continue anyway?";
                    builder.setMessage(message);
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
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });

        // Exposes the bridge to page scripts under the global name PlusNative.
        webview.addJavascriptInterface(new JsBridge(this), "PlusNative");
    }

    public WebView getWebView() {
        return webview;
    }

    public void setIgnoreSSLError(boolean ignoreSSLError) {
        this.ignoreSSLError = ignoreSSLError;
    }

    /**
     * Safe to call twice; evaluateJavascript calls queued before destroy find webview null and
     * skip their script.
     */
    public void destroy() {
        if (webview != null) {
            webview.destroy();
            webview = null;
        }

        Log.d(tag, "销毁WebappView");
    }

    /**
     * The URI must contain '#', otherwise indexing [1] throws; for …/index.html#/detail the page
     * receives "/detail". This also turns on the scrollbar with a 48 dp top inset.
     */
    public void changePage(String uri) {
        setScrollbarStyle(true, 48, 0);
        evaluateJavascript("window._renderPage('" + uri.split("#")[1] + "');", null);
    }

    /**
     * 加载WebappView
     */
    public void loadWebapp(final WebappInfo webappInfo, final Callback callback) {
        // The listener and the info are stored before loadUrl because the page callbacks and the
        // interceptor read them.
        Log.d(tag, "WebappView开始加载" + webappInfo.getPreloadUrl());
        this.onFinishListener = callback;
        this.webappInfo = webappInfo;
        this.webview.loadUrl(webappInfo.getPreloadUrl());
    }

    public void evaluateJavascript(final String javascript, final ValueCallback<String> resultCallback) {
        // Posts the script to the UI thread through the activity; the null check covers a destroy
        // that happens between posting and running.
        HandlerUtil.updateUI(getActivity(), new HandlerUtil.Handle() {
            @Override
            public void updateUI() {
                if (webview != null) {
                    webview.evaluateJavascript(javascript, resultCallback);
                }
            }
        });
    }

    public CommonBaseActivity getActivity() {
        return activityWeakReference != null ? activityWeakReference.get() : null;
    }

    public void setActivity(CommonBaseActivity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    @SuppressLint("WrongConstant")
    public void setScrollbarStyle(boolean verticalScrollBarEnabled, int paddingTopDP, int paddingBottomDP) {
        // Builds a 4 dp wide translucent grey thumb, inset from the top and bottom by the given dp
        // values (changePage passes 48 and 0). API 29 and above has a public setter; older
        // versions reach View's internal scroll cache by reflection, and if that fails the error
        // is only printed and the default thumb remains.
        if (verticalScrollBarEnabled) {
            webview.setVerticalScrollBarEnabled(true);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor("#55555555"));
            LayerDrawable drawable = new LayerDrawable(new Drawable[]{gradientDrawable});
            drawable.setLayerInsetTop(0, PixUtil.dip2px(getContext(), paddingTopDP));
            drawable.setLayerInsetBottom(0, PixUtil.dip2px(getContext(), paddingBottomDP));
            drawable.setLayerWidth(0, PixUtil.dip2px(getContext(), 4.0F));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                webview.setVerticalScrollbarThumbDrawable(drawable);
            } else {
                try {
                    Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
                    mScrollCacheField.setAccessible(true);

                    Object mScrollCache = mScrollCacheField.get(webview);
                    Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
                    scrollBarField.setAccessible(true);

                    Object scrollBar = scrollBarField.get(mScrollCache);
                    Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", new Class[]{Drawable.class});
                    method.setAccessible(true);

                    method.invoke(scrollBar, drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            webview.setVerticalScrollBarEnabled(false);
        }
    }

    private void fullScreen() {
        // Needs setActivity to have been called, or getActivity returns null and this throws. The
        // current UI flags are saved before the immersive flags replace them.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // 隐藏状态栏
        View currentView = getActivity().getWindow().getDecorView();
        systemUiVisibility = currentView.getSystemUiVisibility();

        //设置全屏
        currentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void quitFullScreen() {
        // Always returns to portrait rather than to the orientation in use before full screen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View currentView = getActivity().getWindow().getDecorView();
        currentView.setSystemUiVisibility(systemUiVisibility);
    }

}

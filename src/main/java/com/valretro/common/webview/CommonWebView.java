/*
 * WebView that initWebView configures from a WebConfig and that reports page events to a
 * WebViewListener. initWebView must run before loading or destroying, because loadUrl, destroy and
 * applySettings read the config and listener fields; the context must be an Activity, since
 * handlers cast it. The chrome client handles JavaScript dialogs, popup windows, fullscreen video,
 * geolocation and file picking. The web view client tracks load state, shows and fades a loading
 * view, injects the common_webview.js asset after a page commits or finishes, and filters requests
 * and navigations through listener.isAdUrl, recording them in a RequestMonitor when enabled.
 * pageLoaded gates selectMedias, and a JsBridge is exposed to pages as __native__.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.AnimUtils;
import com.valretro.common.util.AssetUtils;
import com.valretro.common.util.Callback;
import com.valretro.common.util.DialogUtils;
import com.valretro.common.util.FileChooserUtils;
import com.valretro.common.util.KeyboardUtils;
import com.valretro.common.util.LogUtils;
import com.valretro.common.util.PermissionUtils;
import com.valretro.common.util.ShareUtils;
import com.valretro.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;

import lib.res.common.Ids;
import lib.res.common.Layouts;
import lib.res.common.Styles;

public class CommonWebView extends WebView {

    private static final String TAG = CommonWebView.class.getSimpleName();
    private WebConfig config;
    private WebViewListener listener;
    /**
     * Stored by onShowCustomView and cleared by onHideCustomView after it tells WebView the
     * fullscreen view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Decor view UI flags captured before entering fullscreen and restored on exit.
     */
    private int savedSystemUiVisibility;
    /**
     * Set true at 100% progress, on commit-visible or on finish, and false at page start; volatile
     * so a read from another thread sees the latest write.
     */
    private volatile boolean pageLoaded;
    /**
     * Receives intercepted requests only while config enables monitoring; reload clears it.
     */
    private RequestMonitor requestMonitor = new RequestMonitor();

    /**
     * Stored by selectMedias; this class neither dismisses this dialog nor invokes the callback
     * itself.
     */
    protected Dialog loadingDialog;
    protected Callback<JSONObject> callback;

    /**
     * True while a fade-out of the loading view is running, so repeated hide requests don't start
     * a second animation.
     */
    private volatile boolean loadingVisibilityPending = false;

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the settings that come from config. It runs at the end of initWebView and again on
     * each onResume, so config changes take effect when the view resumes. Incognito turns off
     * saved passwords, form data, database, app cache and DOM storage, overriding the true values
     * initWebView set earlier.
     */
    private void applySettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(!config.isBlockPopup());
        settings.setTextZoom(config.getTextZoom());
        // Desktop mode uses the fixed user agent literal below instead of config.getUserAgent.
        settings.setUserAgentString(config.isDesktopMode()
                ? "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36"
                : config.getUserAgent(getContext()));
        // Force dark exists from API 29. "Dark" and "Light" force it on or off, and any other
        // value follows ShareUtils.isDarkMode.
        if (ShareUtils.getSdkInt() >= 29) {
            switch (config.getDarkMode()) {
                case "Dark":
                    settings.setForceDark(WebSettings.FORCE_DARK_ON);
                    break;
                case "Light":
                    settings.setForceDark(WebSettings.FORCE_DARK_OFF);
                    break;
                default:
                    settings.setForceDark(ShareUtils.isDarkMode(getContext()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
                    break;
            }
        }
        settings.setSavePassword(!config.isIncognito());
        settings.setSaveFormData(!config.isIncognito());
        settings.setDatabaseEnabled(!config.isIncognito());
        settings.setAppCacheEnabled(!config.isIncognito());
        settings.setDomStorageEnabled(!config.isIncognito());
    }

    // Strips the quotes around a JSON string value returned by evaluateJavascript
    private String unquote(String value) {
        // Empty input and the literal "null", which evaluateJavascript returns for a null or
        // undefined result, both map to null.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        if ("null".equals(value)) {
            return null;
        }
        // Only one outer pair of quotes is removed and inner escapes are kept, so "\"landscape\""
        // becomes landscape.
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Shows the loading view that config provides, or fades it out, and does nothing if there is
     * none. Showing is immediate and only acts on a GONE view, so an INVISIBLE view stays hidden.
     * Hiding fades out over 300 ms and only starts from VISIBLE.
     */
    private void setLoadingVisible(boolean visible) {
        final View view = config.getLoadingView(this);
        if (view == null) {
            return;
        }
        if (visible) {
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(VISIBLE);
            }
        } else {
            if (view.getVisibility() == View.VISIBLE) {
                // A show request during the fade finds the view still VISIBLE and does nothing, so
                // the fade still ends with GONE.
                if (loadingVisibilityPending) {
                    return;
                }
                loadingVisibilityPending = true;
                AnimUtils.fadeOut(view, 300, false, new AnimUtils.OnEndListener() {
                    @Override
                    public void onEnd(Animation animation) {
                        view.setVisibility(GONE);
                        loadingVisibilityPending = false;
                    }
                });
            }
        }
    }

    @Override
    public void destroy() {
        // In incognito, session cookies are removed before teardown; persistent cookies remain.
        if (config.isIncognito()) {
            CookieManager.getInstance().removeSessionCookies(null);
        }
        super.destroy();
    }

    @Override
    public void evaluateJavascript(@NonNull String script, @Nullable ValueCallback<String> resultCallback) {
        // Newlines are removed before evaluation, so any script passed here must stay valid on one
        // line; a // comment would hide everything after it.
        if (script == null) {
            return;
        }
        super.evaluateJavascript(script.replace("\n", ""), resultCallback);
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    protected WebViewListener getListener() {
        return listener;
    }

    public void selectMedias(String js, Callback<JSONObject> callback) {
        // Works only after the page has loaded. It stores the callback, shows a loading dialog and
        // runs one script made of the common_webview.js asset, the caller's js, and then a call to
        // window.__webview__.selectMedias(). Before the page loads it only shows a toast.
        if (isPageLoaded()) {
            this.callback = callback;
            this.loadingDialog = DialogUtils.createLoading((Activity) getContext(), "loading", true, null);
            DialogUtils.show(loadingDialog);
            js = AssetUtils.readText(getContext(), "common_webview.js") + js;
            evaluateJavascript(js + "window.__webview__.selectMedias();", null);
        } else {
            Toast.makeText(getContext(), "please wait page load finish", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores config and listener, sets the fixed WebSettings, and installs the chrome client, web
     * view client, download and long-click listeners and the __native__ bridge. It calls
     * applySettings last, so config-driven values override the fixed ones set here.
     */
    public void initWebView(WebConfig config, final WebViewListener listener) {
        this.config = config;
        this.listener = listener;

        // 第三方cookie问题 for webview
        CookieManager.getInstance().setAcceptThirdPartyCookies(CommonWebView.this, true);
        // Starts at a 25 percent scale, together with the wide viewport and overview mode set
        // below.
        this.setInitialScale(25);

        WebSettings settings = getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // Pages loaded from file URLs can't use scripts to read other file URLs or cross-origin
        // content.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        // 启动地理定位
        settings.setGeolocationEnabled(true);
        // 允许JavaScript
        settings.setJavaScriptEnabled(true);
        // 启用数据库
        settings.setDatabaseEnabled(true);
        // 是否使用HTML5的DOM存储功能
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);

        // 可缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(config.isMediaRequiresGesture());
        // Needed for onCreateWindow to be called for window.open and target links.
        settings.setSupportMultipleWindows(true);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(16);

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                // The closing window argument is ignored; only the listener is told.
                listener.onCloseWindow();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    LogUtils.error(TAG, "WebView日志: " + cm.message() + "  " + cm.sourceId() + " " + cm.lineNumber());
                } else {
                    LogUtils.debug(TAG, "WebView日志: " + cm.message());
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // Windows not opened by a user gesture are refused, so script-only popups get no
                // WebView.
                if (!isUserGesture) {
                    return false;
                }

                WebView newWebView;
                // Dialog requests open in a WebDialog. Other requests ask the listener for a
                // WebView and tag it as a popup; a CommonWebView's shouldOverrideUrlLoading reads
                // that tag to call onBlocked on ad navigations.
                if (isDialog) {
                    WebDialog dialog = new WebDialog(getContext());
                    dialog.show();
                    newWebView = dialog.getWebView();
                } else {
                    newWebView = listener.createWindow();
                    WebViewTag webViewTag = new WebViewTag();
                    webViewTag.popup = true;
                    newWebView.setTag(webViewTag);
                }

                // The new WebView is handed back through the message's transport, and the message
                // must be sent before WebView loads the popup into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            //if request some privileged resources(eg:Location hardware), we need to request user for these permissions (like web-view in android browser)
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Requires a BaseActivity context. The grant callback is invoked only when
                // location permission is granted, and a denial invokes nothing here.
                PermissionUtils.requestLocation((BaseActivity) getContext(), new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean granted) {
                        // retain=false, so the grant applies to this request and is not remembered
                        // for the origin.
                        if (granted) {
                            //允许位置共享
                            callback.invoke(origin, true, false);
                        }
                    }
                });
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onHideCustomView() {
                // 如果用户需要处理网页中的视频，则大多数网站都使用HTML5 "video"标签，设置setWebViewClient()和WebChromeClient之后即支持网页中原生视频了。
                // 当用户点击视频按钮(进入全屏)，WebChromeClient将调用onShowCustomView(View view,CustomViewCallback callback)回调。
                // 这通常意味着，WebView被设置为全屏，视频播放器也被显示在这个屏幕上。
                // 任何时候，用户点击返回按钮，WebChromeClient将调用onHideCustomView()回调，所以WebChromeClient可以隐藏视频。
                ViewGroup customView = config.getFullscreenContainer();
                // Exiting fullscreen undoes onShowCustomView. It shows this view again, locks the
                // activity to sensor portrait, empties and hides the container, notifies WebView
                // and restores the saved UI flags. Nothing happens when config has no fullscreen
                // container.
                if (customView != null) {
                    CommonWebView.this.setVisibility(View.VISIBLE);
                    Activity activity = (Activity) getContext();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    // onHideCustomView()回调移除网页视频图像中用的自定义View。
                    customView.setVisibility(View.GONE);
                    customView.removeAllViews();

                    // Cleared after use so a second hide does not notify WebView twice.
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                    activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The result is cancelled right after the dialog is shown, so page script resumes
                // without waiting for the user.
                DialogUtils.alert((Activity) getContext(), message);
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The result stays pending until the user answers, which keeps page script
                // waiting; returning true marks the dialog as handled here.
                DialogUtils.confirm((Activity) getContext(), message, new DialogUtils.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirmed) {
                        if (confirmed) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // confirm returns the typed text to the page's prompt call, and cancel makes that
                // call return null.
                DialogUtils.prompt((Activity) getContext(), message, defaultValue, new DialogUtils.OnPromptListener() {
                    @Override
                    public void onPrompt(boolean confirmed, String input) {
                        if (confirmed) {
                            result.confirm(input);
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 100 marks the page loaded even before onPageFinished.
                if (newProgress >= 100) {
                    pageLoaded = true;
                }
                listener.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                listener.onReceivedIcon(icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                final ViewGroup customView = config.getFullscreenContainer();
                if (customView != null) {
                    // Entering fullscreen first asks page script for its requested orientation,
                    // and the view swap happens in the reply, so nothing changes until the script
                    // answers. A reply of "landscape" after unquote switches to sensor landscape;
                    // any other value keeps the current orientation.
                    CommonWebView.this.evaluateJavascript("window.__webview__.getRequestedOrientation();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            CommonWebView.this.setVisibility(View.GONE);
                            Activity activity = (Activity) getContext();
                            customView.setVisibility(View.VISIBLE);
                            customView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            customViewCallback = callback;

                            View decorView = activity.getWindow().getDecorView();
                            // Saved before the immersive flags replace it so onHideCustomView can
                            // restore it.
                            savedSystemUiVisibility = decorView.getSystemUiVisibility();

                            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            decorView.setSystemUiVisibility(uiOptions);

                            if ("landscape".equals(unquote(s))) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // fileChooserParams is not passed on. A selection returns exactly one URI, and
                // cancel returns null, which WebView requires before it will open another chooser.
                FileChooserUtils.choose((BaseActivity) getContext(), null, new FileChooserUtils.OnFileSelectedListener() {

                    @Override
                    public void onSelected(Uri uri, String mimeType, final long fileSize) {
                        Uri[] results = new Uri[]{uri};
                        filePathCallback.onReceiveValue(results);
                    }

                    @Override
                    public void onCancel() {
                        filePathCallback.onReceiveValue(null);
                    }
                });

                return true;
            }
        });

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Commit-visible and finished both mark the page loaded, hide the loading view and
                // inject the asset, so the asset can run twice for one page.
                pageLoaded = true;
                setLoadingVisible(false);
                String js = AssetUtils.readText(getContext(), "common_webview.js");
                CommonWebView.this.evaluateJavascript(js, null);
                listener.onPageCommitVisible(url);
            }

            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                setLoadingVisible(false);
                String js = AssetUtils.readText(getContext(), "common_webview.js");
                CommonWebView.this.evaluateJavascript(js, null);
                listener.onPageFinished(url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page start clears pageLoaded and shows the loading view; the listener is not
                // notified.
                pageLoaded = false;
                setLoadingVisible(true);
            }

            //BasicAuth 认证支持
            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                // Basic auth uses a non-cancelable custom dialog. Cancel cancels the handler;
                // Confirm proceeds only when both fields are non-empty and otherwise leaves the
                // dialog open.
                final Dialog dialog = DialogUtils.createCustom((Activity) getContext(), Layouts.httpAuthDialog);
                dialog.setCancelable(false);

                View rootView = dialog.getWindow().getDecorView().getRootView();

                final EditText userNameInput = rootView.findViewById(Ids.userName);
                final EditText passwordInput = rootView.findViewById(Ids.password);
                //设置取消按钮
                rootView.findViewById(Ids.cancel).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismiss(dialog);
                        handler.cancel();
                    }
                });

                //设置确定按钮

                rootView.findViewById(Ids.confirm).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        String userName = userNameInput.getText().toString();
                        String passWord = passwordInput.getText().toString();
                        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(passWord)) {
                            return;
                        }
                        DialogUtils.dismiss(dialog);
                        handler.proceed(userName, passWord);
                    }
                });

                DialogUtils.show(dialog);
            }

            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // When the config flag is set the handler proceeds without asking; otherwise a
                // dialog lets the user continue or cancel.
                if (config.isIgnoreSslError()) {
                    handler.proceed();
                } else {
                    final Activity activity = (Activity) getContext();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Styles.alertDialog);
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
                    DialogUtils.show(builder.create());
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs off the UI thread for every resource. Ad URLs get an empty text/html body
                // instead of a network load and are recorded as blocked. Other requests are
                // recorded, and the listener may then supply a response; a null response falls
                // back to WebView's normal loading.
                String url = request.getUrl().toString();
                Log.d(TAG, "拦截资源请求:" + url + " isRedirect=" + request.isRedirect() + ", hasGesture=" + request.hasGesture());
                if (listener.isAdUrl(url)) { // 检测到广告,将广告页面清空
                    if (config.isRequestMonitorEnabled()) {
                        requestMonitor.addBlocked(request);
                    }
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[]{}));
                } else {
                    if (config.isRequestMonitorEnabled()) {
                        requestMonitor.add(request);
                    }
                    WebResourceResponse response = listener.interceptRequest(request);
                    if (response != null) {
                        return response;
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation in this view. Checks run in order: non-web
                // schemes go to the listener; ad URLs are blocked with a toast. Then a URL that
                // StringUtils.isSame matches to getUrl(), a redirect, or a navigation without a
                // gesture loads here. A gesture navigation, such as tapping a link to another
                // page, hides the keyboard and goes to listener.onOpenUrl.
                String url = request.getUrl().toString();
                Log.d(TAG, "拦截页面跳转:" + url + " isRedirect=" + request.isRedirect() + ", hasGesture=" + request.hasGesture() + ", isForMainFrame=" + request.isForMainFrame());
                // 只处理http、https及file协议
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    listener.onExternalScheme(request);
                    return true;
                }
                if (listener.isAdUrl(url)) { // 检测到广告,拦截然后，如果是重定向,尝试返回
                    // onBlocked is called for redirects to ads and, separately, when this view was
                    // tagged as a popup.
                    if (request.isRedirect()) { // 被重定向到广告,尝试退回
                        listener.onBlocked();
                    }
                    WebViewTag webViewTag = (WebViewTag) getTag();
                    if (webViewTag != null && webViewTag.popup) { // 打开广告(window.open) ,尝试退回
                        listener.onBlocked();
                    }
                    Toast.makeText(getContext(), "page blocked by AdBlocker", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (StringUtils.isSame(url, getUrl())) {
                    return false;
                }
                if (request.isRedirect()) {
                    return false;
                }
                if (request.hasGesture()) {
                    KeyboardUtils.hideSoftInput((Activity) getContext(), null);
                    listener.onOpenUrl(request);
                    return true;
                } else {
                    return false;
                }
            }
        });


        // 下载
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only the URL, MIME type and length reach the listener; user agent and content
                // disposition are dropped.
                listener.onDownload(url, mimetype, contentLength);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Asks page script for the element under the touch and parses the unquoted JSON
                // reply into DomInfo for the listener; parse errors are only printed. Returning
                // false keeps the default long-press handling.
                evaluateJavascript("window.__webview__.getTouchDom();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            DomInfo domInfo = JSON.parseObject(unquote(s), DomInfo.class);
                            Log.d(TAG, "选中Dom:" + JSON.toJSONString(domInfo, true));
                            listener.onDomSelected(domInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return false;
            }
        });

        // Page script can reach this object as window.__native__ from the next page load onward.
        addJavascriptInterface(new JsBridge(CommonWebView.this), "__native__");

        applySettings();
    }

    @Override
    public void loadUrl(String url) {
        // Ad URLs are refused before loading: onBlocked runs, a toast appears and the loading view
        // is left unchanged.
        if (listener.isAdUrl(url)) {
            listener.onBlocked();
            Toast.makeText(getContext(), "page blocked by AdBlocker", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoadingVisible(true);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Same ad check as the one-argument loadUrl, made before any headers are used.
        if (listener.isAdUrl(url)) {
            listener.onBlocked();
            Toast.makeText(getContext(), "page blocked by AdBlocker", Toast.LENGTH_SHORT).show();
            return;
        }
        setLoadingVisible(true);
        super.loadUrl(url, additionalHttpHeaders);
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the config-driven settings so changes made while paused, such as dark mode,
        // take effect.
        applySettings();
    }

    @Override
    public void reload() {
        // Requests recorded before the reload are dropped.
        requestMonitor.clear();
        setLoadingVisible(true);
        super.reload();
    }

    @Override
    public void stopLoading() {
        // Fades the loading view out directly instead of waiting for a page callback.
        setLoadingVisible(false);
        super.stopLoading();
    }
}

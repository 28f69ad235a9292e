/*
 * In-app web browser that loads the URL from its Intent into a WebView and wires reload, back,
 * forward, bookmarking, address entry through AddressActivity, and WebView lifecycle handling. A
 * WebViewClient records media-looking request URLs into sniffedVideoUrls and clears them for each
 * new page. It injects a local and a remote script when the page commits and again when it
 * finishes, and logs each finished page to history. loadVideo shows a loading dialog and calls the
 * page's selectVideos. PageNative is exposed to pages as VelvinoPlusNative.
 */
package com.velvino.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valretro.R;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.velvino.core.BaseProxyActivity;
import com.velvino.core.Constants;
import com.velvino.entity.Bookmark;
import com.velvino.entity.History;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BrowserActivity extends BaseProxyActivity {
    private static final String tag = "BrowserActivity";
    private WebView webview;
    private ProgressBar progressBar;
    private TextView address;
    // 由WebView工作线程添加, 在UI线程清空和读取
    protected Set<String> sniffedVideoUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    protected Dialog extractVideoLoadingDialog;

    /**
     * @param url 要浏览的页面URL
     */
    public static void startActivity(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = createIntent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        webview = getView(R.id.webview, WebView.class);
        progressBar = getView(R.id.progressBar, ProgressBar.class);
        address = getView(R.id.address, EditText.class);
        init();
        // init must run before loadUrl so the settings, clients and JavaScript bridge are in place
        // for the first page.
        webview.loadUrl(getIntent().getStringExtra("url"));
    }

    public void refresh(View view) {
        // Stopping first drops any load in progress before the reload begins.
        webview.stopLoading();
        webview.reload();
    }

    public String getCurrUrl() {
        return webview != null ? webview.getUrl() : null;
    }

    public void favorite(View view) {
        String title = webview.getTitle();
        String url = webview.getUrl();
        // Both title and URL must be non-empty, so a page without a title is silently not
        // bookmarked.
        if (StringUtil.isEmpty(title)) {
            return;
        }
        if (StringUtil.isEmpty(url)) {
            return;
        }
        Bookmark.addBookmark(title, url);
        Toast.makeText(getContext(), "Save to bookmark", Toast.LENGTH_SHORT).show();
    }

    public void loadVideo(View view) {
        extractVideoLoadingDialog = DialogUtil.createLoading(getActivity(), "loading", true, null);
        extractVideoLoadingDialog.show();
        // The callback is null, so any return value of the script call is discarded.
        webview.evaluateJavascript("window.velvino.selectVideos();", null);
    }

    public void browserBack(View view) {
        // Steps back through WebView history first. The screen closes only when there is no
        // history left.
        if (webview.canGoBack()) {
            webview.stopLoading();
            webview.goBack();
        } else {
            finish();
        }
    }

    public void browserForward(View view) {
        webview.stopLoading();
        webview.goForward();
    }

    public void address(View view) {
        AddressActivity.startActivity(getActivity(), webview.getUrl(), new AddressActivity.Listener() {
            @Override
            public void onAddressed(String url) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                webview.loadUrl(url);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns false after navigating back within the page history, and true when the WebView
        // has nowhere to go back to.
        if (webview.canGoBack()) {
            webview.stopLoading();
            webview.goBack();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webview is set to null after destroy so the null checks in onResume, onPause and
        // getCurrUrl skip a destroyed view.
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webview != null) {
            // Forwarding the activity lifecycle to WebView.onResume and onPause resumes or pauses
            // the page's work along with the screen.
            webview.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webview != null) {
            webview.onPause();
        }
    }

    private void init() {
        WebSettings settings = webview.getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // File URLs may load, but scripts in file pages may not read other file URLs or other
        // origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);
        // Compatibility mode lets an https page load some http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Dark forcing follows night mode as it is when init runs. It is not updated while the
            // page stays open.
            settings.setForceDark(SystemUtil.isNightMode(getContext()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        // 去掉默认UA中的"; wv"标识
        settings.setUserAgentString(WebSettings.getDefaultUserAgent(getContext()).replace("; wv", ""));

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // A dialog is shown only while this activity is in the foreground. The alert is
                // always cancelled at once, so page scripts never wait on it.
                if (CommonBaseApplication.isActivityForegound(BrowserActivity.this.getActivity())) {
                    DialogUtil.alert(getActivity(), message, null);
                }
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // A confirm waits for the user's choice. When the activity is in the background,
                // it is answered as cancel at once so the page is not left blocked.
                if (CommonBaseApplication.isActivityForegound(BrowserActivity.this.getActivity())) {
                    DialogUtil.confirm(getActivity(), message, new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean isPositiveClick) {
                            if (isPositiveClick) {
                                result.confirm();
                            } else {
                                result.cancel();
                            }
                        }
                    });
                } else {
                    result.cancel();
                }
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.log(tag, "Webapp日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                // Returning true marks the message as handled once it has been logged.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar. Any lower value updates and shows it; for example,
                // 40 sets the bar to 40 and makes it visible.
                if (newProgress < 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // ".m3u8" is searched first, and ".mp4" only when no ".m3u8" is found.
                int index = url.indexOf(".m3u8");
                if (index < 0) {
                    index = url.indexOf(".mp4");
                }
                if (index > -1) {
                    //查找如"...?"位置，如果存在则".m3u8"需要在“?”左边
                    int i = url.indexOf("?");
                    // For example, "a.com/v.mp4?x=1" matches before "?" and is kept, while
                    // "a.com/p?f=v.mp4" matches after "?" and is dropped. A URL with no "?" is
                    // kept whenever it matches.
                    if (i > -1) {
                        if (index <= i) {
                            sniffedVideoUrls.add(url);
                        }
                    } else {
                        sniffedVideoUrls.add(url);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The address bar follows the page now loading, and URLs sniffed from the previous
                // page are discarded.
                address.setText(url);
                sniffedVideoUrls.clear();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The same two scripts run here and again in onPageFinished, so a page gets them
                // as soon as content shows and once more when loading completes.
                webview.evaluateJavascript(Constants.getLocalScript(getContext(), "velvino.js"), null);
                webview.evaluateJavascript(Constants.getRemoteScript(getContext(), Constants.REMOTE_SCRIPT_URL), null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar even if progress never reported 100.
                progressBar.setVisibility(View.GONE);
                webview.evaluateJavascript(Constants.getLocalScript(getContext(), "velvino.js"), null);
                webview.evaluateJavascript(Constants.getRemoteScript(getContext(), Constants.REMOTE_SCRIPT_URL), null);
                //更新历史记录
                History.addHistory(webview.getTitle(), webview.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Links that are not http or https, such as mailto:, return true, so the WebView
                // does not load them. http and https links return false and load in place.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The user decides for each error: Continue calls proceed and Cancel calls cancel.
                if (CommonBaseApplication.isActivityForegound(BrowserActivity.this.getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this.getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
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
                    builder.create().show();
                }
            }
        });
        //WEB页可通过window.VelvinoPlusNative调用app的方法
        webview.addJavascriptInterface(new PageNative(this), "VelvinoPlusNative");
    }
}

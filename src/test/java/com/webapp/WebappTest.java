/*
 * Exercises the web-app runtime against a LocalServer serving stubs/site, whose address goes into
 * the velvino.site property before each test. refresh waits for the thread that
 * refreshVersionPackage starts, so the stored version list can be read at once, and waitFor polls
 * the main looper for later results. The LoadingWebView shadow covers every WebView in this class.
 * It makes loads finish and records evaluated scripts in order, so the screen test can follow
 * home's more button into WebappActivity, then its WebappView, kept page, injected scripts, JS
 * bridge, file chooser and back handling.
 */
package com.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvino.activity.MainActivity;
import com.velvino.component.WelcomeActivity;
import com.velvino.testing.LocalServer;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.JsBridge;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappInfo;
import com.webapp.core.WebappView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web-app runtime, against the site stand-in stubs/site on a local server: the version
 * list, a page's URLs, and the home screen's "Videos" opening /velvino/index.html#/video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebappTest.LoadingWebView.class)
public class WebappTest {

    /** Robolectric's WebView loads nothing: this one finishes each load and keeps each script. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Every script given to evaluateJavascript, oldest first, so index 0 is the first one the
         * page got.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // The page-load callbacks fire synchronously inside loadUrl, before the shadow records
            // the URL.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer site;

    @Before
    public void startSite() throws Exception {
        site = new LocalServer(new File("stubs/site"));
        System.setProperty("velvino.site", site.url(""));
    }

    @After
    public void stopSite() {
        System.setProperty("velvino.site", "http://127.0.0.1:1");
        site.close();
    }

    /** refreshVersionPackage, waiting for the thread that it starts. */
    private void refresh() throws InterruptedException {
        // Threads alive before the call are remembered. Any new thread whose name starts with
        // Thread-, the default name of an unnamed Java thread, is taken as the refresh and joined
        // for up to ten seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        WebappContext.refreshVersionPackage(context);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, idling the main looper each round; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String versionList(int version, String url) {
        // A package.json body with the given list version and one app, Other, at url with app
        // version 1.
        return "{\"version\":" + version + ",\"webapps\":[{\"name\":\"Other\",\"url\":\"" + url + "\",\"version\":1}]}";
    }

    @Test
    public void versionListIsStoredAndOnlyAnotherVersionReplacesIt() throws Exception {
        // The first refresh reads stubs/site's own package.json, which lists Videos at
        // /velvino/index.html.
        refresh();
        assertEquals("Videos", WebappContext.getWebappInfo(context, "/velvino/index.html").getName());

        site.put("/package.json", "application/json", versionList(1, "/other/index.html"));
        // Version 1 matches the list already stored, so this body is not taken and Videos stays.
        refresh();
        assertNotNull(WebappContext.getWebappInfo(context, "/velvino/index.html"));
        assertNull(WebappContext.getWebappInfo(context, "/other/index.html"));

        site.put("/package.json", "application/json", versionList(2, "/other/index.html"));
        // Version 2 differs, so the whole list is replaced and the Videos entry is gone.
        refresh();
        assertNull(WebappContext.getWebappInfo(context, "/velvino/index.html"));
        assertNotNull(WebappContext.getWebappInfo(context, "/other/index.html"));
    }

    @Test
    public void listedPageGetsHttpPreloadAndLocalUrlsAndAnUnlistedOneNothing() throws Exception {
        refresh();
        // The lookup ignores the #/video fragment: the HTTP URL carries none, and the preload URL
        // uses #/preload.
        WebappInfo info = WebappContext.getWebappInfo(context, "/velvino/index.html#/video");
        assertEquals(site.url("/velvino/index.html"), info.getHttpUrl());
        assertEquals(site.url("/velvino/index.html#/preload"), info.getPreloadUrl());
        // The kept copy sits under files/webapp at the page path with a _1 suffix, which keeps
        // copies apart per version.
        assertEquals(new File(context.getFilesDir(), "webapp/velvino/index.html_1").getAbsolutePath(),
                info.getAppFile(context).getAbsolutePath());
        // A full HTTP URL on the site finds the same entry as the bare path.
        WebappInfo byHttpUrl = WebappContext.getWebappInfo(context, site.url("/velvino/index.html#/video"));
        assertEquals(info.getHttpUrl(), byHttpUrl.getHttpUrl());
        assertNull(WebappContext.getWebappInfo(context, "/unlisted/index.html#/video"));
    }

    @Test
    public void homeVideosOpensTheDownloadedPageInWebappActivity() throws Exception {
        refresh();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The lambda stores the intent once it is seen, so later polls do not call
        // getNextStartedActivity again, which would take the next one off the queue.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        main.findViewById(com.valretro.R.id.more).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebappActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<WebappActivity> controller = Robolectric.buildActivity(WebappActivity.class, intent).setup();
        WebappActivity activity = controller.get();
        assertEquals("Videos", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ViewGroup content = activity.findViewById(R.id.contentView);
        // The WebappView is added only once the page is ready, so the test polls for it; by then
        // the loading view is gone.
        waitFor(() -> content.getChildAt(0) instanceof WebappView);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // the page is kept per version and served from there in place of the preload URL
        byte[] page = Files.readAllBytes(new File("stubs/site/velvino/index.html").toPath());
        assertArrayEquals(page, Files.readAllBytes(new File(context.getFilesDir(), "webapp/velvino/index.html_1").toPath()));
        WebView web = ((WebappView) content.getChildAt(0)).getWebView();
        LoadingWebView shadow = Shadow.extract(web);
        String preloadUrl = site.url("/velvino/index.html#/preload");
        // Every method of this proxy answers with the preload Uri, so the request only serves
        // callers that read getUrl.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(preloadUrl));
        // Intercepting the preload URL returns the kept file's bytes in place of a network fetch.
        assertArrayEquals(page, shadow.getWebViewClient().shouldInterceptRequest(web, request).getData().readAllBytes());

        // webapp_context.js on one line with the app's values, then the route
        String contextJs = shadow.scripts.get(0);
        assertTrue(contextJs.contains("window.plus = {") && contextJs.contains("versionCode: 30,"));
        // No newline and no unfilled ${...} placeholder are left after the template is filled.
        assertFalse(contextJs.contains("\n") || contextJs.contains("${"));
        assertEquals("window._renderPage('/video');", shadow.scripts.get(1));

        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("PlusNative");
        // The msg value is itself a JSON string, escaped twice here: once for Java and once inside
        // the outer JSON.
        bridge.execute("{\"method\":\"broadcast\",\"param\":{\"msg\":\"{\\\"n\\\":1}\"},\"callback\":null}");
        // The broadcast reaches the page through the main looper, so the looper is idled before
        // the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("if(window.plus){window.plus.broadcast._onBroadcastReceive(\"{\\\"n\\\":1}\");}",
                shadow.getLastEvaluatedJavascript());

        // a page's file input picks through the activity
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, uris -> { }, null));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onBackPressed();
        assertEquals("window.plus.event._onBackPressed();", shadow.getLastEvaluatedJavascript());
        // The page's answer to _onBackPressed decides the outcome: "true" keeps the screen open
        // and "false" finishes it.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void webappScreenWithoutItsWebappClosesAndOneStillLoadingTakesBroadcasts() throws Exception {
        // After this refresh only /other/index.html is listed, so /unlisted/ has no entry.
        site.put("/package.json", "application/json", versionList(1, "/other/index.html"));
        refresh();
        ActivityController<WebappActivity> unlisted = Robolectric.buildActivity(WebappActivity.class,
                new Intent(context, WebappActivity.class).putExtra("url", "/unlisted/index.html#/video")).setup();
        // A screen whose URL matches no listed app finishes during setup and shows the network
        // error toast.
        assertTrue(unlisted.get().isFinishing());
        assertEquals("network error", ShadowToast.getTextOfLatestToast());

        // /other/index.html is listed but not served, so that screen keeps loading
        ActivityController<WebappActivity> loading = Robolectric.buildActivity(WebappActivity.class,
                new Intent(context, WebappActivity.class).putExtra("url", "/other/index.html#/video")).setup();
        BroadcastEvent event = new BroadcastEvent();
        event.msg = JSON.parseObject("{\"n\":1}");
        // The event is posted from a thread other than the main one, then the main looper runs so
        // that any main-thread subscriber gets it; the screen must take it and stay in its loading
        // state.
        Thread page = new Thread(() -> EventBus.getDefault().post(event));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loading.get().findViewById(R.id.loading).getVisibility());
        unlisted.pause().stop().destroy();
        loading.pause().stop().destroy();
    }

    @Test
    public void webappPageGetsNoFileUrlAccessNorInsecureScripts() {
        // A WebappView built straight from the application context is enough to read its settings.
        WebSettings settings = new WebappView(context).getWebView().getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        // Compatibility mode is the setting between always allowing and never allowing mixed
        // content.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
    }
}

/*
 * Drives the app from a start with PAGE as shared text through its screens, using Launch.start and
 * then Launch.follow to pick up each activity the last action asked to start. The page script's
 * reply is simulated by calling the bridge object registered on the WebView directly with a JSON
 * array. Video sniffing is fed by passing proxy requests to the WebViewClient's
 * shouldInterceptRequest. Assertions read screen text, intent extras, the dialog, and the WebView
 * shadow's last loaded URL or evaluated script.
 */
package com.velvino.activity;

import static com.velvino.testing.Screens.dialog;
import static com.velvino.testing.Screens.idle;
import static com.velvino.testing.Screens.row;
import static com.velvino.testing.Screens.tap;
import static com.velvino.testing.Screens.texts;
import static com.velvino.testing.Screens.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valretro.R;
import com.valretro.common.activity.CommonWebActivity;
import com.valretro.juicer.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;
import com.velvino.Launch;
import com.velvino.core.Constants;
import com.velvino.entity.History;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The address screen, the browser with its video sniffing, the video list (its help, its web page).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The text the app is started with, and the page the browser then loads.
     */
    private static final String PAGE = "http://videos.test/watch";

    /** The app started on PAGE in the browser, the page loaded. */
    private static Activity browser() {
        // Starting with PAGE as shared text lands on the browser, which then loads PAGE and idles
        // so posted work has run before any assertion.
        Activity browser = Launch.start(PAGE).get();
        web(browser).loadUrl(PAGE);
        idle();
        return browser;
    }

    /**
     * Walks the window's view tree and returns the first WebView.
     */
    private static WebView webview(Activity browser) {
        return Launch.find(browser.getWindow().getDecorView(), WebView.class);
    }

    /** The page's script answers the browser's Video button with videoArray. */
    private static Activity videos(Activity browser, String videoArray) {
        tap(browser, "Video");
        return answer(browser, videoArray);
    }

    private static Activity answer(Activity browser, String videoArray) {
        // Gets the object registered under that JavaScript interface name and calls its callback
        // as the page script would, with the array wrapped in a videoArray field.
        PageNative bridge = (PageNative) shadowOf(webview(browser)).getJavascriptInterface("VelvinoPlusNative");
        bridge.onMediaResourceExtract("{\"videoArray\":" + videoArray + "}");
        // follow returns null when nothing was started, so get() throws NullPointerException
        // unless the callback opened a screen.
        return Launch.follow().get();
    }

    @Test
    public void addressScreenOpensATypedUrlAndListsHistory() {
        Activity browser = browser();
        assertEquals(PAGE, ((TextView) browser.findViewById(R.id.address)).getText().toString());

        // Tapping the address text opens the address screen, whose field starts with the current
        // URL and whose history lists PAGE.
        tap(browser, PAGE);
        Activity address = Launch.follow().get();
        EditText field = address.findViewById(R.id.address);
        assertEquals(PAGE, field.getText().toString());
        JListView history = address.findViewById(R.id.list);
        assertTrue(texts(history).contains(PAGE));

        field.setText("other.test/b");
        tap(address, "Go");
        assertTrue(address.isFinishing());
        assertEquals("http://other.test/b", webview(browser).getUrl());
        assertEquals("http://other.test/b", History.getHistory().get(0).url);
    }

    @Test
    public void pageNativeWithAVideoListOpensTheVideoList() {
        Activity browser = browser();
        tap(browser, "Video");
        // The Video tap shows a loading dialog and runs the page script's select call; the answer
        // below must close the dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // velvino.js is in the page, and the button asks it for the videos
        assertEquals("window.velvino.selectVideos();", shadowOf(webview(browser)).getLastEvaluatedJavascript());
        assertTrue(Constants.getLocalScript(browser, "velvino.js").contains("VelvinoPlusNative.onMediaResourceExtract("));

        Activity list = answer(browser, "[{\"url\":\"http://videos.test/a.mp4\",\"quality\":\"720p\"}]");
        assertFalse(loading.isShowing());
        // The list screen receives the page URL in its "url" extra, and each row shows quality,
        // URL and Download, in that order.
        assertEquals(PAGE, list.getIntent().getStringExtra("url"));
        assertEquals(Arrays.asList("720p", "http://videos.test/a.mp4", "Download"), texts((JListView) list.findViewById(R.id.list)));
    }

    @Test
    public void videoListPlaysDownloadsAndHelps() throws Exception {
        // The query k=1&t=2 checks that the URL passes through each step unchanged.
        Activity list = videos(browser(), "[{\"url\":\"http://videos.test/a.m3u8?k=1&t=2\"}]");
        JListView videos = list.findViewById(R.id.list);

        videos.performItemClick(row(videos, 0), 0, 0);
        Activity player = Launch.follow().get();
        assertTrue(player instanceof CommonWebActivity);
        // The video URL is appended raw after "url=", not encoded, so its own & stays; the asset
        // page reads everything after "url=" through indexOf.
        String page = "file:///android_asset/app-videoplayer.html?url=http://videos.test/a.m3u8?k=1&t=2";
        assertEquals(page, shadowOf(Launch.find(player.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        try (InputStream in = player.getAssets().open("app-videoplayer.html")) {
            String html = IOUtils.toString(in, StandardCharsets.UTF_8);
            assertTrue(html.contains("<video") && html.contains("indexOf('url=')"));
        }

        // The row's Download button opens a dialog with the URL and the default name "video.mp4",
        // which does not come from the URL's a.m3u8.
        tap(row(videos, 0), "Download");
        assertEquals("http://videos.test/a.m3u8?k=1&t=2", ((TextView) dialog().findViewById(R.id.url)).getText().toString());
        assertEquals("video.mp4", ((TextView) dialog().findViewById(R.id.fileName)).getText().toString());

        // Feedback starts a mailto intent whose text ends with the page URL.
        tap(list, "Feedback");
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:feedback@velvino.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(PAGE));

        tap(list, "Download help");
        Activity help = Launch.follow().get();
        assertNotNull(help.findViewById(R.id.help4));
    }

    @Test
    public void videoListIsSortedByQualityWithoutRepeatsAndSniffedRequestsLast() {
        Activity browser = browser();
        WebView web = webview(browser);
        // Three requests pass through the client: a signed .mp4, an ad pixel whose query only
        // mentions x.mp4, and a.mp4, which the page also reports.
        for (String url : new String[]{"http://cdn.test/s.mp4?sig=1", "http://ads.test/pixel?u=x.mp4", "http://cdn.test/a.mp4"}) {
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        }

        Activity list = videos(browser, "[{\"url\":\"http://cdn.test/a.mp4\",\"quality\":\"480p\"},{\"url\":\"http://cdn.test/b.mp4\",\"quality\":\"1080P\"},"
                + "{\"url\":\"http://cdn.test/c.mp4\",\"quality\":\"HD\"},{\"url\":\"http://cdn.test/a.mp4\",\"quality\":\"720p\"}]");
        JSONArray shown = JSON.parseArray(list.getIntent().getStringExtra("videos"));
        // The result keeps b (1080P), a at 720p, c (HD), then the sniffed s.mp4 last: a.mp4 keeps
        // only its 720p entry, 1080P ranks first despite the capital P, HD ranks below both, and
        // neither the pixel nor the sniffed copy of a.mp4 adds a row.
        assertEquals(4, shown.size());
        assertEquals("http://cdn.test/b.mp4", shown.getJSONObject(0).getString("url"));
        assertEquals("720p", shown.getJSONObject(1).getString("quality"));
        assertEquals("http://cdn.test/c.mp4", shown.getJSONObject(2).getString("url"));
        assertEquals("http://cdn.test/s.mp4?sig=1", shown.getJSONObject(3).getString("url"));
        // Sniffed entries carry no quality field, so getString returns null.
        assertNull(shown.getJSONObject(3).getString("quality"));
    }

    @Test
    public void browserLetsNoInsecureScriptIntoASecurePage() {
        // plain-HTTP scripts stay out of HTTPS pages; images and videos still load
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webview(browser()).getSettings().getMixedContentMode());
    }

    /**
     * Only getUrl is answered and every other method returns null; a boolean method such as
     * isForMainFrame would throw when unboxed, so the client must read just the URL from these
     * requests.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(BrowserTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}

/*
 * Runs JsBridge.execute on JSON strings in a Robolectric activity and checks what each call leaves
 * behind: a stored key-value entry, the JavaScript the WebView was last asked to evaluate, a toast
 * or a dialog. setUp builds a new activity, WebappView and bridge before every test, so no test
 * sees another's WebView.
 */
package com.webapp.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.util.KeyValueUtil;
import com.webapp.core.WebappView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The JS bridge: JSON calls as a page sends them through PlusNative.execute, run by
 * PlusNative's invokers (registered by the Application's WebappContext.init).
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private WebappView webappView;
    private JsBridge bridge;

    @Before
    public void setUp() {
        CommonBaseApplication.AppStatus = 1; // started through the launcher
        CommonBaseActivity activity = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
        webappView = new WebappView(activity.getApplicationContext()); // as WebappViewPool makes it
        webappView.setActivity(activity);
        bridge = new JsBridge(webappView);
    }

    /**
     * Reads the WebView shadow's record of the last evaluateJavascript call; it stays null while
     * nothing has been evaluated, which unknownMethodDoesNothing relies on.
     */
    private String lastScript() {
        return shadowOf(webappView.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void cacheItemSetThenGetReturnsTheValueToTheCallback() {
        // The JSON value decodes to say "hi" with real quote marks, so the test checks that quotes
        // survive storage and are escaped again in the callback script.
        bridge.execute("{\"method\":\"setCacheItem\",\"param\":{\"key\":\"k\",\"value\":\"say \\\"hi\\\"\"},\"callback\":null}");
        assertEquals("say \"hi\"", KeyValueUtil.getString("k", null));
        bridge.execute("{\"method\":\"getCacheItem\",\"param\":{\"key\":\"k\"},\"callback\":\"_plusCallback1_9\"}");
        // The callback runs only if window holds a function of that name, and the value reaches it
        // as a quoted, escaped JS string literal.
        assertEquals("if(window['_plusCallback1_9']){window['_plusCallback1_9'](\"say \\\"hi\\\"\");}", lastScript());
    }

    @Test
    public void toastShowsTheMessage() {
        bridge.execute("{\"method\":\"toast\",\"param\":{\"msg\":\"Saved\"},\"callback\":null}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownMethodDoesNothing() {
        bridge.execute("{\"method\":\"noSuchMethod\",\"param\":{\"msg\":\"Saved\"},\"callback\":\"_plusCallback1_9\"}");
        // Runs any work the bridge posted to the main looper, so the null checks below cannot pass
        // just because a posted call had not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastScript());
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmAnswerGoesBackToThePageDialog() {
        bridge.execute("{\"method\":\"confirm\",\"param\":{\"msg\":\"Delete?\",\"leftButton\":\"No\",\"rightButton\":\"Yes\"},\"callback\":null}");
        // The dialog's ok view carries the rightButton text, so "Yes" is the button that should
        // answer true.
        TextView yes = ShadowDialog.getLatestDialog().findViewById(com.valretro.common.R.id.ok);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();
        // The answer reaches the page through window.plus.dialog even though the call's callback
        // is null.
        assertEquals("window.plus.dialog._onConfirmDismiss(true);", lastScript());
    }
}

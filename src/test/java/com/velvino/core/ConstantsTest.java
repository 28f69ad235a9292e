/*
 * Checks that getRemoteScript is empty at first and returns the fetched script after
 * updateRemoteScript, with the velvino.site property pointed at a LocalServer serving stubs/site
 * and restored afterwards. It also reads the bundled local script.
 */
package com.velvino.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velvino.testing.LocalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void remoteScriptIsFetchedFromTheSiteAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", Constants.getRemoteScript(context, Constants.REMOTE_SCRIPT_URL));
        String site = System.getProperty("velvino.site");
        try (LocalServer server = new LocalServer(new File("stubs/site"))) {
            System.setProperty("velvino.site", server.url(""));
            Constants.updateRemoteScript(context);
            // The update finishes later, so the loop polls up to 200 times at 10 ms, about two
            // seconds, and idles the main looper each round in case the result is delivered there.
            for (int i = 0; i < 200 && Constants.getRemoteScript(context, Constants.REMOTE_SCRIPT_URL).isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            System.setProperty("velvino.site", site);
        }
        assertTrue(Constants.getRemoteScript(context, Constants.REMOTE_SCRIPT_URL).contains("extractor"));
        assertTrue(Constants.getLocalScript(context, "velvino.js").contains("onMediaResourceExtract"));
    }
}

/*
 * Reaches settings through the home menu and checks three paths. The M3U8 thread count is refused
 * until a package named after the app plus .pro is installed. The about screen shows the version
 * name, and the clean screen clears history. DownloadManager's thread count and History are static
 * state, so the tests set and read them directly.
 */
package com.velvino.activity;

import static com.velvino.testing.Screens.dialog;
import static com.velvino.testing.Screens.idle;
import static com.velvino.testing.Screens.menu;
import static com.velvino.testing.Screens.tap;
import static com.velvino.testing.Screens.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.download.api.DownloadManager;
import com.velvino.Launch;
import com.velvino.entity.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, about and clean: from the home screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Opens the Setting item of home's menu and returns the activity it leads to.
     */
    private static Activity settings(Activity home) {
        return menu(home, "Setting").get();
    }

    @Test
    public void settingsRefuseTheThreadCountWhenNotPro() {
        // Set to 6 before home starts, so the 2 shown afterwards proves that starting home reset
        // it.
        DownloadManager.setM3U8Threads(6);
        Activity settings = settings(Launch.start(null).get());
        TextView threads = settings.findViewById(R.id.m3u8Theads);
        // The home screen sets users without pro back to 2
        assertEquals("2", threads.getText().toString());

        tap(settings, "M3U8 download threads");
        assertEquals("Only pro version avaliable", ShadowToast.getTextOfLatestToast());
        // No dialog was shown at all, so the refusal comes before any input is asked for.
        assertNull(ShadowDialog.getLatestDialog());

        // With the pro app installed the count can be set
        PackageInfo pro = new PackageInfo();
        pro.packageName = settings.getPackageName() + ".pro";
        // Installing a package with the .pro name on the shadow package manager turns pro on
        // without restarting the screens.
        shadowOf(settings.getPackageManager()).installPackage(pro);
        tap(settings, "M3U8 download threads");
        ((TextView) dialog().findViewById(R.id.input)).setText("4");
        tap(dialog(), "OK");
        // Pending main-looper work runs before the label and the manager's count are read back.
        idle();
        assertEquals("4", threads.getText().toString());
        assertEquals(4, DownloadManager.getM3U8Threads());
    }

    @Test
    public void aboutShowsTheVersionName() {
        tap(settings(Launch.start(null).get()), "About");

        Activity about = Launch.follow().get();
        assertEquals("V1.9.11", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
    }

    @Test
    public void cleanClearsTheHistory() {
        ActivityController<? extends Activity> browser = Launch.start("http://visited.test/");
        web(browser.get()).loadUrl("http://visited.test/");
        idle();
        assertEquals(1, History.getHistory().size());
        // The browser is closed first, so the home screen under it is the one settings is opened
        // from.
        browser.pause().stop().destroy();

        tap(settings(Launch.screens.get(1).get()), "Clean browsing data");
        Activity clean = Launch.follow().get();
        // History comes checked by default; after cleaning, cookies are left unchecked and only
        // history is asserted empty.
        assertTrue(((CheckBox) clean.findViewById(R.id.history)).isChecked());
        tap(clean, "Clean");
        assertEquals("Clean finish", ShadowToast.getTextOfLatestToast());
        assertTrue(History.getHistory().isEmpty());
        assertFalse(((CheckBox) clean.findViewById(R.id.cookie)).isChecked());
    }
}

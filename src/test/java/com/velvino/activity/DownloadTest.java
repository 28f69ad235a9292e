/*
 * Drives the downloads screen as a user would, through Launch and the Screens helpers. The home
 * screen is launched, its menu's Download item opens the downloads screen, and the Add dialog is
 * filled in and confirmed. The one test then checks the toast, the first saved Plan, the Start
 * intent sent to the download service with that plan's id, and the row the list shows.
 */
package com.velvino.activity;

import static com.velvino.testing.Screens.dialog;
import static com.velvino.testing.Screens.menu;
import static com.velvino.testing.Screens.tap;
import static com.velvino.testing.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;
import com.velvino.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The downloads screen with its add dialog, from the home screen. (The notifications'
 * receiver is tested with the engine, through the notifications themselves.)
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The URL typed into the dialog, looked for later in the saved plan and in the list's texts.
     */
    private static final String FILE = "http://files.test/a.zip";

    /** Home, menu Download, Add: the task FILE added through the dialog. */
    private static Activity addTask() {
        Activity downloads = menu(Launch.start(null).get(), "Download").get();
        tap(downloads, "Add");
        // The URL field is looked up once, while the dialog first shows; it is written to after
        // the refused OK below, so that OK must leave this same dialog on screen.
        TextView url = dialog().findViewById(R.id.url);
        // An empty URL is refused and the dialog stays
        tap(dialog(), "OK");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        url.setText(FILE);
        ((TextView) dialog().findViewById(R.id.fileName)).setText("a.zip");
        tap(dialog(), "OK");
        return downloads;
    }

    @Test
    public void downloadScreenAddsATaskThroughTheDialogAndListsIt() {
        Activity downloads = addTask();

        assertEquals("Add Success", ShadowToast.getTextOfLatestToast());
        // Index 0 is taken as the task just added, so the plan list must hold only it at this
        // point.
        Plan plan = Plan.getPlanList().get(0);
        assertEquals(FILE, plan.url);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Start", service.getStringExtra("action"));
        // The plan's id travels as a long under taskId; the default 0 comes back when the extra is
        // absent.
        assertEquals(plan.getId().longValue(), service.getLongExtra("taskId", 0));
        JListView list = Launch.find(downloads.findViewById(R.id.list), JListView.class);
        assertTrue(texts(list).contains(FILE));
    }
}

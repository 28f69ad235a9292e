package com.velvino.activity;

import static com.velvino.testing.Screens.dialog;
import static com.velvino.testing.Screens.idle;
import static com.velvino.testing.Screens.menu;
import static com.velvino.testing.Screens.tap;
import static com.velvino.testing.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.common.util.ContextUtil;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;
import com.velvino.Launch;
import com.velvino.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J7 downloads screen with its add dialog, J10 the download notifications' receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String FILE = "http://files.test/a.zip";

    /** Home, menu Download, Add: the task FILE added through the dialog. */
    private static Activity addTask() {
        Activity downloads = menu(Launch.start(null).get(), "Download").get();
        tap(downloads, "Add");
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
        Plan plan = Plan.getPlanList().get(0);
        assertEquals(FILE, plan.url);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Start", service.getStringExtra("action"));
        assertEquals(plan.getId().longValue(), service.getLongExtra("taskId", 0));
        JListView list = Launch.find(downloads.findViewById(R.id.list), JListView.class);
        assertTrue(texts(list).contains(FILE));
    }

    @Test
    public void notificationBroadcastsReachTheReceiverAndActOnTheTask() {
        addTask();
        Application app = RuntimeEnvironment.getApplication();
        long id = Plan.getPlanList().get(0).getId();
        shadowOf(app).clearStartedServices();

        notify("DownloadStop", id);
        assertEquals("Failed", Plan.getPlan(id).status);
        assertEquals("Stop", shadowOf(app).getNextStartedService().getStringExtra("action"));

        notify("DownloadContent", id);
        Activity downloads = Launch.follow().get();
        assertEquals(MainActivity.Action_OpenDownload, downloads.getIntent().getStringExtra("action"));
        downloads = Launch.follow().get();
        assertTrue(texts(Launch.find(downloads.findViewById(R.id.list), JListView.class)).contains(FILE));

        app.sendBroadcast(intent("DownloadComplete", id).putExtra("uri", "content://media/1").putExtra("mimeType", "application/zip"));
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("content://media/1"), open.getData());
        assertEquals("application/zip", open.getType());

        notify("DownloadDelete", id);
        assertNull(Plan.getPlan(id));
    }

    /** A broadcast as the download notifications send it: to the receiver the meta-data names. */
    private static Intent intent(String action, long id) {
        Application app = RuntimeEnvironment.getApplication();
        String receiver = ContextUtil.getMetaData(app, "download_notification_class", null);
        return new Intent().setClassName(app, receiver).setAction(receiver).putExtra("action", action).putExtra("taskId", id);
    }

    private static void notify(String action, long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent(action, id));
        Screens.idle();
    }
}

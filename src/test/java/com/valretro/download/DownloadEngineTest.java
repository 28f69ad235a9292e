/*
 * Runs the download engine end to end, one scenario per test: plain files with pause and Range
 * resume, VOD, encrypted and live m3u8 playlists, master playlists with a resolution choice,
 * deletion, notification actions and the add dialog. Each test drives the app through the harness.
 * A download is added, then the harness pumps service intents and the main looper until a plan
 * reaches a status. Local HTTP servers can hold a body half sent, which freezes a download at a
 * known byte count. Results are checked through the plan's database row, the task list's visible
 * buttons, the notifications and the bytes behind the plan's target URI.
 */
package com.valretro.download;

import static com.valretro.download.DownloadHarness.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.util.StringUtil;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.api.DownloadManager;
import com.valretro.download.core.Plan;
import com.valretro.download.core.Task;
import com.velvino.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import com.velvino.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * One test a job of the download engine, each started through DownloadManager from the downloads
 * screen, run by DownloadService against a local server and checked in the task list.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * Content type the local server sends with every playlist here.
     */
    private static final String M3U8 = "application/vnd.apple.mpegurl";
    /**
     * A new harness each test, closed in tearDown so its screen and server go away.
     */
    private DownloadHarness h;

    @Before
    public void setUp() throws Exception {
        h = new DownloadHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void plainFileResumesAfterPauseAndFinishesWithItsBytes() throws Exception {
        // 300000 bytes from seed 1. The GatedFile sends 150000 of them on a plain GET and then
        // holds the rest.
        byte[] body = bytes(1, 300_000);
        try (DownloadHarness.GatedFile file = new DownloadHarness.GatedFile(body)) {
            long id = h.add(file.url(), "clip.mp4");
            // The partial file lives in the plan's download dir under the name "file".
            File partial = new File(Task.getDownloadDir(h.app, id) + "file");
            // Exactly half means the engine has read all the server sends before it stalls.
            h.pump(() -> partial.length() == body.length / 2);
            Notification progress = shadowOf(h.service).getLastForegroundNotification();
            assertEquals("File Download", progress.extras.getString(Notification.EXTRA_SUB_TEXT));
            assertEquals("[pause, more]", h.buttons(id));

            h.click(id, R.id.pause);
            h.pump(() -> shadowOf(h.service).isStoppedBySelf());
            // A paused task is stored with status "Failed", and its row then offers start.
            assertEquals("Failed", Plan.getPlan(id).status);
            assertEquals("[start, more]", h.buttons(id));
            // Pausing keeps the 150000 bytes already written so the restart can resume from them.
            assertEquals(body.length / 2, partial.length());

            h.click(id, R.id.start);
            Plan plan = h.await(id, "Finish");
            // The first GET sent no Range header, recorded as "null" by String.valueOf. The resume
            // asked for "bytes=150000-", and the gated server answers that in full.
            assertEquals(Arrays.asList("null", "bytes=" + body.length / 2 + "-"), file.ranges);
            assertArrayEquals(body, h.target(plan));
            assertEquals(body.length, plan.fileSize);
            // The saved name puts an underscore and 14 digits between the given base name and its
            // extension.
            assertTrue(plan.fileName, plan.fileName.matches("clip_\\d{14}\\.mp4"));
            assertFalse(partial.exists());
            assertEquals("[play, more]", h.buttons(id));

            NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The completion notification's id is Integer.MAX_VALUE minus the plan id; plan 1
            // gives 2147483646.
            Notification done = shadowOf(nm).getNotification(Integer.MAX_VALUE - (int) id);
            assertEquals("Download Complete", done.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(plan.fileName, done.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void m3u8VodDownloadsItsSegmentsAndMergesThemInOrder() throws Exception {
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            // Segment i holds 4000 + 500 * i bytes, so the six hold 31500 together.
            byte[] segment = bytes(10 + i, 4000 + 500 * i);
            h.server.put("/vod/s" + i + ".ts", "video/mp2t", segment);
            all.write(segment);
            // relative, host-absolute and full segment addresses
            String path = i % 3 == 0 ? "s" + i + ".ts" : i % 3 == 1 ? "/vod/s" + i + ".ts" : h.server.url("/vod/s" + i + ".ts");
            list.append("#EXTINF:2.0,\n").append(path).append("\n");
        }
        // EXT-X-ENDLIST marks the list as complete, so it is fetched once and not polled.
        h.server.put("/vod/index.m3u8", M3U8, list.append("#EXT-X-ENDLIST\n").toString());

        long id = h.add(h.server.url("/vod/index.m3u8"), "video.mp4");
        String dir = Task.getDownloadDir(h.app, id);
        Plan plan = h.await(id, "Finish");
        assertEquals(Plan.Type_M3U8, plan.type);
        // The merged file must equal the segments joined in playlist order, whichever address form
        // each entry used.
        assertArrayEquals(all.toByteArray(), h.target(plan));
        assertEquals(all.size(), plan.fileSize);
        assertEquals("[play, more]", h.buttons(id));
        // the merge leaves no segment file open
        assertEquals("[]", DownloadHarness.openFilesUnder(dir));
    }

    @Test
    public void m3u8RestartedWhileAStoppedSegmentStillReadsKeepsThatSegmentWhole() throws Exception {
        byte[] body = bytes(30, 200_000);
        // The first two requests to this file send 100000 bytes each and wait; a third gets all
        // 200000 at once.
        try (DownloadHarness.StalledFile slow = new DownloadHarness.StalledFile(body, 2)) {
            h.server.put("/vod/index.m3u8", M3U8, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n" + slow.url() + "\n#EXT-X-ENDLIST\n");
            long id = h.add(h.server.url("/vod/index.m3u8"), "video.mp4");
            // A segment's in-progress file is named from the md5 of its URL plus
            // "_ts_downloading", so every run uses the same path.
            File part = new File(Task.getDownloadDir(h.app, id) + StringUtil.md5(slow.url()) + "_ts_downloading");
            h.pump(() -> part.length() == body.length / 2);
            h.click(id, R.id.pause);
            h.pump(() -> shadowOf(h.service).isStoppedBySelf());

            // the second run fetches the segment anew while the first run's read still waits
            h.click(id, R.id.start);
            // Request 1 belongs to the second run; its half now lies at the same path the first
            // run's stalled read still writes to.
            h.pump(() -> slow.requests.get() == 2 && part.length() == body.length / 2);
            // the first run's read ends while the second run's half lies at the shared path;
            // a third run must not find it there as a finished segment
            slow.open(0);
            // sent reaching 1 means request 0 has delivered its second half to the first run's
            // reader.
            h.pump(() -> slow.sent.get() == 1);
            // Gives that reader time to finish and act on its now-complete read before the second
            // run is paused.
            Thread.sleep(500);
            h.click(id, R.id.pause);
            h.pump(() -> "Failed".equals(Plan.getPlan(id).status));

            // The third run's request gets the body whole. The merged file must equal it, so the
            // half left at the shared path must not pass as a finished segment.
            h.click(id, R.id.start);
            assertArrayEquals(body, h.target(h.await(id, "Finish")));
        }
    }

    @Test
    public void localPlaylistsOfferAMastersResolutionsAndFailOnASegmentTheyCannotFetch() throws Exception {
        // A master playlist on local storage whose one variant points at the local server.
        File master = new File(h.app.getCacheDir(), "master.m3u8");
        FileUtils.writeStringToFile(master, "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=1280x720\n" + h.server.url("/tv/mid.m3u8") + "\n", "utf-8");
        long id = h.add(Uri.fromFile(master).toString(), "video.mp4");
        // Waits until the task leaves "Downloading", whatever status it settles on.
        h.pump(() -> !"Downloading".equals(Plan.getPlan(id).status));
        // A master playlist ends in "Resolution", waiting for a variant choice instead of
        // downloading.
        assertEquals("Resolution", Plan.getPlan(id).status);
        assertEquals("[resolution, more]", h.buttons(id));

        // a path entry in a local playlist has no host to fetch it from
        File media = new File(h.app.getCacheDir(), "media.m3u8");
        // The entry starts with a slash, which needs a host, and a file URI has none.
        FileUtils.writeStringToFile(media, "#EXTM3U\n#EXTINF:2.0,\n/vod/s0.ts\n#EXT-X-ENDLIST\n", "utf-8");
        long broken = h.add(Uri.fromFile(media).toString(), "video.mp4");
        h.pump(() -> !"Downloading".equals(Plan.getPlan(broken).status));
        assertEquals("Failed", Plan.getPlan(broken).status);
        assertEquals("[start, more]", h.buttons(broken));
    }

    @Test
    public void masterPlaylistOffersItsResolutionsAndAddsTheChosenOne() {
        // Three variants; the last has no RESOLUTION attribute.
        h.server.put("/tv/master.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,CODECS=\"avc1.640028,mp4a.40.2\"\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000\naudio.m3u8\n");
        long id = h.add(h.server.url("/tv/master.m3u8"), "video.mp4");
        Plan plan = h.await(id, "Resolution");
        // The master task is stored as a common type, not as an m3u8 one.
        assertEquals(Plan.Type_Common, plan.type);
        assertEquals("[resolution, more]", h.buttons(id));

        h.click(id, R.id.resolution);
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(com.valretro.common.R.id.list);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) labels.append(((TextView) items.getChildAt(i)).getText()).append(' ');
        // The dialog lists 1920x1080 first here; the variant without a resolution is labelled
        // "unknown".
        assertEquals("1920x1080 640x360 unknown ", labels.toString());

        // the downloads screen hands the choice to the add dialog, whose OK adds it
        items.getChildAt(0).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // The relative entry "high/index.m3u8" resolves against the master's directory /tv/.
        String high = h.server.url("/tv/high/index.m3u8");
        assertEquals(high, ((EditText) add.findViewById(R.id.url)).getText().toString());
        assertEquals("video.mp4", ((EditText) add.findViewById(R.id.fileName)).getText().toString());
        add.findViewById(R.id.ok).performClick();
        // The newest plan heads the list; it is a new task, and the master task stays.
        long variant = Plan.getPlanList().get(0).getId();
        assertNotEquals(id, variant);
        assertEquals(high, Plan.getPlan(variant).url);

        // that variant is not served here: the task fails and keeps the server's answer
        assertEquals("HTTP 404 Not Found", h.await(variant, "Failed").remark);
        assertEquals("[start, more]", h.buttons(variant));
    }

    @Test
    public void aes128PlaylistNeedsProThenDecrypts() throws Exception {
        // A 16-byte key, as AES-128 needs.
        byte[] key = bytes(7, 16);
        byte[] iv = new byte[16];
        // IV bytes 0 to 15, the same value the playlist's IV attribute gives in hex.
        for (int i = 0; i < 16; i++) iv[i] = (byte) i;
        // With PKCS5 padding the 7001-byte segment encrypts to 7008 bytes, so the engine must
        // strip the padding to match the plain bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] a = bytes(8, 5000);
        byte[] b = bytes(9, 7001);
        h.server.put("/enc/key.bin", "application/octet-stream", key);
        h.server.put("/enc/a.ts", "video/mp2t", cipher.doFinal(a));
        h.server.put("/enc/b.ts", "video/mp2t", cipher.doFinal(b));
        h.server.put("/enc/index.m3u8", M3U8, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nb.ts\n#EXT-X-ENDLIST\n");

        long id = h.add(h.server.url("/enc/index.m3u8"), "video.mp4");
        // Without pro the task fails at once, yet it still records the key method it found.
        Plan plan = h.await(id, "Failed");
        assertEquals("only pro version allow to download encrypted m3u8", plan.remark);
        assertEquals("AES-128", plan.m3u8EncryptMethod);
        assertEquals("[start, more]", h.buttons(id));

        // setPro is a static switch; the second playlist below relies on it still being on.
        DownloadManager.setPro(true);
        h.click(id, R.id.start);
        plan = h.await(id, "Finish");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(a);
        plain.write(b);
        assertArrayEquals(plain.toByteArray(), h.target(plan));

        // without an IV attribute each segment's IV is its media sequence number
        byte[][] noIv = {bytes(10, 4000), bytes(11, 4001)};
        // The media sequence starts at 5, so the two segments take sequence numbers 5 and 6.
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n");
        plain.reset();
        for (int i = 0; i < 2; i++) {
            byte[] sequence = new byte[16];
            // The sequence number as a 16-byte big-endian value: segment 0 gets 5 in its last
            // byte, segment 1 gets 6.
            sequence[15] = (byte) (5 + i);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(sequence));
            h.server.put("/enc/n" + i + ".ts", "video/mp2t", cipher.doFinal(noIv[i]));
            list.append("#EXTINF:2.0,\nn").append(i).append(".ts\n");
            plain.write(noIv[i]);
        }
        h.server.put("/enc/noiv.m3u8", M3U8, list.append("#EXT-X-ENDLIST\n").toString());
        long sequenced = h.add(h.server.url("/enc/noiv.m3u8"), "video.mp4");
        assertArrayEquals(plain.toByteArray(), h.target(h.await(sequenced, "Finish")));
    }

    @Test
    public void liveStreamRecordsUntilFinished() throws Exception {
        byte[][] segments = {bytes(20, 3000), bytes(21, 3100), bytes(22, 3200)};
        for (int i = 0; i < 3; i++) h.server.put("/live/l" + i + ".ts", "video/mp2t", segments[i]);
        // No EXT-X-ENDLIST, so the list is treated as live and polled; sequence 5 covers l0 and
        // l1.
        h.server.put("/live/index.m3u8", M3U8, live(5, 0, 1));
        long id = h.add(h.server.url("/live/index.m3u8"), "live.mp4");
        // 6100 is 3000 + 3100, the first two segments.
        h.pump(() -> StringUtil.formatFileSize(6100).equals(Plan.getPlan(id).progressText));
        assertEquals(Plan.Type_Live, Plan.getPlan(id).type);
        // Live tasks also offer finish, which ends the recording.
        assertEquals("[pause, finish, more]", h.buttons(id));

        // the stream moves on; the task keeps recording until told to finish
        h.server.put("/live/index.m3u8", M3U8, live(6, 1, 2));
        // 9300 is 6100 + 3200: l2 was added and l1 was not fetched twice.
        h.pump(() -> StringUtil.formatFileSize(9300).equals(Plan.getPlan(id).progressText));
        h.click(id, R.id.finish);
        Plan plan = h.await(id, "Finish");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] segment : segments) all.write(segment);
        // All three segments, each once, in stream order.
        assertArrayEquals(all.toByteArray(), h.target(plan));
    }

    @Test
    public void liveStreamThatEndsKeepsTheSegmentsOfItsLastList() throws Exception {
        byte[] first = bytes(23, 3000);
        byte[] last = bytes(24, 5000);
        h.server.put("/live/l0.ts", "video/mp2t", first);
        h.server.put("/live/index.m3u8", M3U8, live(5, 0, 0));
        // The last segment stalls at half on its one request until open(0).
        try (DownloadHarness.StalledFile slow = new DownloadHarness.StalledFile(last, 1)) {
            long id = h.add(h.server.url("/live/index.m3u8"), "live.mp4");
            h.pump(() -> StringUtil.formatFileSize(3000).equals(Plan.getPlan(id).progressText));

            // the list ends in the same poll that brings its last segment
            h.server.put("/live/index.m3u8", M3U8, live(6, 0, 0) + "#EXTINF:1.0,\n" + slow.url() + "\n#EXT-X-ENDLIST\n");
            // The final list has been read and its last segment requested, while the body is still
            // held back.
            h.pump(() -> slow.requests.get() == 1);
            slow.open(0);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(first);
            all.write(last);
            // The task finishes only after the in-flight last segment arrives, and keeps it in the
            // file.
            assertArrayEquals(all.toByteArray(), h.target(h.await(id, "Finish")));
        }
    }

    /**
     * Builds a live playlist with no end tag: target duration 1, the given media sequence, and
     * entries l{from} through l{to}. live(6, 1, 2) gives sequence 6 with l1.ts and l2.ts.
     */
    private static String live(int sequence, int from, int to) {
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (int i = from; i <= to; i++) list.append("#EXTINF:1.0,\nl").append(i).append(".ts\n");
        return list.toString();
    }

    @Test
    public void deleteRemovesTheTaskAndItsFile() throws Exception {
        try (DownloadHarness.GatedFile file = new DownloadHarness.GatedFile(bytes(3, 100_000))) {
            long id = h.add(file.url(), "a.zip");
            File partial = new File(Task.getDownloadDir(h.app, id) + "file");
            // Any written bytes prove the download is running before it is deleted.
            h.pump(() -> partial.length() > 0);

            DownloadManager.delete(h.activity, id);
            h.pump(() -> shadowOf(h.service).isStoppedBySelf());
            assertNull(Plan.getPlan(id));
            assertFalse(partial.exists());
            // The task list no longer has a row for the plan.
            assertNull(h.row(id));
        }
    }

    @Test
    public void notificationActionsOpenTheListStopDeleteAndOpenTheFile() throws Exception {
        h.server.put("/f/note.txt", "text/plain", "hello");
        long small = h.add(h.server.url("/f/note.txt"), "note.txt");
        Plan done = h.await(small, "Finish");
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the completion notification views the downloaded file with its content type.
        shadowOf(nm).getNotification(Integer.MAX_VALUE - (int) small).contentIntent.send();
        // Idles the looper so the sent PendingIntent starts its activity.
        h.pump(() -> true);
        Intent view = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(done.targetUri, view.getDataString());
        assertEquals("text/plain", view.getType());

        try (DownloadHarness.GatedFile file = new DownloadHarness.GatedFile(bytes(4, 60_000))) {
            long stopped = h.add(file.url(), "b.bin");
            h.pump(() -> new File(Task.getDownloadDir(h.app, stopped) + "file").length() > 0);
            Notification progress = shadowOf(h.service).getLastForegroundNotification();
            // The progress notification opens the downloads list in MainActivity instead of the
            // file.
            progress.contentIntent.send();
            h.pump(() -> true);
            Intent list = shadowOf(h.app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(MainActivity.Action_OpenDownload, list.getStringExtra("action"));
            // The first action stops the download, which leaves it "Failed" like a pause.
            progress.actions[0].actionIntent.send();
            h.pump(() -> shadowOf(h.service).isStoppedBySelf());
            assertEquals("Failed", Plan.getPlan(stopped).status);

            // The same gated URL again: the new plain GET also stalls at half.
            long deleted = h.add(file.url(), "c.bin");
            h.pump(() -> new File(Task.getDownloadDir(h.app, deleted) + "file").length() > 0);
            // The second action deletes the task outright.
            shadowOf(h.service).getLastForegroundNotification().actions[1].actionIntent.send();
            h.pump(() -> Plan.getPlan(deleted) == null);
            // The finished note and the stopped download remain.
            assertEquals(2, Plan.getPlanList().size());
        }
    }

    @Test
    public void eachNotificationStopsAndOpensItsOwnDownload() throws Exception {
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        byte[] firstBody = bytes(7, 60_000);
        try (DownloadHarness.GatedFile first = new DownloadHarness.GatedFile(firstBody);
             DownloadHarness.GatedFile second = new DownloadHarness.GatedFile(bytes(8, 80_000))) {
            long a = h.add(first.url(), "a.bin");
            long b = h.add(second.url(), "b.bin");
            File partA = new File(Task.getDownloadDir(h.app, a) + "file");
            File partB = new File(Task.getDownloadDir(h.app, b) + "file");
            // 30000 and 40000 are the halves where each server stalls.
            h.pump(() -> partA.length() == 30_000 && partB.length() == 40_000);
            // redraws a's notification (the foreground one) and then b's
            DownloadManager.start(h.app, b);
            h.pump(() -> true);
            // The foreground notification is a's even though b's was redrawn last, so its stop
            // action must stop a and leave b running.
            shadowOf(h.service).getLastForegroundNotification().actions[0].actionIntent.send();
            h.pump(() -> "Failed".equals(Plan.getPlan(a).status));
            assertEquals("Downloading", Plan.getPlan(b).status);

            // Lets b's stalled GET send its second half.
            second.open();
            Plan doneB = h.await(b, "Finish");
            // Restarting a resumes with a Range request, which its server answers in full.
            DownloadManager.start(h.app, a);
            Plan doneA = h.await(a, "Finish");
            assertArrayEquals(firstBody, h.target(doneA));
            // b's completion notification opens b's file, not a's.
            shadowOf(nm).getNotification(Integer.MAX_VALUE - (int) b).contentIntent.send();
            h.pump(() -> true);
            assertEquals(doneB.targetUri, shadowOf(h.app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void addDialogWithAnEmptyUrlAddsNothingAndOpensTheM3u8TestPage() throws Exception {
        // a blank download opens the dialog with its fields empty
        DownloadManager.prepare(h.activity, new DownloadInfo(), false, null);
        Dialog blank = ShadowDialog.getLatestDialog();
        assertTrue(blank.isShowing());
        // A DownloadInfo with no fields set leaves the file name blank.
        assertEquals("", ((EditText) blank.findViewById(R.id.fileName)).getText().toString());
        blank.dismiss();

        // The downloads screen's Add control opens the add dialog.
        Screens.find(h.activity.getWindow().getDecorView(), "Add").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.url)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        h.pump(() -> true);
        // With an empty URL, OK leaves the dialog open.
        assertTrue(dialog.isShowing());
        assertTrue(Plan.getPlanList().isEmpty());
        // No service intent was delivered, so the harness never created the service.
        assertNull(h.service);

        // The dialog's m3u8 test button opens the bundled asset page in the web activity.
        dialog.findViewById(R.id.m3u8Test).performClick();
        Intent page = shadowOf(h.app).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/app-m3u8test.html", page.getStringExtra("url"));
        String html = IOUtils.toString(h.app.getAssets().open("app-m3u8test.html"), "utf-8");
        // The page carries a video element whose source it sets from a URL.
        assertTrue(html.contains("<video") && html.contains("video.src = url"));
    }
}

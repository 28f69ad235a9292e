/*
 * Each test drives one helper through Robolectric and checks what it hands back or leaves behind:
 * values passed to listeners, started intents, file contents, view positions and stream state.
 * Tests that need a real screen build MainActivity through startedActivity, which sets the static
 * AppStatus to 1 first, and resetAppStatus returns it to 0 after every test so nothing leaks
 * between them. Asynchronous work is awaited by idling the main looper, by polling, or by
 * advancing the clock with idleFor.
 */
package com.valretro.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.anim.SlideDown;
import com.valretro.common.socket.Cache;
import com.valretro.common.ui.FlowLayout;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.AudioUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.UriUtil;
import com.velvino.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Tasks, permissions, the file chooser and the smaller helpers of the common library.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

    @After
    public void resetAppStatus() {
        CommonBaseApplication.AppStatus = 0;
    }

    private static MainActivity startedActivity() {
        // With AppStatus at 0, MainActivity finishes and routes to WelcomeActivity, so the status
        // must be set before the activity is built.
        CommonBaseApplication.AppStatus = 1;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void taskRunsInBackgroundThenPostsOnMainThread() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 records whether the background step ran on the main thread; slot 1 holds the
        // value delivered to onPostExecute.
        final Object[] result = new Object[2];
        TaskUtil.execute(activity, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                result[0] = Looper.myLooper() == Looper.getMainLooper();
                return "done";
            }

            @Override
            public void onPostExecute(Object value) {
                result[1] = value;
            }
        });
        // Polls up to 100 times, 20 ms apart, idling the main looper each round so that the posted
        // onPostExecute can run.
        for (int i = 0; i < 100 && result[1] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The background step ran off the main thread, and its return value reached onPostExecute
        // unchanged.
        assertEquals(false, result[0]);
        assertEquals("done", result[1]);
    }

    @Test
    public void permissionsGrantedAnswerAtOnceAndRefusedAnswerFail() {
        MainActivity activity = startedActivity();
        final String[] answer = new String[1];
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                answer[0] = "success";
            }

            @Override
            public void onPermissionFail() {
                answer[0] = "fail";
            }
        };
        // A permission that is already granted answers success synchronously, without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.needPermissions(listener, Manifest.permission.READ_CONTACTS);
        assertEquals("success", answer[0]);

        answer[0] = null;
        // A permission not yet granted only asks, so no answer comes until the result arrives; a
        // denial delivered with request code 100 must report fail.
        activity.needPermissions(listener, Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(answer[0]);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("fail", answer[0]);
    }

    @Test
    public void fileChooserAsksForTheTypesAndReportsCancel() {
        MainActivity activity = startedActivity();
        final boolean[] cancelled = new boolean[1];
        // Each extension becomes a MIME type in EXTRA_MIME_TYPES, in the same order: jpg gives
        // image/jpeg, mp3 gives audio/mpeg, and m3u8 gives whatever getMIMEType returns for it.
        FileChooserUtil.chooseFile(activity, new String[]{"m3u8", "jpg", "mp3"}, new FileChooserUtil.OnFileChooseListener() {
            @Override
            public void onCancel() {
                cancelled[0] = true;
            }

            @Override
            public void onChoose(Uri uri, String name, long size) {
            }
        });
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{FileUtil.getMIMEType("a.m3u8"), "image/jpeg", "audio/mpeg"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A cancelled picker result must reach onCancel.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileAndUriRules() {
        assertEquals("video/mp4", FileUtil.getMIMEType("clip.MP4"));
        assertEquals("*/*", FileUtil.getMIMEType("noext"));
        // getExtention uses only the MIME type before any parameters; empty input gives null.
        assertEquals(".mp4", FileUtil.getExtention("video/mp4; codecs=avc1"));
        assertNull(FileUtil.getExtention(""));
        // A bare path becomes a file URI, while a string that already has a scheme is kept as it
        // is.
        assertEquals("file:///sdcard/a.ts", UriUtil.parse("/sdcard/a.ts").toString());
        assertEquals("content://media/1", UriUtil.parse("content://media/1").toString());
    }

    @Test
    public void cacheRoundTripAndViewsLayOut() {
        JSONObject data = new JSONObject();
        data.put("v", 1);
        // Cache stores the data and an md5 string under a key, and reading that key back returns
        // both.
        Cache.put(RuntimeEnvironment.getApplication(), "k", "m", data);
        Cache cache = Cache.get(RuntimeEnvironment.getApplication(), "k");
        assertEquals("m", cache.md5);
        assertEquals(1, cache.data.getIntValue("v"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity);
        // Three 40-wide children in 100 pixels: two fit on the first row at left 0 and 40, and the
        // third wraps to left 0 and top 10, the height of the first row.
        for (int i = 0; i < 3; i++) {
            TextView child = new TextView(activity);
            child.setLayoutParams(new android.view.ViewGroup.LayoutParams(40, 10));
            flow.addView(child);
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        assertEquals(40, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(10, flow.getChildAt(2).getTop());

        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        // A single show adds one child and marks SlideDown as shown; dismiss clears the flag once
        // its animation time has run.
        SlideDown.show(new TextView(activity), root, 10);
        assertTrue(SlideDown.isShow());
        assertEquals(1, root.getChildCount());
        SlideDown.dismiss(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(SlideDown.isShow());
    }

    @Test
    public void pausedClipPlaysAgainOnResume() throws Exception {
        File clip = File.createTempFile("clip", ".mp3");
        // Registers the temp file as a 60 000 ms clip with no preparation delay, so
        // ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        final int[] playing = new int[1];
        AudioUtil audio = new AudioUtil(RuntimeEnvironment.getApplication(), clip.getPath(), new AudioUtil.Listener() {
            public void onPaused() {
            }

            public void onPlaying() {
                playing[0]++;
            }

            public void onTerminal() {
            }

            public void onFinished() {
            }

            public void onPlayProgress(int progress) {
            }
        });
        audio.play();
        audio.pause();
        assertFalse(audio.isPlaying());
        audio.resume();
        assertTrue(audio.isPlaying());
        // onPlaying fires on the first play and again on resume, so the count is 2.
        assertEquals(2, playing[0]);
        audio.destroy();
    }

    /**
     * A listener that ignores every event, for tests that check only isPlaying.
     */
    private static AudioUtil.Listener quietListener() {
        return new AudioUtil.Listener() {
            public void onPaused() {
            }

            public void onPlaying() {
            }

            public void onTerminal() {
            }

            public void onFinished() {
            }

            public void onPlayProgress(int progress) {
            }
        };
    }

    @Test
    public void playAfterLostFocusDoesNothing() throws Exception {
        File clip = File.createTempFile("clip", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AudioUtil audio = new AudioUtil(RuntimeEnvironment.getApplication(), clip.getPath(), quietListener());
        audio.play();
        // After AUDIOFOCUS_LOSS, a later play must not start playback again.
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        audio.play();
        assertFalse(audio.isPlaying());
    }

    @Test
    public void copyKeepsAnExistingTargetAndUriReadsToTheEnd() throws Exception {
        File dir = Files.createTempDirectory("copy").toFile();
        File src = new File(dir, "new.txt");
        File dest = new File(dir, "old.txt");
        Files.write(src.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        Files.write(dest.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // With the last argument false, an existing target is left as it was, so dest still reads
        // "old".
        FileUtil.copyFile(src.getPath(), dest.getPath(), false);
        assertEquals("old", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

        Uri uri = Uri.parse("content://docs/list.m3u8");
        // A SequenceInputStream can return only part of the content from a single read, so
        // readUriToString must keep reading to the end to get both pieces.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream("#EXTM3U\n".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("a.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals("#EXTM3U\na.ts\n#EXT-X-ENDLIST\n", FileUtil.readUriToString(RuntimeEnvironment.getApplication(), uri));
    }

    @Test
    public void scaledImageClosesItsSource() throws Exception {
        File png = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40 by 30 PNG written to a temp file is the image served at the content URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileInputStream source = new FileInputStream(png);
        Uri uri = Uri.parse("content://docs/pic.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, source);
        File target = File.createTempFile("thumb", ".jpg");
        ImageUtil.scaleImage(RuntimeEnvironment.getApplication(), uri, target.getPath());
        assertTrue(target.length() > 0);
        // The source's channel is closed only if scaleImage closed the stream it was handed.
        assertFalse(source.getChannel().isOpen());
    }

    @Test
    public void datePickerStartsAtThePresetMinute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar preset = Calendar.getInstance();
        // The seconds are zeroed and the minute set to 40 so that the formatted pick matches
        // exactly; the year is the current one.
        preset.set(preset.get(Calendar.YEAR), Calendar.MARCH, 7, 9, 40, 0);
        final String[] picked = new String[1];
        // Pressing OK without any change must return the preset moment in the given format.
        DialogUtil.datepicker(activity, 31, "yyyy-MM-dd HH:mm", preset.getTimeInMillis(), (text, time) -> picked[0] = text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(com.valretro.common.R.id.ok).performClick();
        assertEquals(preset.get(Calendar.YEAR) + "-03-07 09:40", picked[0]);
    }

    /** A documents provider that knows a document's name but not its size. */
    public static class UnsizedDocuments extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with one row in the caller's projection, list.m3u8 first and null
         * second; the test expects these back as the name and a size of -1.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"list.m3u8", null});
            return cursor;
        }

        /**
         * The remaining provider methods take no part in the test and return empty answers.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void fileChooserReportsADocumentOfUnknownSize() {
        // Registers the provider under the authority of the URI that the picker result returns
        // below.
        Robolectric.setupContentProvider(UnsizedDocuments.class, "docs.unsized");
        MainActivity activity = startedActivity();
        final Object[] chosen = new Object[2];
        FileChooserUtil.chooseFile(activity, new FileChooserUtil.OnFileChooseListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onChoose(Uri uri, String name, long size) {
                chosen[0] = name;
                chosen[1] = size;
            }
        });
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // A RESULT_OK carrying the document URI makes the chooser ask the provider for the name
        // and size.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs.unsized/1")));
        assertEquals("list.m3u8", chosen[0]);
        // A null size comes back as -1, not 0.
        assertEquals(-1L, chosen[1]);
    }
}

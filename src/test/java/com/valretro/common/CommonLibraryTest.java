package com.valretro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.velvino.activity.MainActivity;
import com.velvino.component.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

    @After
    public void resetAppStatus() {
        CommonBaseApplication.AppStatus = 0;
    }

    @Test
    public void confirmDialogAnswersOkAndCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] answer = new Boolean[1];
        DialogUtil.confirm(activity, "Delete?", isOk -> answer[0] = isOk);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        assertEquals("Delete?\t", message.getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(answer[0]);
        assertFalse(dialog.isShowing());

        DialogUtil.confirm(activity, "Delete?", isOk -> answer[0] = isOk);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(answer[0]);
    }

    @Test
    public void inputDialogKeepsEmptyInputAndReturnsText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] input = new String[1];
        DialogUtil.input(activity, "threads", "", "int", "OK", text -> input[0] = text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(input[0]);

        ((EditText) dialog.findViewById(R.id.input)).setText("4");
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", input[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void innerScreenWithoutLaunchGoesToReloadActivity() {
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(restored.get().isFinishing());
        Intent next = shadowOf(restored.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(WelcomeActivity.class).create();
        assertEquals(1, CommonBaseApplication.AppStatus);
        assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
    }

    @Test
    public void stringRules() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty("  "));
        assertFalse(StringUtil.isEmpty("a"));
        assertEquals("0B", StringUtil.formatFileSize(0));
        assertEquals("1.5KB", StringUtil.formatFileSize(1536));
        assertEquals("2MB", StringUtil.formatFileSize(2 * 1024 * 1024));
        assertEquals("900.42GB", StringUtil.formatFileSize((long) (900.42 * 1024 * 1024 * 1024)));
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", StringUtil.md5("x"));
        assertTrue(StringUtil.isLink("HTTPS://a.example"));
        assertFalse(StringUtil.isLink("ftp://a.example"));
        assertFalse(StringUtil.isLink("www.a.example"));
    }
}

/*
 * Robolectric tests of the common library's dialogs, the routing of a restored inner screen, the
 * string rules, FlowLayout measuring and the SlideDown overlay. Each test builds its own activity
 * and drives it through clicks, looper idling and assertions on the views. resetAppStatus runs
 * after every test and puts the static AppStatus back to 0, so a launch recorded in one test
 * cannot keep MainActivity open in the next.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.common.activity.CommonBaseApplication;
import com.valretro.common.anim.SlideDown;
import com.valretro.common.ui.FlowLayout;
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
        // The callback stores the answer: cancel must report false and close the dialog, and ok
        // must report true.
        DialogUtil.confirm(activity, "Delete?", isOk -> answer[0] = isOk);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        // The shown message is the given text followed by a tab.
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
        // The default text is empty, so pressing OK on empty input must neither call back nor
        // close the dialog.
        DialogUtil.input(activity, "threads", "", "int", "OK", text -> input[0] = text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        // Idling runs any dismiss or callback that the click queued before the checks.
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
        // A MainActivity created while AppStatus is still 0 must finish at once and start
        // WelcomeActivity as a new task that clears the old one.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(restored.get().isFinishing());
        Intent next = shadowOf(restored.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // Creating WelcomeActivity sets AppStatus to 1, after which a new MainActivity stays open.
        Robolectric.buildActivity(WelcomeActivity.class).create();
        assertEquals(1, CommonBaseApplication.AppStatus);
        assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
    }

    @Test
    public void stringRules() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty("  "));
        assertFalse(StringUtil.isEmpty("a"));
        // Sizes step by 1024 per unit, show up to two decimals and drop trailing zeros: 1536 gives
        // 1.5KB, 2097152 gives 2MB.
        assertEquals("0B", StringUtil.formatFileSize(0));
        assertEquals("1.5KB", StringUtil.formatFileSize(1536));
        assertEquals("2MB", StringUtil.formatFileSize(2 * 1024 * 1024));
        assertEquals("900.42GB", StringUtil.formatFileSize((long) (900.42 * 1024 * 1024 * 1024)));
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", StringUtil.md5("x"));
        // An upper-case HTTPS scheme counts as a link; an ftp scheme and a host with no scheme do
        // not.
        assertTrue(StringUtil.isLink("HTTPS://a.example"));
        assertFalse(StringUtil.isLink("ftp://a.example"));
        assertFalse(StringUtil.isLink("www.a.example"));
    }

    @Test
    public void flowLayoutHeightLeavesOutGoneChildren() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity);
        // Three 40-pixel-wide children fit on one 100-pixel row. With the middle one GONE, the
        // third moves to left 40, and the height is 10, the tallest visible child, not the 30 of
        // the gone one.
        int[] heights = {10, 30, 10};
        for (int height : heights) {
            TextView child = new TextView(activity);
            child.setLayoutParams(new ViewGroup.LayoutParams(40, height));
            flow.addView(child);
        }
        flow.getChildAt(1).setVisibility(View.GONE);
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        assertEquals(40, flow.getChildAt(2).getLeft());
        assertEquals(10, flow.getMeasuredHeight());
    }

    @Test
    public void slideDownShownDuringDismissStaysAndOldOverlayGoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        // A show made while the first overlay is dismissing: after a second only the new overlay
        // remains, now at index 0, and SlideDown still reports shown.
        SlideDown.show(new TextView(activity), root, 10);
        SlideDown.dismiss(null);
        SlideDown.show(new TextView(activity), root, 10);
        // While the first overlay is still attached, the second sits at index 1.
        View second = root.getChildAt(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) == second);
        assertTrue(SlideDown.isShow());

        // Dismissing the last overlay removes it once its animation time has passed and clears the
        // shown flag.
        SlideDown.dismiss(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, root.getChildCount());
        assertFalse(SlideDown.isShow());
    }
}

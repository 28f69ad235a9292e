package com.velvino.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valretro.juicer.view.JListView;
import com.velvino.Launch;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the screens of a started app: tap a text, pick a menu item, read a list.
 */
public final class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible TextView (Button, ...) under root that shows text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text: a touch that the view does not take goes to the view around it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** The dialog on top, its content view. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Opens the home screen's menu and returns its list. */
    public static ListView openMenu(Activity home) {
        tap(home, "Menu");
        return Launch.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
    }

    /** Opens the home screen's menu, picks item and follows to the screen it opens. */
    public static ActivityController<? extends Activity> menu(Activity home, String item) {
        ListView menu = openMenu(home);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        return Launch.follow();
    }

    /** The list's row at position, as the list shows it. */
    public static View row(JListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The layouts of the list's rows. */
    public static List<Integer> layouts(JListView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((JListView.ListItem) list.getAdapter().getItem(i)).layout);
        }
        return out;
    }

    /** The text of all rows of the list. */
    public static List<String> texts(JListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(Launch.texts(row(list, i)));
        }
        return out;
    }

    /** The web view of the screen, made to report its pages as loaded (it loads nothing). */
    public static WebView web(Activity activity) {
        WebView web = Launch.find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        return web;
    }
}

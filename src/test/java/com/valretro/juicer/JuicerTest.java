/*
 * Exercises the view library on views built in code under Robolectric, with XML attributes
 * supplied through Robolectric's attribute-set builder. Attribute ids are looked up by name on the
 * app's R.attr class. The tests cover ViewModel rendering, JFormView validation reported by toast,
 * click routing in JListView, JIndexListView and JRecyclerView (headers, footers, re-rendered and
 * stale rows), and ProxyActivity with no proxy class. List tests attach the list to the activity
 * and lay it out at a fixed size so that rows exist as children.
 */
package com.valretro.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.proxy.ProxyActivity;
import com.valretro.juicer.view.JEditText;
import com.valretro.juicer.view.JFormView;
import com.valretro.juicer.view.JIndexListView;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JRecyclerView;
import com.valretro.juicer.view.JTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Binding through jbind / jvisible / jenable, form validation, lists filled from JSON and the proxy
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class JuicerTest {

    /**
     * Each test instance gets its own set-up plain Activity, used as context and, in the list
     * tests, as the window the list is attached to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Arguments come as name/value pairs and must have an even count; an odd count makes pairs[i +
     * 1] throw ArrayIndexOutOfBoundsException.
     */
    private AttributeSet attrs(String... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute(attr(pairs[i]), pairs[i + 1]);
        }
        return builder.build();
    }

    /**
     * Reads the static int field of that name, so an attribute name the app does not declare fails
     * the test with an AssertionError instead of adding a wrong id.
     */
    private static int attr(String name) {
        try {
            return R.attr.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void viewModelRendersBindingVisibilityAndNegation() {
        LinearLayout root = new LinearLayout(activity);
        // name takes its text from the "name" key and shows only while "shown" is true.
        JTextView name = new JTextView(activity, attrs("jbind", "name", "jvisible", "shown"));
        // A leading "!" negates the key: hint shows while "shown" is false and is enabled while
        // "locked" is false.
        JTextView hint = new JTextView(activity, attrs("jvisible", "!shown", "jenable", "!locked"));
        hint.setText("static");
        root.addView(name);
        root.addView(hint);

        // Building the ViewModel over root with the JSON renders every bound view under it right
        // away, with no separate call.
        ViewModel vm = new ViewModel(root, JSON.parseObject("{\"name\":\"Ann\",\"shown\":true,\"locked\":true}"));
        assertEquals("Ann", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(hint.isEnabled());
        // A view without jbind keeps its own text
        assertEquals("static", hint.getText().toString());

        // Each put re-renders the views that depend on that key; the assertions run straight
        // after, without idling the looper.
        vm.put("shown", false);
        vm.put("name", "Bob");
        assertEquals(View.GONE, name.getVisibility());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Bob", name.getText().toString());
    }

    @Test
    public void formViewValidatesFieldsAndCollectsData() {
        // attrs() with no pairs gives an empty attribute set.
        JFormView form = new JFormView(activity, attrs());
        // jformfield marks the field to be validated and collected, and the one message covers
        // both length limits, 3 to 5.
        JEditText field = new JEditText(activity, attrs("jbind", "code", "jformfield", "true",
                "jvalidateMsg", "three to five", "jvalidateMinLength", "3", "jvalidateMaxLength", "5"));
        form.addView(field);

        // " ab " trims to 2 characters, below the minimum of 3, so getFormData returns null and
        // shows the message as a toast; untrimmed, its 4 characters would pass, which shows
        // trimming happens first.
        field.setText(" ab ");
        assertNull(form.getFormData());
        assertEquals("three to five", ShadowToast.getTextOfLatestToast());

        // Six characters exceed the maximum of 5.
        field.setText("abcdef");
        assertNull(form.getFormData());

        // " abc " trims to "abc" (3 characters) and passes, and the collected value is stored
        // trimmed under the jbind key.
        field.setText(" abc ");
        JSONObject data = form.getFormData();
        assertEquals("abc", data.getString("code"));
    }

    @Test
    public void listFillsRowsFromJsonAndReportsPartClicks() {
        JListView list = new JListView(activity, attrs("jtypeCount", "2"));
        list.addItems(JSON.parseArray("[{\"id\":1,\"title\":\"A\",\"url\":\"http://a\"},{\"id\":2,\"title\":\"B\",\"url\":\"http://b\"}]"),
                R.layout.main_bookmark_item, true);
        assertEquals(2, list.getAdapter().getCount());

        // The row is requested from the adapter directly with no convertView, so it is built and
        // bound without any layout pass.
        View row = list.getAdapter().getView(1, null, list);
        TextView delete = row.findViewById(R.id.deleteBookmark);
        final JSONObject[] clicked = new JSONObject[1];
        // The listener is set after the row was built, yet the delete view's click reaches it, so
        // the listener is not fixed into the row at bind time.
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject viewData, int position) {
            }

            @Override
            public void onItemPartClick(View view, JSONObject viewData, int position) {
                clicked[0] = viewData;
            }
        });
        // performClick returns true only when a click listener is attached, so this also checks
        // that deleteBookmark received one.
        assertTrue(delete.performClick());
        // The part click carries that row's own data: id 2 for position 1.
        assertEquals(2, clicked[0].getIntValue("id"));
    }

    @Test
    public void proxyActivityWithoutProxyClassFinishesAndIsDestroyed() {
        // An empty Intent carries no proxy class name; the activity must still survive create and
        // destroy and end up finishing.
        ProxyActivity proxyActivity = Robolectric.buildActivity(ProxyActivity.class, new Intent())
                .create().destroy().get();
        assertTrue(proxyActivity.isFinishing());
    }

    /**
     * The same two rows the first list test parses, shared by the tests below.
     */
    private static final String TWO_ROWS = "[{\"id\":1,\"title\":\"A\",\"url\":\"http://a\"},{\"id\":2,\"title\":\"B\",\"url\":\"http://b\"}]";

    /**
     * Measuring and laying out at a fixed 480x800 makes the list or recycler create its row
     * children; without it getChildAt returns null.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void listWithHeaderViewIgnoresHeaderTapAndRerenderedRowsReportTheirOwnItem() {
        JListView list = new JListView(activity, attrs("jtypeCount", "2"));
        // The header is added before the items, so list position 0 is the header and the data rows
        // start at 1.
        list.addHeaderView(new TextView(activity));
        list.addItems(JSON.parseArray(TWO_ROWS), R.layout.main_bookmark_item, true);
        final List<Integer> clicked = new ArrayList<>();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject viewData, int position) {
                clicked.add(viewData.getIntValue("id"));
            }

            @Override
            public void onItemPartClick(View view, JSONObject viewData, int position) {
                clicked.add(viewData.getIntValue("id"));
            }
        });
        // Attaching to the window and laying out is what makes rows real children that getChildAt
        // and performItemClick can reach.
        activity.setContentView(list);
        layOut(list);

        // the header row
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The header's long press goes straight to the list's own long-click listener; together
        // with the tap it must reach neither callback.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(clicked.isEmpty());

        // the first data row, re-rendered as scroll optimization does when scrolling stops
        list.updateView(1);
        // Child 1 is the first data row, id 1; after updateView(1) re-binds it, its part click
        // must report its own item rather than one shifted by the header.
        assertTrue(list.getChildAt(1).findViewById(R.id.deleteBookmark).performClick());
        assertEquals(1, (int) clicked.get(0));
    }

    @Test
    public void indexListIgnoresTapsAndLongPressesOnHeaderAndFooterViews() {
        // JIndexListView wraps an inner JListView; headers and footers go on that inner list
        // through getListView.
        JIndexListView indexList = new JIndexListView(activity, attrs());
        JListView list = indexList.getListView();
        TextView header = new TextView(activity);
        TextView footer = new TextView(activity);
        list.addHeaderView(header);
        list.addFooterView(footer);
        List<JListView.ListItem> items = new ArrayList<>();
        for (Object row : JSON.parseArray(TWO_ROWS)) {
            // Each JSON row becomes a ListItem tied to the row layout before the data is set.
            items.add(indexList.parse((JSONObject) row, R.layout.main_bookmark_item));
        }
        // The items are grouped by their "title" value, giving the rows listed in the comment
        // below.
        indexList.setListData(items, "title");
        final List<Integer> clicked = new ArrayList<>();
        indexList.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, JListView.ListItem item) {
                clicked.add(position);
            }
        });
        indexList.setOnItemLongClickListener(new JIndexListView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, JListView.ListItem item) {
                clicked.add(position);
            }
        });

        // rows: header, index A, A, index B, B, footer
        int footerRow = list.getHeaderViewsCount() + list.getAdapter().getCount();
        // Both a tap and a long press go to the header at row 0 and to the footer row after every
        // adapter row; none may reach the item listeners.
        for (int row : new int[]{0, footerRow}) {
            View view = row == 0 ? header : footer;
            list.performItemClick(view, row, row);
            list.getOnItemLongClickListener().onItemLongClick(list, view, row, row);
        }
        assertTrue(clicked.isEmpty());

        // List row 4 is item B, and the listener gets position 1, its place among the items alone,
        // without header or index rows; the null view shows the listener does not need one.
        list.performItemClick(null, 4, 4);
        assertEquals(1, (int) clicked.get(0));
    }

    @Test
    public void recyclerRowLongPressIsConsumedAndAStaleRowIsIgnored() {
        JRecyclerView recycler = new JRecyclerView(activity, attrs());
        recycler.addItems(JSON.parseArray(TWO_ROWS), R.layout.main_bookmark_item, true);
        final List<String> events = new ArrayList<>();
        recycler.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                events.add("click " + position);
            }

            @Override
            public void onItemLongClick(View view, JSONObject data, int position) {
                events.add("long " + position);
            }
        });
        activity.setContentView(recycler);
        layOut(recycler);

        // After layout, child 0 is the row at adapter position 0.
        View row = recycler.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling past the long-press timeout plus 100 ms lets the posted long-press check run
        // while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        long up = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling after the release runs any posted click, so a click would have been recorded if
        // one had been sent; only "long 0" shows that the long press consumed the gesture.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[long 0]", events.toString());

        // the last row is removed without a rebind: its view still carries position 1
        recycler.getAdapter().removeItem(1, false);
        // The view still holds position 1, which is past the one remaining item; its long press
        // must report nothing and must not throw.
        recycler.getChildAt(1).performLongClick();
        assertEquals("[long 0]", events.toString());
    }
}

package com.valretro.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JEditText;
import com.valretro.juicer.view.JFormView;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding through jbind / jvisible / jenable, form validation and a list filled from JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class JuicerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet attrs(String... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute(attr(pairs[i]), pairs[i + 1]);
        }
        return builder.build();
    }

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
        JTextView name = new JTextView(activity, attrs("jbind", "name", "jvisible", "shown"));
        JTextView hint = new JTextView(activity, attrs("jvisible", "!shown", "jenable", "!locked"));
        hint.setText("static");
        root.addView(name);
        root.addView(hint);

        ViewModel vm = new ViewModel(root, JSON.parseObject("{\"name\":\"Ann\",\"shown\":true,\"locked\":true}"));
        assertEquals("Ann", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(hint.isEnabled());
        // A view without jbind keeps its own text
        assertEquals("static", hint.getText().toString());

        vm.put("shown", false);
        vm.put("name", "Bob");
        assertEquals(View.GONE, name.getVisibility());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Bob", name.getText().toString());
    }

    @Test
    public void formViewValidatesFieldsAndCollectsData() {
        JFormView form = new JFormView(activity, attrs());
        JEditText field = new JEditText(activity, attrs("jbind", "code", "jformfield", "true",
                "jvalidateMsg", "three to five", "jvalidateMinLength", "3", "jvalidateMaxLength", "5"));
        form.addView(field);

        field.setText(" ab ");
        assertNull(form.getFormData());
        assertEquals("three to five", ShadowToast.getTextOfLatestToast());

        field.setText("abcdef");
        assertNull(form.getFormData());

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

        View row = list.getAdapter().getView(1, null, list);
        TextView delete = row.findViewById(R.id.deleteBookmark);
        final JSONObject[] clicked = new JSONObject[1];
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject viewData, int position) {
            }

            @Override
            public void onItemPartClick(View view, JSONObject viewData, int position) {
                clicked[0] = viewData;
            }
        });
        assertTrue(delete.performClick());
        assertEquals(2, clicked[0].getIntValue("id"));
    }
}

/*
 * Lets the user type a URL or pick one from browsing history, then passes it to a caller-supplied
 * Listener and closes. startActivity stores the listener in a static field before launching,
 * because an Intent cannot carry it. The Enter key goes through ok, a history click reports that
 * row's url directly, and onDestroy clears the static field so no stale callback outlives the
 * screen.
 */
package com.velvino.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.view.JListView;
import com.velvino.core.BaseProxyActivity;
import com.velvino.entity.History;

import java.util.List;

public class AddressActivity extends BaseProxyActivity {
    /**
     * Static so the instance the system creates can reach the callback given to startActivity.
     * Only one pending caller is kept at a time.
     */
    private static Listener listener;
    private EditText address;
    private JListView list;

    public static void startActivity(Context context, String url, Listener listener) {
        AddressActivity.listener = listener;
        Intent intent = createIntent(context, AddressActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address);
        address = this.getView(R.id.address, EditText.class);
        list = this.getView(R.id.list, JListView.class);
        //监听地址框的回车事件
        address.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyEvent) {
                // Reacting only to ACTION_UP stops a single Enter press from running ok twice,
                // once on key down and once on key up.
                if (code == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    ok(null);
                    return true;
                }
                return false;
            }
        });
        //监听历史列表的项目点击
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                if (listener != null) {
                    listener.onAddressed(data.getString("url"));
                }
                finish();
            }
        });
        //设置地址框默认值
        String url = getIntent().getStringExtra("url");
        if (!StringUtil.isEmpty(url)) {
            address.setText(url);
        }
        //填充历史列表
        List<History> items = History.getHistory();
        for (History item : items) {
            // Each History entry is round-tripped through JSON so the row holds its fields by name
            // for the item layout. A "date" field is then added in month-day form.
            JSONObject row = JSON.parseObject(JSON.toJSONString(item));
            row.put("date", TimeUtil.format(item.time, "MM-dd"));
            list.addItem(row, R.layout.address_history_item, false);
        }
        // The adapter is notified once, after all rows are added, rather than once per row.
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * If the input is empty, the screen stays open and the listener is not called.
     */
    public void ok(View view) {
        //等待键盘完全隐藏后再处理
        KeyboardUtil.hide(getActivity(), new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                String url = address.getText().toString();
                if (StringUtil.isEmpty(url)) {
                    return;
                }
                if (listener != null) {
                    listener.onAddressed(url);
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    public interface Listener {
        void onAddressed(String url);
    }

    public static final class Address {
        public String url;
    }
}

/*
 * Wraps a `JListView` with a side bar of index letters A–Z and '#', and groups list rows under
 * letter headers. `setListData` takes the first character of a chosen field from each item. It
 * sorts items that start with a letter, appends the rest under '#', and inserts a header row
 * before each group. It also records each header's list position in `indexPosition`. Dragging on
 * the bar maps the touch height to a letter label, shows it in `indexTag` and jumps the list to
 * that letter's header. Click callbacks translate a tapped row back to its index in `sourceItems`.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.list.CommonAdapter;
import com.valretro.juicer.view.JListView.ListItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JIndexListView extends LinearLayout {

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * Data items in display order, without header rows. The position passed to the listeners is an
     * index into this list.
     */
    private List<ListItem> sourceItems;
    private LinearLayout indexbar;
    private TextView indexTag;
    /**
     * Maps a letter to the `ListView` position of its header row, header views included, so the
     * value can go straight to `setSelection`. Letters with no items have no entry.
     */
    private Map<String, Integer> indexPosition = new HashMap<>();

    private JListView listView;
    private CommonAdapter<ListItem> adapter;

    public JIndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // Inflated without a parent, then attached to this layout at full size.
            View root = LayoutInflater.from(context).inflate(R.layout.juicer_jindexlistview, null);
            listView = root.findViewById(R.id.indexlistview);
            indexbar = root.findViewById(R.id.indexbar);
            indexTag = root.findViewById(R.id.indexTag);
            // The inner list's own adapter. `setListData` replaces its contents.
            adapter = listView.getAdapter();
            addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Adapter indices exclude the list's header views, so their count is
                    // subtracted. Header and footer rows have no item in the adapter.
                    int index = i - listView.getHeaderViewsCount();
                    if (index < 0 || index >= adapter.getCount()) return;
                    ListItem item = (ListItem) adapter.getItem(index);
                    // Only rows with view type 0 reach the listener. `JListView.getViewType` hands
                    // out types in the order layouts are first parsed. Header rows are skipped
                    // only if the data layout was parsed before the index header layout.
                    if (item.viewType == 0) {
                        int position = item.viewData.getIntValue("_index_position");
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(view, position, item);
                        }
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    listView.performLongClick();

                    int index = i - listView.getHeaderViewsCount();
                    // The long press is consumed even for header and footer rows, which have no
                    // adapter item.
                    if (index < 0 || index >= adapter.getCount()) return true;
                    ListItem item = (ListItem) adapter.getItem(index);
                    if (item.viewType == 0) {
                        int position = item.viewData.getIntValue("_index_position");
                        if (onItemLongClickListener != null) {
                            onItemLongClickListener.onItemLongClick(position, item);
                        }
                    }

                    return true;
                }
            });

            indexbar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_DOWN:
                            // `ACTION_DOWN` and `ACTION_MOVE` share this code, so dragging along
                            // the bar keeps updating the selected letter.
                            float y = event.getY();
                            int position = 0;

                            if (y > 0) {
                                int totalHeight = indexbar.getHeight();
                                int insetPx = dip2px(getContext(), 28);
                                // Each label gets a slice of `(height - inset) / 27` pixels, using
                                // integer division. Example: height 728 px and a 28 px inset give
                                // a slice of 25. A touch at y = 100 gives 4, and after the
                                // decrement below it gives child 3, which is 'D'.
                                position = (int) (y / ((totalHeight - insetPx) / 27));

                                // 约束上限值
                                position--;
                                if (position > 26) {
                                    position = 26;
                                }
                            }

                            // Touches very near the top give a position of -1. `getChildAt`
                            // returns null for that, so nothing is shown. A touch at y <= 0
                            // selects child 0, which is 'A'.
                            TextView letterView = (TextView) indexbar.getChildAt(position);
                            if (letterView != null) {
                                indexTag.setText(letterView.getText());
                                indexTag.setVisibility(VISIBLE);

                                // A letter with no items still shows the tag, but the list does
                                // not move.
                                Integer selectPosition = indexPosition.get(letterView.getText().toString());
                                if (selectPosition != null) {
                                    listView.setSelection(selectPosition);
                                }
                            }

                            // The bar is tinted translucent black while touched and turned
                            // transparent again on up or cancel.
                            indexbar.setBackgroundColor(Color.parseColor("#33000000"));
                            break;
                        case MotionEvent.ACTION_UP:
                            indexTag.setVisibility(GONE);
                            indexbar.setBackgroundColor(Color.parseColor("#00000000"));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            indexTag.setVisibility(GONE);
                            indexbar.setBackgroundColor(Color.parseColor("#00000000"));
                            break;
                        default:
                            break;
                    }

                    // Every event is consumed, so the bar receives the whole gesture.
                    return true;
                }

            });
        }
    }

    public ListItem parse(JSONObject viewData, int layout) {
        return listView.parse(viewData, layout);
    }

    public JListView getListView() {
        return listView;
    }

    public CommonAdapter<ListItem> getAdapter() {
        return adapter;
    }

    public List<ListItem> getSourceItems() {
        return sourceItems;
    }

    /**
     * Each item must hold a non-empty string under `key`. A null or empty value throws here. The
     * chosen first character is written into the caller's `viewData` as `_index_first_char`.
     */
    public void setListData(List<ListItem> listItems, String key) {
        indexPosition.clear();
        indexbar.removeAllViews();

        sourceItems = new LinkedList<>();
        List<ListItem> unLetterItems = new LinkedList<>();
        for (ListItem item : listItems) {
            String indexChar = item.viewData.getString(key).toUpperCase();
            // Characters are compared after upper-casing, so "amy" and "Amy" land in the same
            // group.
            char first = indexChar.charAt(0);

            if (first >= 'A' && first <= 'Z') {
                sourceItems.add(item);
                item.viewData.put("_index_first_char", first + "");
            } else {
                unLetterItems.add(item);
                item.viewData.put("_index_first_char", "#");
            }
        }

        //主Item集按首字母顺序排序
        Collections.sort(sourceItems, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem lItem, ListItem rItem) {
                return lItem.viewData.getString("_index_first_char").compareTo(rItem.viewData.getString("_index_first_char"));
            }
        });
        //其它Item集不参与排序，直接添加至主Item集最后面
        sourceItems.addAll(unLetterItems);

        // If `sourceItems` is empty, no header is added and the loop below does not run, so the
        // list is emptied while the bar is still rebuilt.
        char prev = 0;        //上一个索引
        List<ListItem> showItems = new LinkedList<>();      //需要显示的items
        if (!sourceItems.isEmpty()) {
            prev = sourceItems.get(0).viewData.getString("_index_first_char").charAt(0);
            showItems.add(createIndexItem(prev));
            // The key is the index of the header just added plus the list's header view count. The
            // first item's letter equals `prev`, so the loop does not add a second header for it.
            indexPosition.put(String.valueOf(prev), showItems.size() + listView.getHeaderViewsCount() - 1);
        }

        for (int i = 0, n = sourceItems.size(); i < n; i++) {
            ListItem sItem = sourceItems.get(i);
            char first = sItem.viewData.getString("_index_first_char").charAt(0);

            // 1、添加每组的索引标签
            if (first != prev) {
                showItems.add(createIndexItem(first));
                indexPosition.put(String.valueOf(first), showItems.size() + listView.getHeaderViewsCount() - 1);
            }

            prev = first;

            // 2、添加每组的实际数据
            sItem.viewData.put("_index_position", i);
            showItems.add(sItem);
        }

        adapter.clear(false);
        adapter.addItems(showItems, true);

        //添加右侧索引栏的A-Z标签
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            addIndex(letter);
        }
        addIndex('#');
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    private ListItem createIndexItem(char c) {
        JSONObject viewData = new JSONObject();
        viewData.put("indexChar", c + "");
        return listView.parse(viewData, R.layout.juicer_jindexlistview_index_layout);
    }

    private void addIndex(char letter) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A weight of 1 on every label splits the bar into equal slices, which the touch math
        // assumes.
        params.weight = 1;
        TextView indexView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.juicer_jindexlistview_index, null);
        indexView.setText(letter + "");
        indexbar.addView(indexView, params);
    }

    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 28 dp at density
        // 2.75 gives 77.5, which becomes 77.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * `position` indexes `getSourceItems()`, not the displayed list.
     */
    public static interface OnItemClickListener {
        void onItemClick(View view, int position, ListItem item);
    }

    public static interface OnItemLongClickListener {
        void onItemLongClick(int position, ListItem item);
    }

}

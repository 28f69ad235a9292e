/*
 * A GridView whose items are GridItem records that pair a layout resource with JSON view data.
 * parse builds these records and numbers each distinct layout as a view type in order of first
 * use. The constructor reads jtypeCount from XML, creates the JGridViewAdapter with that count and
 * routes whole-item clicks and long clicks to an OnGridClickListener. setOnGridClickListener also
 * gives the listener to the adapter, which reports clicks on parts inside an item. Items are added
 * through getAdapter, which returns the adapter typed as JGridViewAdapter.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerViewConfig;

import java.util.HashMap;
import java.util.Map;

public class JGridView extends GridView {
    private JuicerViewConfig cfg;
    /**
     * Maps a layout resource id to its view type number.
     */
    private Map<Integer, Integer> viewTypes = new HashMap<Integer, Integer>();
    /**
     * Reported by the adapter as its view type count. Android requires every item's type to be
     * below this count, so it must cover each distinct layout passed to parse.
     */
    private int typeCount = 1;
    private OnGridClickListener onGridClickListener;
    private JGridViewAdapter adapter;

    public static class GridItem {
        public int layout;
        public int viewType;
        public JSONObject viewData;
    }

    /**
     * Only onItemClick is required; the other callbacks default to doing nothing, so a subclass
     * overrides just the ones it needs.
     */
    public static abstract class OnGridClickListener {

        public abstract void onItemClick(View view, JSONObject viewData, int position);

        public void onItemLongClick(View view, JSONObject viewData, int position) {
        }

        public void onItemPartClick(View view, JSONObject viewData, int position) {
        }

        public void onItemPartLongClick(View view, JSONObject viewData, int position) {
        }
    }

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JGridView);
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                // If the attribute is absent, the count stays at 1.
                if (attr == R.styleable.JGridView_jtypeCount) {
                    this.typeCount = a.getInt(attr, 1);
                }
            }
            a.recycle();

            adapter = new JGridViewAdapter(context, typeCount);
            setAdapter(adapter);
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (onGridClickListener != null) {
                        GridItem gItem = (GridItem) adapter.getItem(position);
                        onGridClickListener.onItemClick(view, gItem.viewData, position);
                    }
                }
            });
            setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Runs the grid's own long-click handling first, then notifies the listener;
                    // returning true consumes the long press.
                    JGridView.this.performLongClick();
                    if (onGridClickListener != null) {
                        GridItem gItem = (GridItem) adapter.getItem(position);
                        onGridClickListener.onItemLongClick(view, gItem.viewData, position);
                    }
                    return true;
                }
            });
        }
    }


    private int getViewType(int resId) {
        Integer viewType = viewTypes.get(resId);
        if (viewType == null) {
            // The next type is the current map size, so types run 0, 1, 2 in first-use order;
            // layouts A, B, A get types 0, 1, 0.
            viewType = viewTypes.size();
            viewTypes.put(resId, viewType);
        }
        return viewType;
    }

    /**
     * The returned item is not added to the grid; the caller passes it to the adapter.
     */
    public GridItem parse(JSONObject viewData, int resId) {
        GridItem gItem = new GridItem();
        gItem.layout = resId;
        gItem.viewType = getViewType(resId);
        gItem.viewData = viewData;

        return gItem;
    }

    public void setOnGridClickListener(OnGridClickListener onGridClickListener) {
        this.onGridClickListener = onGridClickListener;
        adapter.setOnGridClickListener(onGridClickListener);
    }

    @Override
    public JGridViewAdapter getAdapter() {
        return adapter;
    }
}

/*
 * `ListView` that owns a `JListViewAdapter`, sized by the `jtypeCount` attribute. Rows are
 * `ListItem`s holding a layout id, a view type given per distinct layout, and a JSON data object.
 * `addItem` and `addItems` parse rows and append them. The scroll listener switches
 * `adapter.canRenderImage` off while flinging when `scrollOptimize` is on. When scrolling stops it
 * re-renders the visible rows through `updateView` and fires the bottom or top callback. Click
 * positions are turned into adapter indices by subtracting the header count.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JListView extends ListView {
    private OnListScrollListener onListScrollListener;
    private OnListClickListener onListClickListener;
    private JListViewAdapter adapter;
    /**
     * Maps a layout id to a view type, assigned in order of first use. `ListView` requires every
     * type to be below the adapter's `getViewTypeCount`, so the number of distinct layouts must
     * not exceed `typeCount`.
     */
    private Map<Integer, Integer> viewTypes = new HashMap<>();
    private int typeCount;//item布局类型数
    private boolean scrollOptimize = false; //滚动优化：复用item中的需要更新值的控件（默认false，即无需优化）

    public JListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Set before the attribute loop, so 1 is used when `jtypeCount` is absent and in edit
        // mode.
        this.typeCount = 1;

        if (!isInEditMode()) {
            //init attrs
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.JListView);
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.JListView_jtypeCount) {
                    typeCount = a.getInt(attr, 1);
                }
            }
            a.recycle();

            // Created only outside edit mode, so in the layout editor the adapter stays null.
            adapter = new JListViewAdapter(context, typeCount, this);
            setAdapter(adapter);

            setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_FLING:
                            // Only a fling turns image loading off, and only when optimization is
                            // on. Touch scrolling and idle both turn it back on.
                            if (scrollOptimize) {
                                adapter.canRenderImage = false;//滑动过程中，不加载图片
                            }
                            break;
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            adapter.canRenderImage = true;//停止滑动时，恢复图片加载
                            if (scrollOptimize) {
                                int firstIndex = getFirstVisiblePosition();
                                int lastIndex = getLastVisiblePosition();
                                // These are list positions including headers. `updateView`
                                // subtracts the header count before looking up items.
                                for (int i = firstIndex; i <= lastIndex; i++) {
                                    updateView(i);
                                }
                            }

                            // The bottom check wins. When the whole list fits on screen, only
                            // `onScrollBottom` fires and `onScrollTop` never does. `getCount` here
                            // includes header and footer rows.
                            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                if (onListScrollListener != null) {
                                    onListScrollListener.onScrollBottom();
                                }
                            } else if (getFirstVisiblePosition() == 0) {
                                if (onListScrollListener != null) {
                                    onListScrollListener.onScrollTop();
                                }
                            }
                            break;
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            adapter.canRenderImage = true;
                            break;
                        default:
                            break;
                    }

                    // Forwarded for every state, after the handling above.
                    if (onListScrollListener != null) {
                        onListScrollListener.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (onListScrollListener != null) {
                        onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            });

            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Header and footer rows have no item in the adapter.
                    int index = position - getHeaderViewsCount();
                    if (onListClickListener != null && index >= 0 && index < adapter.getCount()) {
                        ListItem item = (ListItem) adapter.getItem(index);
                        // The listener gets the raw list position, header rows included, while the
                        // item comes from the adapter index.
                        onListClickListener.onItemClick(view, item.viewData, position);
                    }
                }
            });

            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    performLongClick();

                    int index = position - getHeaderViewsCount();
                    if (onListClickListener != null && index >= 0 && index < adapter.getCount()) {
                        ListItem item = (ListItem) adapter.getItem(index);
                        onListClickListener.onItemLongClick(view, item.viewData, position);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * 设置滚动优化开/关
     */
    public void setScrollOptimize(boolean scrollOptimize) {
        this.scrollOptimize = scrollOptimize;
    }

    @Override
    public JListViewAdapter getAdapter() {
        return this.adapter;
    }

    public void setOnListScrollListener(OnListScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    public void setOnListClickListener(OnListClickListener onListClickListener) {
        this.onListClickListener = onListClickListener;
        adapter.setOnListClickListener(onListClickListener);
    }

    /**
     * 获取列表已滚动的高度
     */
    public int getScrollHeight() {
        // The result assumes every row above is as tall as the first visible one. Example: first
        // visible position 5, row height 120 and top -30 give 5 × 120 + 30 = 630.
        View c = getChildAt(0); //this is the first visible row
        if (c == null) {
            return 0;
        }

        int itemPos = getFirstVisiblePosition();
        int itemHeight = c.getHeight();
        int scrollY = -c.getTop();

        return itemPos * itemHeight + scrollY;
    }

    /**
     * `position` is a list position including headers. Off-screen positions return without doing
     * anything, because those rows have no child view.
     */
    public void updateView(int position) {
        int firstIndex = getFirstVisiblePosition();
        int lastIndex = getLastVisiblePosition();
        if (position < firstIndex || position > lastIndex) {
            return;
        }

        View view = getChildAt(position - firstIndex);
        // The tag is the `JuicerView` list that `JListViewAdapter.getView` stored on the row.
        List<JuicerView> jviews = (List<JuicerView>) view.getTag();
        if (jviews != null) {
            for (JuicerView jview : jviews) {
                // Re-renders with the current `canRenderImage`, so rows bound while it was false
                // now load their images.
                JuicerUtil.renderView(jview, ((ListItem) adapter.getItem(position - getHeaderViewsCount())).viewData, adapter.canRenderImage);

                // Part views carry the adapter position, as JListViewAdapter.getView sets it.
                if (jview.getConfig().jlistPartClick) {
                    ((View) jview).setTag(position - getHeaderViewsCount());
                }

                if (jview.getConfig().jlistPartLongClick) {
                    ((View) jview).setTag(position - getHeaderViewsCount());
                }
            }
        }
    }

    /**
     * Only `onItemClick` must be implemented. The part callbacks are invoked by the adapter for
     * views flagged `jlistPartClick` or `jlistPartLongClick`.
     */
    public abstract static class OnListClickListener {
        public abstract void onItemClick(View view, JSONObject viewData, int position);

        public void onItemLongClick(View view, JSONObject viewData, int position) {

        }

        public void onItemPartClick(View view, JSONObject viewData, int position) {

        }

        public void onItemPartLongClick(View view, JSONObject viewData, int position) {

        }
    }

    /**
     * Only `onScrollBottom` must be implemented. The other callbacks default to doing nothing.
     */
    public abstract static class OnListScrollListener {
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        public abstract void onScrollBottom();

        public void onScrollTop() {

        }
    }

    /**
     * `viewType` comes from `getViewType(layout)`, so rows with the same layout share a type.
     */
    public static class ListItem {
        public int layout;
        public int viewType;
        public JSONObject viewData;
    }

    /**
     * The item is parsed first, so the layout's view type is registered before the row is stored.
     */
    public void addItem(JSONObject dataObject, int layout, boolean notifyChanged) {
        ListItem item = parse(dataObject, layout);
        getAdapter().addItem(item, notifyChanged);
    }

    public void addItems(JSONArray items, int layout, boolean notifyChanged) {
        // Each element must be a JSON object, because `getJSONObject` is used to read it.
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Items are added without notifying. A single notify is sent after the loop when
            // notifyChanged is true.
            addItem(item, layout, false);
        }
        if (notifyChanged) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * `viewData` is stored by reference, so later changes to the caller's object show in the row.
     */
    protected ListItem parse(JSONObject viewData, int layout) {
        ListItem item = new ListItem();
        item.layout = layout;
        item.viewType = getViewType(layout);
        item.viewData = viewData;
        return item;
    }

    /**
     * Example: parsing layouts X, Y, X gives types 0, 1, 0.
     */
    private int getViewType(int layout) {
        Integer viewType = viewTypes.get(layout);
        if (viewType == null) {
            viewType = viewTypes.size();
            viewTypes.put(layout, viewType);
        }
        return viewType;
    }
}

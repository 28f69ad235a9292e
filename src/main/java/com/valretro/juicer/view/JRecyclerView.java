/*
 * A RecyclerView set up from XML attributes that shows a list of JSON objects, each rendered into
 * a chosen item layout. The constructor reads the attributes, builds a JRecyclerViewAdapter, picks
 * a linear or grid layout manager, may add a divider and, when draggable, attaches an
 * ItemTouchHelper driven by RecyItemTouchHelperCallback. Callers add rows through addItem or
 * addItems, which wrap each object in a ListItem whose view type comes from the viewTypes map.
 * That same map instance is handed to the adapter, which reads it back in onCreateViewHolder to
 * find the layout to inflate.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRecyclerView extends RecyclerView {
    private boolean jrecyclerDraggable = false;
    private int jrecyclerLayoutManager = 1; // 1: LinearLayoutManager ; otherwise: GridLayoutManager
    private int jrecyclerLayoutOrientation = 1; // 1: vertical, otherwise: horizontal
    private int jrecyclerColumnCount = 1;
    private String jrecyclerDivider;
    private int jrecyclerDividerHeight;
    private JRecyclerViewAdapter adapter;
    private RecyItemTouchHelperCallback recyItemTouchHelperCallback;
    /**
     * Maps a layout resource id to its view type number. getViewType fills it, and the adapter
     * holds the same instance, so entries added later are seen there too.
     */
    private Map<Integer, Integer> viewTypes = new HashMap<>();

    public JRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor none of the setup runs, so adapter and recyItemTouchHelperCallback
        // stay null.
        if (!isInEditMode()) {
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.JRecyclerView);
            int count = t.getIndexCount();
            // getIndexCount covers only attributes set in XML; any attribute left out keeps the
            // field's initial value, e.g. layout manager 1 and one column.
            for (int i = 0; i < count; i++) {
                int attr = t.getIndex(i);
                if (attr == R.styleable.JRecyclerView_jrecyclerDivider) {
                    jrecyclerDivider = t.getString(attr);
                } else if (attr == R.styleable.JRecyclerView_jrecyclerDividerHeight) {
                    jrecyclerDividerHeight = t.getDimensionPixelSize(attr, 0);
                } else if (attr == R.styleable.JRecyclerView_jrecyclerDraggable) {
                    jrecyclerDraggable = t.getBoolean(attr, false);
                } else if (attr == R.styleable.JRecyclerView_jrecyclerLayoutManager) {
                    jrecyclerLayoutManager = t.getInt(attr, 1);
                } else if (attr == R.styleable.JRecyclerView_jrecyclerColumnCount) {
                    jrecyclerColumnCount = t.getInt(attr, 1);
                } else if (attr == R.styleable.JRecyclerView_jrecyclerLayoutOrientation) {
                    jrecyclerLayoutOrientation = t.getInt(attr, 1);
                }
            }
            t.recycle();

            adapter = new JRecyclerViewAdapter(viewTypes);
            setAdapter(adapter);

            // Value 1 selects a linear list whose orientation is also stored on the adapter, where
            // it shapes inflated item widths and drag directions. Any other value gives a grid of
            // jrecyclerColumnCount columns and leaves the adapter at its vertical default.
            if (jrecyclerLayoutManager == 1) {
                if (jrecyclerLayoutOrientation == 1) {
                    setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    adapter.setLinearLayoutOrientation(LinearLayout.VERTICAL);
                } else {
                    setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                    adapter.setLinearLayoutOrientation(LinearLayout.HORIZONTAL);
                }
            } else {
                setLayoutManager(new GridLayoutManager(context, jrecyclerColumnCount));
            }

            if (jrecyclerDividerHeight > 0) {
                // Orientation 1 draws a bar of jrecyclerDividerHeight pixels below each item, in
                // the parsed color. Without a color the bar is transparent over the theme divider.
                addItemDecoration(new JRecyclerViewDivider(getContext(), LinearLayoutManager.VERTICAL, jrecyclerDividerHeight, jrecyclerDivider == null ? Color.TRANSPARENT : Color.parseColor(jrecyclerDivider)));
            }

            setNestedScrollingEnabled(false);
            setItemAnimator(new DefaultItemAnimator());

            // The callback is kept only when dragging is on; otherwise it stays null and
            // setDragListener and setLastDraggable do nothing.
            if (jrecyclerDraggable) {
                recyItemTouchHelperCallback = new RecyItemTouchHelperCallback(getContext(), adapter);
                new ItemTouchHelper(recyItemTouchHelperCallback).attachToRecyclerView(this);
            }
        }
    }

    public JRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Drag-to-reorder behaviour: a long press starts a drag, each move reorders the adapter's list
     * in place, and lastDraggable can pin the final row. Swiping is not enabled.
     */
    public static class RecyItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private Context context;
        /**
         * When false, the last row can neither be picked up nor have a dragged row dropped into
         * its place.
         */
        private boolean lastDraggable = true;
        private DragListener dragListener;
        private JRecyclerViewAdapter adapter;

        public RecyItemTouchHelperCallback(Context context, JRecyclerViewAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        public void setDragListener(DragListener dragListener) {
            this.dragListener = dragListener;
        }

        public void setLastDraggable(boolean lastDraggable) {
            this.lastDraggable = lastDraggable;
        }

        /**
         * 当Item被滑动的时候被调用
         * 要用户主动滑动操作才可触发
         */
        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }

        /**
         * 当Item被拖动的时候，拖动会影响其他Item的位置，这个方法会不断的被调用
         *
         * @return true:如果Item的位置发生了交换，反之，false
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
            // 获得 viewHolder 的记录当前的 position值
            int from = source.getAdapterPosition();
            // 得到当前拖拽到的 targetHolder 的 position值
            int to = target.getAdapterPosition();

            // A drag onto the last position is reported as handled without changing the data,
            // which keeps the pinned row at the end.
            if (!lastDraggable) {
                if (to == adapter.getItemCount() - 1) {
                    return true;
                }
            }
            // Adjacent swaps shift every row between the two positions by one. Example: from 1 to
            // 3 swaps (1,2) then (2,3), so the dragged row lands at 3 and the rows that were at 2
            // and 3 move up to 1 and 2.
            if (from < to) {
                for (int i = from; i < to; i++) {
                    // 交换两个popsition的位置
                    Collections.swap(adapter.getData(), i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(adapter.getData(), i, i - 1);
                }
            }
            // 通知数据位置修改
            adapter.notifyItemMoved(from, to);
            return true;
        }

        /**
         * @return true:支持，反之，false
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * 当Item被长按的时候被调用
         */
        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            // Any non-idle state, here a drag, highlights the row: through the listener if one is
            // set, else with a gray background.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (dragListener != null) {
                    dragListener.onSelectedChanged(viewHolder.itemView);
                } else {
                    viewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_3));
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        /**
         * 当动作（滑动/拖曳）松开后
         */
        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.clearView(viewHolder.itemView);
            } else {
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Moves only call notifyItemMoved, which does not rebind rows, so the position tags
            // set in onBindViewHolder are out of date after a drag; rebinding every row refreshes
            // them before clicks read them.
            adapter.notifyDataSetChanged();
        }

        /**
         * 是否允许拖动
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            // Returning 0 for the last row while it is pinned stops ItemTouchHelper from starting
            // a drag on it.
            if (!lastDraggable) {
                if (viewHolder.getAdapterPosition() == adapter.getItemCount() - 1) {
                    return 0;
                }
            }
            // Grids can be dragged in all four directions, linear lists only along their own axis.
            // Swipe flags are given for linear lists, but touch never starts a swipe while
            // isItemViewSwipeEnabled returns false.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);//创建拖动不同方向
            } else {
                if (adapter.getLinearLayoutOrientation() == LinearLayout.VERTICAL) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);//创建拖动不同方向
                } else {
                    return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END);//创建拖动不同方向
                }
            }
        }
    }

    /**
     * Lets callers replace the default gray and transparent backgrounds used while a row is being
     * dragged and after it is released.
     */
    public interface DragListener {
        void clearView(View itemView);

        void onSelectedChanged(View itemView);
    }

    /**
     * Receives taps on rows. onItemClick is required; the part and long-press variants default to
     * doing nothing. Part callbacks fire for child views whose config sets jlistPartClick or
     * jlistPartLongClick.
     */
    public static abstract class OnListClickListener {
        public abstract void onItemClick(View view, JSONObject data, int position);

        public void onItemPartClick(View view, JSONObject data, int position) {
        }

        public void onItemLongClick(View view, JSONObject data, int position) {
        }

        public void onItemPartLongClick(View view, JSONObject data, int position) {
        }
    }

    /**
     * One row: the layout to inflate, its view type number from getViewType, and the JSON object
     * rendered into it.
     */
    public static class ListItem {
        public int layout;
        public int viewType;
        public JSONObject viewData;
    }

    public void setDragListener(DragListener dragListener) {
        if (recyItemTouchHelperCallback != null) {
            recyItemTouchHelperCallback.setDragListener(dragListener);
        }
    }

    public void setLastDraggable(boolean draggable) {
        if (recyItemTouchHelperCallback != null) {
            recyItemTouchHelperCallback.setLastDraggable(draggable);
        }
    }

    public void setOnListClickListener(OnListClickListener listener) {
        this.adapter.onListClickListener = listener;
    }

    /**
     * Collects each row's viewData in current list order, so the result reflects any drag
     * reordering.
     */
    public JSONArray getViewdata() {
        JSONArray viewdata = new JSONArray(adapter.getItemCount());
        for (ListItem item : adapter.getData()) {
            viewdata.add(item.viewData);
        }
        return viewdata;
    }

    /**
     * 获取 viewType
     */
    private int getViewType(int layout) {
        // Numbers are handed out in order of first use: the first layout seen gets 0 and the next
        // new one gets 1. A repeated layout reuses its number, so each layout maps to exactly one
        // view type.
        Integer type = this.viewTypes.get(layout);
        if (type == null) {
            type = this.viewTypes.size();
            this.viewTypes.put(layout, type);
        }
        return type;
    }

    protected ListItem parse(JSONObject viewData, int layout) {
        ListItem item = new ListItem();
        item.layout = layout;
        item.viewType = getViewType(layout);
        item.viewData = viewData;
        return item;
    }

    public void addItem(JSONObject viewData, int layout, boolean update) {
        getAdapter().addItem(parse(viewData, layout), update);
    }

    /**
     * Rows are appended without individual notifications, then one notifyDataSetChanged refreshes
     * the list if update is true. An empty array adds nothing.
     */
    public void addItems(JSONArray viewData, int layout, boolean update) {
        for (int i = 0; i < viewData.size(); i++) {
            addItem(viewData.getJSONObject(i), layout, false);
        }
        if (update) {
            getAdapter().notifyDataSetChanged();
        }
    }
}

/*
 * Holds the ListItem rows behind JRecyclerView and turns them into views. onCreateViewHolder finds
 * the layout for a view type in the shared viewTypes map and inflates it. onBindViewHolder renders
 * the row's JSON into every JuicerView in the holder and stores the row position as a tag. The add
 * and remove methods change the list and, when asked, send the matching change notifications. The
 * adapter is its own click and long-click listener and uses those tags to map a tapped view back
 * to its row.
 */
package com.valretro.juicer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JRecyclerViewAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private List<JRecyclerView.ListItem> data = new LinkedList<>();
    protected JRecyclerView.OnListClickListener onListClickListener;
    private JuicerViewConfig cfg;
    private Map<Integer, Integer> viewTypes;
    private int orientation = LinearLayout.VERTICAL;

    public JRecyclerViewAdapter(Map<Integer, Integer> viewTypes) {
        this.viewTypes = viewTypes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Scans the map for the layout whose number equals viewType. This reverse lookup relies on
        // each layout having its own number, which getViewType ensures.
        for (int layout : viewTypes.keySet()) {
            if (viewTypes.get(layout) == viewType) {
                // Inflating with no parent leaves the view without layout params, so they are set
                // here: full width in a vertical list or a grid, content-sized in a horizontal
                // list.
                View view = LayoutInflater.from(parent.getContext()).inflate(layout, null);
                if (orientation == LinearLayout.VERTICAL) {
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                JRecyclerViewHolder holder = new JRecyclerViewHolder(view);

                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                for (JuicerView jview : holder.getJviews()) {
                    if (jview.getConfig().jlistPartClick) {
                        ((View) jview).setOnClickListener(this);
                    }
                    if (jview.getConfig().jlistPartLongClick) {
                        ((View) jview).setOnLongClickListener(this);
                    }
                }
                return holder;
            }
        }
        // Reached only when no layout has been registered for viewType.
        throw new RuntimeException("viewType=" + viewType + "不存在");
    }

    public void setLinearLayoutOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getLinearLayoutOrientation() {
        return this.orientation;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JRecyclerViewHolder jRecyclerViewHolder = (JRecyclerViewHolder) holder;
        JRecyclerView.ListItem item = data.get(position);
        // The row view's tag holds its position. Part views are tagged with the row view instead,
        // so a click handler can take one extra step to reach the position.
        jRecyclerViewHolder.getContentView().setTag(position);
        for (JuicerView jview : jRecyclerViewHolder.getJviews()) {
            JuicerUtil.renderView(jview, item.viewData, false);
            if (jview.getConfig().jlistPartClick || jview.getConfig().jlistPartLongClick) {
                ((View) jview).setTag(jRecyclerViewHolder.getContentView());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).viewType;
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(JRecyclerView.ListItem item, int position, boolean update) {
        data.add(position, item);
        if (update) {
            notifyItemInserted(position);
            // Rows after the insert point shift down, so they are rebound to refresh their
            // position tags. Example: inserting at 2 into 5 rows gives 6 rows and rebinds
            // positions 2 to 5.
            notifyItemRangeChanged(position, data.size() - position);
        }
    }

    public void addItem(JRecyclerView.ListItem item, boolean update) {
        data.add(item);
        if (update) {
            // Appending touches only the new last row: index is size minus 1 and the range holds
            // one item.
            int index = data.size() - 1;
            notifyItemInserted(index);
            notifyItemRangeChanged(index, data.size() - index);
        }
    }

    public void addItems(List<JRecyclerView.ListItem> items, boolean update) {
        data.addAll(items);
        if (update) {
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position, boolean update) {
        data.remove(position);
        if (update) {
            notifyItemRemoved(position);
            // If the removed row was the last there is nothing after it to rebind. Example:
            // removing position 1 of 4 rows leaves 3 and rebinds positions 1 and 2.
            if (position != data.size()) {
                notifyItemRangeChanged(position, data.size() - position);
            }
        }
    }

    public void clear(boolean update) {
        data.clear();
        if (update) {
            notifyDataSetChanged();
        }
    }

    public List<JRecyclerView.ListItem> getData() {
        return this.data;
    }

    @Override
    public void onClick(View v) {
        if (onListClickListener != null) {
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof Integer) {
                    // 全项点击
                    int position = (Integer) tag;
                    // Skips positions at or past the list's end, such as a tag left from a row
                    // that has since been removed.
                    if (this.getData().size() > position) {
                        JRecyclerView.ListItem item = this.getData().get(position);
                        onListClickListener.onItemClick(v, item.viewData, position);
                    }
                } else {
                    // 局部点击
                    int position = (Integer) ((View) tag).getTag();
                    if (this.getData().size() > position) {
                        JRecyclerView.ListItem item = this.getData().get(position);
                        onListClickListener.onItemPartClick(v, item.viewData, position);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (onListClickListener != null) {
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof Integer) {
                    // 全项长按
                    int position = (Integer) tag;
                    if (this.getData().size() > position) {
                        JRecyclerView.ListItem item = this.getData().get(position);
                        onListClickListener.onItemLongClick(v, item.viewData, position);
                    }
                } else {
                    // 局部长按
                    int position = (Integer) ((View) tag).getTag();
                    if (this.getData().size() > position) {
                        JRecyclerView.ListItem item = this.getData().get(position);
                        onListClickListener.onItemPartLongClick(v, item.viewData, position);
                    }
                }
            }
        }
        // Returns true, so the long-click is consumed and no click follows it.
        return true;
    }
}

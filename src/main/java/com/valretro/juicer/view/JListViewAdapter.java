/*
 * Builds the rows of a `JListView`. For a new row it inflates `item.layout` and collects its
 * `JuicerView`s with `Juicer.selectJViews`. Views flagged for part clicks are hooked to this
 * adapter, and the list is saved as the row's tag. Recycled rows reuse that tag list. Every bind
 * renders each `JuicerView` with the current `canRenderImage` and stamps part views with the
 * position, which `onClick` and `onLongClick` read back to find the item.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.list.CommonAdapter;
import com.valretro.juicer.view.JListView.ListItem;

import java.util.ArrayList;
import java.util.List;

public class JListViewAdapter extends CommonAdapter<ListItem> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Written by `JListView`'s scroll listener, which is why it is visible to the package.
     */
    protected boolean canRenderImage = true; //是否可以加载图片（当滚动优化时使用，通常为滚动时禁用加载图片）
    private JListView.OnListClickListener onListClickListener;
    private JListView listView;
    private int typeCount = 1;

    public JListViewAdapter(Context context, int typeCount, JListView listView) {
        super(context);

        this.typeCount = typeCount;
        this.listView = listView;
    }

    protected void setOnListClickListener(JListView.OnListClickListener onListClickListener) {
        this.onListClickListener = onListClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);

        View view;
        List<JuicerView> jviews = null;
        if (convertView == null) {
            jviews = new ArrayList<>();
            // Inflated without a parent, so the root layout's size attributes come from the list.
            view = layoutInflater.inflate(item.layout, null);
            // `getView` and `JListView.updateView` only bind the views collected here.
            jviews.addAll(Juicer.selectJViews(view));

            for (final JuicerView jview : jviews) {
                if (jview.getConfig().jlistPartClick) {
                    ((View) jview).setOnClickListener(this);
                }

                if (jview.getConfig().jlistPartLongClick) {
                    ((View) jview).setOnLongClickListener(this);
                }
            }

            view.setTag(jviews);
        } else {
            // A reused row keeps the views of the layout it was inflated from. `ListView` only
            // recycles rows within the same view type, so distinct layouts need distinct types to
            // be rendered correctly.
            view = convertView;
            jviews = (List<JuicerView>) convertView.getTag();
        }

        for (JuicerView jview : jviews) {
            JuicerUtil.renderView(jview, item.viewData, canRenderImage);

            // The tag is the adapter index, without any header offset, and it is overwritten on
            // every bind because rows are recycled.
            if (jview.getConfig().jlistPartClick) {
                ((View) jview).setTag(position);
            }

            if (jview.getConfig().jlistPartLongClick) {
                ((View) jview).setTag(position);
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag is the `Integer` position set in `getView`.
        int position = (int) view.getTag();
        if (onListClickListener != null) {
            ListItem item = (ListItem) getItem(position);
            if (item != null) {
                onListClickListener.onItemPartClick(view, item.viewData, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        if (onListClickListener != null) {
            ListItem item = (ListItem) getItem(position);
            if (item != null) {
                onListClickListener.onItemPartLongClick(view, item.viewData, position);
            }
        }

        // Returning true consumes the long press, so the part's onClick does not also fire on
        // release.
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return typeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With a single type, the item lookup is skipped.
        if (getViewTypeCount() == 1) {
            return 0;
        } else {
            ListItem item = (ListItem) getItem(position);
            return item.viewType;
        }
    }
}

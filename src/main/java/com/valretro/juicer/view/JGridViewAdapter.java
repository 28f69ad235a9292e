/*
 * Renders JGridView items. getView inflates an item's layout the first time, collects its Juicer
 * views and keeps that list in the root view's tag; on every bind it renders each of those views
 * from the item's JSON data. Views flagged jlistPartClick or jlistPartLongClick get this adapter
 * as their listener and carry the current position in their tag. onClick and onLongClick read that
 * position back to report a part click with that item's data.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.list.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

public class JGridViewAdapter extends CommonAdapter<JGridView.GridItem> implements
        View.OnClickListener, View.OnLongClickListener {
    private int typeCount = 1;
    private JGridView.OnGridClickListener onGridClickListener;

    public JGridViewAdapter(Context context, int typeCount) {
        super(context);
        this.typeCount = typeCount;
    }

    public void setOnGridClickListener(JGridView.OnGridClickListener onGridClickListener) {
        this.onGridClickListener = onGridClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JGridView.GridItem gItem = (JGridView.GridItem) getItem(position);
        List<JuicerView> jviews;
        View view;
        if (convertView == null) {
            jviews = new ArrayList<JuicerView>();
            // Inflated without a parent, so the root's layout_ attributes from XML are not applied
            // against the grid.
            view = layoutInflater.inflate(gItem.layout, null);

            jviews.addAll(Juicer.selectJViews(view));

            // Listeners are attached once, at inflation; recycled views keep them.
            for (JuicerView jview : jviews) {
                if (jview.getConfig().jlistPartClick) {
                    ((View) jview).setOnClickListener(this);
                }
                if (jview.getConfig().jlistPartLongClick) {
                    ((View) jview).setOnLongClickListener(this);
                }
            }

            // Caches the list, so a recycled view skips the selection step.
            view.setTag(jviews);
        } else {
            // The framework passes back a view of the same item view type, and its cached view
            // list is reused as is.
            view = convertView;
            jviews = (List<JuicerView>) convertView.getTag();
        }

        for (JuicerView jview : jviews) {
            JuicerUtil.renderView(jview, gItem.viewData, false);

            // The tag is rewritten on every bind because a recycled view may now show a different
            // position.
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
    public int getViewTypeCount() {
        return typeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With a single type, the viewType stored in the item is ignored.
        if (getViewTypeCount() == 1) {
            return 0;
        } else {
            JGridView.GridItem gItem = (JGridView.GridItem) getItem(position);
            return gItem.viewType;
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if (onGridClickListener != null) {
            JGridView.GridItem gItem = (JGridView.GridItem) getItem(position);
            onGridClickListener.onItemPartClick(v, gItem.viewData, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        if (onGridClickListener != null) {
            JGridView.GridItem gItem = (JGridView.GridItem) getItem(position);
            onGridClickListener.onItemPartLongClick(v, gItem.viewData, position);
        }
        // Returning false reports the long click as not consumed.
        return false;
    }

}

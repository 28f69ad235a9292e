/*
 * Item view holder that collects the item's JuicerViews once, when the view is created, so each
 * later bind renders into the cached list without searching the view tree again.
 */
package com.valretro.juicer.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;

import java.util.List;

public class JRecyclerViewHolder extends RecyclerView.ViewHolder {
    private List<JuicerView> jviews;
    private View contentView;

    public JRecyclerViewHolder(View contentView) {
        super(contentView);
        this.contentView = contentView;
        this.jviews = Juicer.selectJViews(contentView);
    }

    public List<JuicerView> getJviews() {
        return this.jviews;
    }

    public View getContentView() {
        return contentView;
    }
}

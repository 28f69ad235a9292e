/*
 * Holds a list of items of type E for an Android adapter. The add, remove and clear methods call
 * notifyDataSetChanged only when their flag is true, so a caller can make several edits and notify
 * once. Subclasses inherit the LayoutInflater taken from the context and must supply getView,
 * which BaseAdapter leaves abstract.
 */
package com.valretro.juicer.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class CommonAdapter<E> extends BaseAdapter {

    protected Context context;

    /**
     * A LinkedList, so get(position) in getItem walks nodes from one end of the list.
     */
    protected List<E> data;

    protected LayoutInflater layoutInflater;

    public CommonAdapter(Context context) {
        this.context = context;
        this.data = new LinkedList<E>();
        layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItems(List<E> items, boolean notifyChanged) {
        data.addAll(items);
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    public void addItem(E item, boolean notifyChanged) {
        data.add(item);
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    public void removeItem(E item, boolean notifyChanged) {
        // Removes the first element equal to item by equals; an absent item leaves the list
        // unchanged.
        data.remove(item);
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    public void clear(boolean notifyChanged) {
        data.clear();
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, so edits made through it trigger no notification.
     */
    public List<E> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of an exception.
        if (data.size() > position) {
            return data.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id shifts when items before it are added or
        // removed.
        return position;
    }
}

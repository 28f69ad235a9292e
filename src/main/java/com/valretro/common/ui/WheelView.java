package com.valretro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * A scrolling wheel of text items, on the platform's NumberPicker.
 */
public class WheelView extends NumberPicker {

    private List<String> items;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items) {
        this.items = items;
        // The range shrinks before the labels change, so they never outnumber it.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[items.size()]));
        setWrapSelectorWheel(false);
    }

    public void setSelection(int index) {
        setValue(index);
    }

    public String getSelectedItem() {
        return items.get(getValue());
    }

}

/*
 * View that scrolls horizontally and, outside the layout editor, hides its scroll bar, reads an ad
 * count from its XML attributes and passes itself, its context and that count to AdManager's
 * showBanner.
 */
package com.valretro.ad.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import lib.res.ad.Styleables;

public class BannerAdView extends HorizontalScrollView {

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            setScrollBarSize(0);
            TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.bannerAdView);
            int size = ta.getIndexCount();
            // The count defaults to 1 and is replaced only when the attribute is present, so
            // adCount="3" in XML yields 3.
            int adCount = 1;
            for (int i = 0; i < size; i++) {
                int attr = ta.getIndex(i);
                if (attr == Styleables.bannerAdViewAdCount) {
                    adCount = ta.getInt(attr, 1);
                }
            }
            ta.recycle();

            AdManager.getInstance().showBanner(context, this, adCount);
        }
    }
}

/*
 * Image view that shows the value bound under its jbind key, loading strings through Glide and
 * treating other values as drawable resources. An optional jcornerSize attribute from XML rounds
 * its corners.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JShapeableImageView extends ShapeableImageView implements JuicerView {
    private JuicerViewConfig cfg;

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cfg = JuicerViewConfig.getInstance(attrs);

        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.JShapeableImageView);
        int count = t.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = t.getIndex(i);
            // Only jcornerSize is read. A positive size rounds all four corners, and the loop
            // stops as soon as the attribute is found.
            if (attr == R.styleable.JShapeableImageView_jcornerSize) {
                int cornerSize = t.getDimensionPixelSize(attr, 0);
                if(cornerSize > 0) {
                    setShapeAppearanceModel(
                            getShapeAppearanceModel()
                                    .toBuilder()
                                    .setAllCorners(CornerFamily.ROUNDED, cornerSize)
                                    .build());
                }
                break;
            }
        }
        t.recycle();
    }

    @Override
    public void render(JSONObject data, boolean canRenderImage) {
        Object src = JSONUtil.getObject(data, cfg.jbind, null);
        if (src != null) {
            // Strings are loaded by Glide with a 200 ms cross-fade; the request is tied to the
            // application context rather than the view's.
            if(src instanceof  String) {
                String url = (String) src;
                Glide.with(getContext().getApplicationContext())
                        .load(url)
                        .transition(new DrawableTransitionOptions().crossFade(200))
                        .into(this);
            }else{
                // Any value that is not a String is cast to an Integer resource id.
                this.setImageResource((Integer) src);
            }
        } else {
            // A missing value clears the image by setting resource 0.
            this.setImageResource(0);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }
}

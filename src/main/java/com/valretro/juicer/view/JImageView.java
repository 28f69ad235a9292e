/*
 * Binds one value from a row's JSON data to an image. `render` looks up the key in `cfg.jbind`
 * through `JSONUtil`, and `renderImage` picks how to show the value by its runtime type. Strings
 * are loaded with Glide, a `Bitmap` is set directly, and anything else is used as a drawable
 * resource id. When the `jlazyload` attribute is set, loading waits for the `canRenderImage` flag
 * that the list adapter passes in, so images are not loaded while a list is flinging.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

public class JImageView extends ImageView implements JuicerView {
    private JuicerViewConfig cfg;
    /**
     * Stays false unless the XML sets the `jlazyload` attribute to true.
     */
    private boolean jlazyload = false;
    
    public JImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // In the layout editor `cfg` stays null and no attributes are read.
        if (!isInEditMode()) {
            cfg = JuicerViewConfig.getInstance(attributeSet);

            //init attrs
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.JImageView);
            // `getIndexCount` and `getIndex` walk only the attributes actually present in the XML,
            // so the false default holds when `jlazyload` is absent.
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.JImageView_jlazyload) {
                    jlazyload = a.getBoolean(attr, false);
                }
            }
            // The `TypedArray` goes back to the shared pool here and must not be read after this
            // call.
            a.recycle();

            if (jlazyload) {
                // Lazy views show a gray background, so a deferred row is not left blank.
                setBackgroundColor(getContext().getResources().getColor(R.color.gray_3));
            }
        }
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {
        // A missing key yields null, and a null value clears the image in the else branch below.
        Object value = JSONUtil.getObject(viewData, cfg.jbind, null);
        if (value != null) {
            // With jlazyload, the image loads only when canRenderImage is true. Otherwise it and
            // any pending load are cleared, so a recycled row never shows the previous row's image.
            if (jlazyload) {
                if (canRenderImage) {
                    renderImage(value);
                } else {
                    // A load still pending for the row this view showed before is cancelled.
                    Glide.with(getContext().getApplicationContext()).clear(this);
                    setImageDrawable(null);
                }
            } else {
                renderImage(value);
            }
        } else {
            setImageDrawable(null);
        }
    }

    private void renderImage(Object value) {
        if (value != null) {
            if (value instanceof String) {
                String url = (String) value;

                // Strings with the "content" prefix are parsed into a `Uri` first. Any other
                // string (a web URL or a path) is handed to Glide as a plain string.
                if (url.startsWith("content")) {
                    // With the application context, the Glide request is tied to the application's
                    // lifecycle rather than an activity's.
                    Glide.with(getContext().getApplicationContext())
                            .load(Uri.parse(url))
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .into(this);
                } else {
                    Glide.with(getContext().getApplicationContext())
                            .load(url)
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .into(this);
                }
            } else if (value instanceof Bitmap) {
                setImageBitmap((Bitmap) value);
            } else {
                // Any other type is cast to a resource id, so it must be an `Integer`. A different
                // boxed type throws `ClassCastException` here.
                setImageResource((int) value);
            }
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

}

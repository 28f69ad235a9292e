/*
 * Shows a help screen of four still images, each loaded by Glide into its own view with a 200 ms
 * cross-fade.
 */
package com.velvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.R;
import com.velvino.core.BaseProxyActivity;

public class DownloadHelpActivity extends BaseProxyActivity {

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, DownloadHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_help);

        // Glide gets the application context, so these loads follow the application's lifecycle
        // rather than this activity's. The three loads below repeat this pattern for help2 to
        // help4.
        Glide.with(getContext().getApplicationContext())
                .load(R.drawable.help1)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(getView(R.id.help1, ImageView.class));

        Glide.with(getContext().getApplicationContext())
                .load(R.drawable.help2)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(getView(R.id.help2, ImageView.class));

        Glide.with(getContext().getApplicationContext())
                .load(R.drawable.help3)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(getView(R.id.help3, ImageView.class));

        Glide.with(getContext().getApplicationContext())
                .load(R.drawable.help4)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(getView(R.id.help4, ImageView.class));
    }
}

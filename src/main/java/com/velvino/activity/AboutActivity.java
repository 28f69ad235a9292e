/*
 * About screen that inflates its layout and shows the app's version name, prefixed with "V", in
 * the versionName text view.
 */
package com.velvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.common.util.ContextUtil;
import com.velvino.core.BaseProxyActivity;

public class AboutActivity extends BaseProxyActivity {
    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // A version name such as 1.2.0 is shown as "V1.2.0".
        getView(R.id.versionName, TextView.class).setText("V" + ContextUtil.getVersionName(getContext()));
    }
}

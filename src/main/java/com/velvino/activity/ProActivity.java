/*
 * Shows the upgrade screen; its button handler opens the store listing of the pro app.
 */
package com.velvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valretro.R;
import com.valretro.common.util.SystemUtil;
import com.velvino.core.BaseProxyActivity;

public class ProActivity extends BaseProxyActivity {

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, ProActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pro);
    }

    public void goToPlay(View view) {
        // The pro package name is this app's package name with ".pro" appended, so x.y becomes
        // x.y.pro.
        SystemUtil.openGooglePlay(getContext(), getContext().getPackageName() + ".pro");
    }
}

/*
 * Hosts a Proxy named in the launching intent. onCreate reads the class name from the "proxyClass"
 * extra, creates the instance and hands it this activity, then forwards each lifecycle callback to
 * it. For back press, state save and restore, and activity results, the proxy's boolean answer
 * decides whether the superclass handler also runs.
 */
package com.valretro.juicer.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.StringUtil;

public class ProxyActivity extends CommonBaseActivity {

    private Proxy proxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates the proxy before super.onCreate, so the instance already exists while the base
        // class initializes.
        createProxyImpl();
        super.onCreate(savedInstanceState);
        // Reached when the extra was missing or empty; finish is called and the proxy's onCreate
        // is skipped.
        if (proxy == null) {
            finish();
            return;
        }
        proxy.onCreate(savedInstanceState);
    }

    private void createProxyImpl() {
        // Guards against building a second instance if this runs again.
        if (proxy != null) return;
        try {
            String proxyClass = getIntent().getStringExtra("proxyClass");
            if (StringUtil.isEmpty(proxyClass)) {
                finish();
                return;
            }
            // An unknown class, an inaccessible constructor or a class that is not a Proxy is
            // rethrown as RuntimeException, which aborts creation of the activity.
            proxy = (Proxy) Class.forName(proxyClass).newInstance();
            proxy.setActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * clazz is not checked and only sets the generic return type, so requesting the wrong subclass
     * fails where the caller uses the result.
     */
    public <E extends Proxy> E getProxy(Class<E> clazz) {
        return (E) proxy;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each forward runs after the base handler, so the proxy sees the activity in its updated
        // state.
        proxy.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        proxy.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        proxy.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An activity finished in onCreate for want of a class name has no proxy.
        if (proxy != null)
            proxy.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super runs only when the proxy returns true; otherwise the proxy must call finish itself
        // to leave.
        if (proxy.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        proxy.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        proxy.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        proxy.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When the proxy returns false, the framework's saving of view hierarchy state is skipped.
        if (proxy.onSaveInstanceState(outState))
            super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (proxy.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (proxy.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        proxy.onConfigurationChanged(newConfig);
    }
}

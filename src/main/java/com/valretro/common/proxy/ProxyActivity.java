/*
 * Activity shell that builds a delegate AdProxy from a class name in its launch intent and
 * forwards lifecycle, back, result and state callbacks to it. loadProxy runs before
 * super.onCreate, so the delegate is built and attached before base setup. Each later callback
 * goes through hasProxy, which finishes the activity when no delegate exists. For
 * onActivityResult, onBackPressed, onRestoreInstanceState and onSaveInstanceState, the delegate's
 * boolean return decides whether the default handling also runs. The other callbacks call super
 * first and then the delegate.
 */
package com.valretro.common.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.StringUtils;

public class ProxyActivity
        extends BaseActivity {

    /**
     * Built once by loadProxy; it stays null only when the "proxyClass" extra is missing or empty.
     */
    private AdProxy proxy;

    /**
     * Returns false and requests finish() when no delegate exists, so callers skip forwarding
     * instead of dereferencing null; finish() may be requested again by each later callback.
     */
    private boolean hasProxy() {
        if (proxy == null) {
            finish();
            return false;
        }
        return true;
    }

    // The proxy class name is passed in the "proxyClass" extra
    private void loadProxy() {
        // An existing delegate is re-attached to this activity rather than built again.
        if (proxy != null) {
            proxy.attach(this);
        } else {
            try {
                Intent intent = getIntent();
                String clazz = intent.getStringExtra("proxyClass");
                // With no class name the activity finishes and proxy stays null, so the hasProxy
                // check in onCreate then returns false.
                if (StringUtils.isEmpty(clazz)) {
                    finish();
                    return;
                }
                // Reflection needs a public no-argument constructor and a class that implements
                // AdProxy; any failure, including a ClassCastException, is rethrown unchecked and
                // aborts onCreate.
                proxy = (AdProxy) Class.forName(clazz).newInstance();
                proxy.attach(this);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Default handling runs only when the delegate returns true; false means the delegate
        // consumed the result.
        if (hasProxy() && proxy.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The delegate returns true to let the activity perform its default back action, or false
        // to keep the activity as it is.
        if (hasProxy() && proxy.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hasProxy()) {
            proxy.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the delegate is attached first; on an empty extra,
        // finish() is requested here and super.onCreate still runs.
        loadProxy();
        super.onCreate(savedInstanceState);
        if (hasProxy()) {
            proxy.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hasProxy()) {
            proxy.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (hasProxy()) {
            proxy.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hasProxy()) {
            proxy.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (hasProxy()) {
            proxy.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (hasProxy() && proxy.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasProxy()) {
            proxy.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When the delegate returns false, super is skipped and the framework does not save the
        // view hierarchy state into outState.
        if (hasProxy() && proxy.onSaveInstanceState(outState)) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasProxy()) {
            proxy.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasProxy()) {
            proxy.onStop();
        }
    }
}

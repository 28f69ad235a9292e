package com.velvino.core;

import android.os.Bundle;

import com.valretro.juicer.proxy.Proxy;

/**
 * Base of the app's screens that run inside juicer's ProxyActivity.
 */
public class BaseProxyActivity extends Proxy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}

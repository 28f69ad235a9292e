/*
 * Lets a plain class act as an activity screen. createIntent targets the single ProxyActivity and
 * stores the proxy class name under "proxyClass". ProxyActivity then instantiates that class by
 * reflection, passes itself in through setActivity and forwards each lifecycle callback. The
 * helpers that delegate to the activity work only after setActivity has run. setContentView also
 * builds the ViewModel in vm and registers this proxy as its click model.
 */
package com.valretro.juicer.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.valretro.juicer.core.ViewModel;

public abstract class Proxy {

    /**
     * The named class needs a public no-argument constructor, because ProxyActivity creates it
     * with newInstance.
     */
    public static Intent createIntent(Context context, Class<? extends Proxy> proxyClass) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("proxyClass", proxyClass.getName());
        return intent;
    }

    /**
     * Set by ProxyActivity before onCreate and null until then; every delegating method below
     * dereferences it.
     */
    private ProxyActivity activity;

    /**
     * Null until setContentView is called.
     */
    protected  ViewModel vm;

    protected void setActivity(ProxyActivity activity) {
        this.activity = activity;
    }

    /**
     * 返回代理activity的intent
     */
    public Intent getIntent() {
        return this.activity.getIntent();
    }

    /**
     * 返回代理activity的上下文
     */
    public Context getContext() {
        return this.activity;
    }

    /**
     * 返回代理activity
     */
    public ProxyActivity getActivity(){
        return this.activity;
    }

    // 结束代理activity
    public void finish() {
        this.activity.finish();
    }

    /**
     * Called from ProxyActivity.onCreate after the activity's own super.onCreate has run.
     */
    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onNewIntent(Intent intent) {}

    protected void onStart() {}

    protected void onStop() {}

    protected void onDestroy() {}

    /**
     * 返回false时不调用super.onBackPressed,防止自动返回，需要返回时，自己调用finish
     */
    public boolean onBackPressed() {
        // The default true lets the activity's normal back handling run.
        return true;
    }

    protected void onPause() {}

    protected void onResume() {}

    protected void onRestart() {}

    /**
     * 返回false时不调用super.onSaveInstanceState
     */
    protected boolean onSaveInstanceState(Bundle outState){ return true;}

    /**
     * 返回false时不调用super.onRestoreInstanceState
     */
    protected boolean onRestoreInstanceState(Bundle savedInstanceState){ return true;}

    /**
     * 返回false时不调用super.onActivityResult
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {}

    /**
     * 设置代理activity的布局并创建ViewModel
     */
    public void setContentView(int layoutResID) {
        this.activity.setContentView(layoutResID);
        // Each call builds a new ViewModel that replaces any earlier one.
        this.vm=new ViewModel(this.activity);
        vm.setClickModel(this);
    }

    /**
     * activity中的findViewById
     */
    public <T extends View> T findViewById(int id) {
        return this.activity.findViewById(id);
    }

    /**
     * The cast is unchecked and tClass only fixes the return type, so a wrong class fails with
     * ClassCastException where the result is used.
     */
    public <E> E getView(int resId, Class<E> tClass) {
        return (E) this.findViewById(resId);
    }

    public View getView(int resId) {
        return this.findViewById(resId);
    }

    /**
     * 返回Activity的字符串内容
     */
    public String getString(int strId) {
        return this.activity.getString(strId);
    }

}

/*
 * Binds a view tree to one JSONObject of view data. At construction it scans the tree for
 * JuicerViews, points each config's vm back here, indexes views by their jbind, jvisible and
 * jenable keys, and becomes the click listener of views with jclick. Writing a key through put or
 * triggerPut stores it and then, on the main thread, re-renders bound views, sets visibility and
 * enabled state from the key's boolean value, and tells the listener. putAll swaps the whole
 * object and re-renders each JuicerView found.
 */
package com.valretro.juicer.core;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ViewModel 是融合了 xml 视图、视图行为的一个类。视图行为中的一个特点就是“点击”。
 *
 *
 */
public class ViewModel implements View.OnClickListener {
    /**
     * 绑定变量对应的 JuicerView 引用集合
     */
    private Map<String, List<JuicerView>> jbindReference = new HashMap<>();
    /**
     * 是否显示的变量对应的 JuicerView 引用集合
     */
    private Map<String, List<JuicerView>> jvisibleReference = new HashMap<>();
    /**
     * 是否启用的变量对应的 JuicerView 引用集合
     */
    private Map<String, List<JuicerView>> jenableReference = new HashMap<>();
    /**
     * 视图数据对象。
     */
    private JSONObject viewdata;
    /**
     * View 数模融合后的根视图
     */
    private View rootView;
    /**
     * 视图模型监听器 @ViewModelListener
     */
    private ViewModelListener viewModelListener;
    /**
     * 事件模型对象，jclick 对应的方法在其上调用
     */
    private Object clickModel;

    /**
     * Uses the window's decor view as the root to scan.
     */
    public ViewModel(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public ViewModel(Context context, int layoutId) {
        // Inflated with no parent, so the layout root's own layout params are not applied until
        // the caller attaches the view.
        this(LayoutInflater.from(context).inflate(layoutId,null));
    }
    public ViewModel(Context context, int layoutId, JSONObject data) {
        this(LayoutInflater.from(context).inflate(layoutId,null));
        // putAll runs after init, so the indexes exist and the empty object init created is
        // replaced by data.
        putAll(data);
    }

    public ViewModel(View rootView) {
        init(rootView);
    }

    public ViewModel(View rootView, JSONObject data) {
        this(rootView);
        putAll(data);
    }
    public ViewModel(Activity activity, JSONObject data) {
        this(activity.getWindow().getDecorView().getRootView());
        putAll(data);
    }

    /**
     * 初始化 ViewModel
     *
     * @param rootView
     */
    private void init(View rootView) {
        this.rootView = rootView;
        // Starting with an empty object lets put work before any putAll.
        this.viewdata = new JSONObject();

        // Indexing happens once here; JuicerViews added to the tree later are not bound.
        List<JuicerView> jviews = Juicer.selectJViews(rootView);
        for (JuicerView jview : jviews) {
            JuicerViewConfig config = jview.getConfig();
            config.vm = this;
            if (config.jbind != null) {
                List<JuicerView> list = jbindReference.get(config.jbind);
                if (list == null) {
                    list = new ArrayList<>();
                    jbindReference.put(config.jbind, list);
                }
                list.add(jview);
            }
            if (config.jvisible != null) {
                // Every '!' is stripped from the key, so "!busy" and "busy" share the list for
                // busy; negation is read again from the config's first character in notifyChange.
                String key = config.jvisible.replace("!", "");
                List<JuicerView> list = jvisibleReference.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    jvisibleReference.put(key, list);
                }
                list.add(jview);
            }
            if (config.jenable != null) {
                String key = config.jenable.replace("!", "");
                List<JuicerView> list = jenableReference.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    jenableReference.put(key, list);
                }
                list.add(jview);
            }
            if (config.jclick != null) {
                // The cast assumes each JuicerView is a View, as notifyChange and onClick also do.
                View view = (View) jview;
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * 设置 viewModel 的监听器
     *
     * @param viewModelListener
     */
    public void setViewModelListener(ViewModelListener viewModelListener) {
        this.viewModelListener = viewModelListener;
    }

    /**
     * 设置 viewModel 的事件响应类，即 jclick 相关。
     *
     * @param clickModel
     */
    public void setClickModel(Object clickModel) {
        this.clickModel = clickModel;
    }

    /**
     * 通知视图数据发生变化，必要时切换到主线程
     *
     * @param trigger  触发重新渲染的 JuicerView，如果是外部调用通常都是 null。
     * @param viewdataName 发生改变的 viewdataName
     */
    private void notifyViewdataChanged(final JuicerView trigger,final String viewdataName) {
        // On the main thread changes render at once; from other threads they are posted to the
        // root view and run later on the UI thread in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyChange(trigger, viewdataName);
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    notifyChange(trigger, viewdataName);
                }
            });
        }
    }

    /**
     * 根据改变的 @viewdataName 来映射相关的变化/重新渲染。
     *
     * @param trigger
     */
    private void notifyChange(JuicerView trigger,String viewdataName) {
        // 绑定相关的重新渲染，除 trigger 之外，因为要防止“明明是自己操作改的，为啥自己还要刷新自己”。
        List<JuicerView> rerender = jbindReference.get(viewdataName);
        if (rerender != null) {
            for (JuicerView jView : rerender) {
                if (jView != trigger) {
                    jView.render(this.viewdata, false);
                }
            }
        }
        // 可见性渲染
        List<JuicerView> visibleViews = jvisibleReference.get(viewdataName);
        if (visibleViews != null) {
            for (JuicerView jView : visibleViews) {
                View view = (View) jView;
                // getBooleanValue gives false for a missing key, so with flag unset a view with
                // jvisible="!flag" is VISIBLE and one with jvisible="flag" is GONE.
                boolean visible = this.viewdata.getBooleanValue(viewdataName);
                char c = jView.getConfig().jvisible.charAt(0);
                if (c == '!') {
                    view.setVisibility(visible ? View.GONE : View.VISIBLE);
                } else {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }

        // 启用性渲染
        List<JuicerView> enableViews = jenableReference.get(viewdataName);
        if (enableViews != null) {
            for (JuicerView enableView : enableViews) {
                View view = (View) enableView;
                boolean enable = this.viewdata.getBooleanValue(viewdataName);
                char c = enableView.getConfig().jenable.charAt(0);
                if (c == '!') {
                    // Same reading as visibility: with jenable="!flag" and flag false or unset,
                    // the view is enabled.
                    view.setEnabled(!enable);
                } else {
                    view.setEnabled(enable);
                }
            }
        }
        // The listener hears each changed key, even when no view is bound to it.
        if (this.viewModelListener != null) {
            this.viewModelListener.onModelChanged(viewdataName);
        }
    }


    @Override
    public void onClick(View view) {
        if (clickModel != null) {
            try {
                JuicerView jview = (JuicerView) view;
                // getDeclaredMethod searches only the click model's own class for a method with
                // exactly one View parameter; if none is found the exception is only printed.
                Method method = clickModel.getClass().getDeclaredMethod(jview.getConfig().jclick, View.class);
                // Lets private handler methods be invoked.
                method.setAccessible(true);
                method.invoke(clickModel, view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 刷新视图数据
     *
     * @param viewdataName
     * @param value
     */
    public void put(String viewdataName, String value) {
        putObject(viewdataName, value);
    }

    /**
     * 刷新视图数据
     *
     * @param viewdataName
     * @param value
     */
    public void put(String viewdataName, int value) {
        putObject(viewdataName, value);
    }

    /**
     * 刷新视图数据
     *
     * @param viewdataName
     * @param value
     */
    public void put(String viewdataName, long value) {
        putObject(viewdataName, value);
    }

    /**
     * 刷新视图数据
     *
     * @param viewdataName
     * @param value
     */
    public void put(String viewdataName, boolean value) {
        putObject(viewdataName, value);
    }

    /**
     * 刷新视图数据
     *
     * @param viewdata
     */
    public void putAll(final JSONObject viewdata) {
        // The caller's object itself is kept, so later put calls write into it. No change check
        // runs here, and the listener and the jvisible or jenable states are not updated; each
        // view's rendering goes through JuicerUtil.renderView.
        this.viewdata = viewdata;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            List<JuicerView> jviews = Juicer.selectJViews(this.rootView);
            for (JuicerView jview : jviews) {
                JuicerUtil.renderView(jview, this.viewdata, false);
            }
        } else {
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    List<JuicerView> jviews = Juicer.selectJViews(rootView);
                    for (JuicerView jview : jviews) {
                        // The posted task reads ViewModel.this.viewdata when it runs, so a putAll
                        // made before then means it renders the newer object.
                        JuicerUtil.renderView(jview, ViewModel.this.viewdata, false);
                    }
                }
            });
        }
    }

    /**
     * 把 obj 作为 jbind:viewdataName 的值，存储下来。并刷新视图数据。
     *
     * @param viewdataName
     * @param obj
     */
    private void putObject(String viewdataName, Object obj) {
        Object oldObj = JSONUtil.getObject(viewdata, viewdataName, null);
        boolean isDiff;
        if (obj != null) {
            // An equal value stores and notifies nothing. For a null obj, oldObj.equals(null) is
            // false under the standard equals contract, so isDiff is true and the null is written
            // and notified even when the key already held null.
            isDiff = !(obj.equals(oldObj));
        } else {
            isDiff = !(oldObj != null && oldObj.equals(obj));
        }
        if (isDiff) {
            JSONUtil.putObject(viewdata, viewdataName, obj);
            notifyViewdataChanged(null, viewdataName);
        }
    }

    /**
     * 触发刷新视图数据，与 put 的区别在于 trigger 自身不会因这次修改被重新渲染
     *
     * @param trigger  修改该值的视图，例如 SeekBar，它已反映新值，无需再刷新自己
     * @param viewdataName
     * @param obj
     */
    public void triggerPut(JuicerView trigger, String viewdataName, Object obj) {
        // No equality check here: the value is stored and notified even when unchanged, and
        // trigger is skipped only in the jbind re-render, not in visibility or enabled updates.
        JSONUtil.putObject(viewdata, viewdataName, obj);
        notifyViewdataChanged(trigger, viewdataName);
    }

    public JSONObject getViewdata() {
        return viewdata;
    }

    public View getRootView() {
        return rootView;
    }

    public View getView(int viewId){
        return rootView.findViewById(viewId);
    }

    public <E> E getView(int viewId,Class<E> type){
        // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
        // uses the result.
        return (E) rootView.findViewById(viewId);
    }


}

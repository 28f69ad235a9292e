/*
 * Base activity that applies the night-mode choice before creation, redirects to a reload activity
 * when the application status is not 1, and offers one-shot callbacks for activity results and
 * runtime permissions. Subclasses register typed EventHandler objects. The first registration
 * subscribes the activity to the default EventBus. Incoming events are matched by their exact
 * class, and each matching handler runs through HandlerUtil.updateUI. Pause and resume are passed
 * on to OnActivityStateListener objects in the order they were added, and onDestroy unregisters
 * from EventBus and drops pending listeners.
 */
package com.valretro.common.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.SystemUtil;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 通用的activity
 *
 */
public class CommonBaseActivity extends AppCompatActivity {
    /**
     * Static, so it affects every activity; night mode is used only when the system reports night
     * mode and this flag is true.
     */
    public static boolean SupportNightMode = true; //夜间模式的开关，默认开启
    /**
     * Keyed by the exact runtime class of an event and null until the first addEventHandler call;
     * its being non-null is what tells onDestroy that the activity is registered with EventBus.
     */
    private volatile Map<Class<?>, List<EventHandler>> eventHandlerMap;
    /**
     * Holds at most one pending callback, cleared before it is invoked, so each listener fires
     * once.
     */
    protected volatile ActivityResultListener activityResultListener;
    protected volatile PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default mode is set before super.onCreate so the theme built during creation already
        // reflects it.
        if(SystemUtil.isNightMode(this)) {
            if(SupportNightMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);

        //如果退出了应用
        if(CommonBaseApplication.AppStatus != 1) {
            // Any AppStatus value other than 1 leads here; the application context must be a
            // CommonBaseApplication or this cast throws, and a null reload class lets the activity
            // continue normally.
            Class toActivity = ((CommonBaseApplication)getApplicationContext()).getReloadActivityClass();
            if(toActivity != null) {
                Intent intent = new Intent(this, toActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //清除之前所有的activity
                startActivity(intent);
                finish();
            }
        }
    }

    //后退操作
    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only an activity that added a handler registered with EventBus, so unregistering is tied
        // to the map being non-null.
        if(eventHandlerMap != null) {
            eventHandlerMap.clear();
            eventHandlerMap = null;
            EventBus.getDefault().unregister(this);
        }

        activityResultListener = null;
        permissionListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One denial among several requested permissions is enough to report failure.
        List<String> fail = new ArrayList<>();
        for(int i=0;i<grantResults.length;i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                fail.add(permissions[i]);
            }
        }

        if(permissionListener != null) {
            // requestCode is not checked; the single pending listener is taken and cleared before
            // it is called, so a listener set again inside the callback survives.
            PermissionListener listener = permissionListener;
            permissionListener = null;
            if(fail.size() > 0) {
                listener.onPermissionFail();
            } else {
                listener.onPermissionSuccess();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK (-1) passes the returned Intent; RESULT_CANCELED (0) or any other code goes to
        // onActivityResultNoOk with that code.
        if(resultCode == RESULT_OK) {
            if(activityResultListener != null) {
                ActivityResultListener listener = activityResultListener;
                activityResultListener = null;
                listener.onActivityResult(data);
            }
        } else {
            if(activityResultListener != null) {
                ActivityResultListener listener = activityResultListener;
                activityResultListener = null;
                listener.onActivityResultNoOk(resultCode);
            }
        }
    }

    //准备获取Activity返回结果
    public void prepareActivityResult(ActivityResultListener listener) {
        // Call before starting the activity for a result; a later call replaces a listener that
        // has not fired yet.
        this.activityResultListener = listener;
    }

    //申请运行时权限
    public void needPermissions(PermissionListener listener, String... permissions) {
        // Only permissions not yet held are requested, e.g. asking for READ_CONTACTS and CAMERA
        // while CAMERA is held requests READ_CONTACTS alone.
        List<String> hasNot = new ArrayList<>();
        for(String permission: permissions) {
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                hasNot.add(permission);
            }
        }

        if(hasNot.size() > 0) {
            this.permissionListener = listener;
            // The request code is fixed at 100, and results are not told apart by code.
            requestPermissions(hasNot.toArray(new String[hasNot.size()]), 100);
        } else {
            // When nothing is missing, including an empty argument list, the listener is called at
            // once and never stored.
            listener.onPermissionSuccess();
        }
    }

    //EventBus接收事件,交给UI线程分发
    @Subscribe
    public void onEventAsync(final Object e) {
        // Read once into a local so onDestroy nulling the field cannot break the lookup midway.
        Map<Class<?>, List<EventHandler>> handlers = eventHandlerMap;
        // A handler registered for a supertype does not receive subclass events because lookup
        // uses the exact class.
        List<EventHandler> list = handlers == null ? null : handlers.get(e.getClass());
        if(list == null || list.isEmpty()) {
            return;
        }

        for(final EventHandler it: list) {
            HandlerUtil.updateUI(this, new HandlerUtil.Handle() {
                @Override
                public void updateUI() {
                    it.onEventPost(e);
                }
            });
        }
    }


    //增加一个EventHandler事件处理机制
    public <E>void addEventHandler(EventHandler<E> eventHandler) {
        //获取事件类型
        ParameterizedType type = (ParameterizedType) eventHandler.getClass().getGenericSuperclass();
        // The handler's class must extend EventHandler directly with a concrete argument, e.g. new
        // EventHandler<String>(){} yields String.class below.
        if(type.getActualTypeArguments() ==null || type.getActualTypeArguments().length <= 0) {
            throw new RuntimeException("EventHandler泛型不能为空");
        }
        Class eventClass = (Class<E>) type.getActualTypeArguments()[0];
        if(eventHandlerMap == null) {
            eventHandlerMap = new HashMap<>();
            EventBus.getDefault().register(this); //注册
        }
        List<EventHandler> listeners = eventHandlerMap.get(eventClass);
        if(listeners == null) {
            listeners = new LinkedList<>();
        }
        listeners.add(eventHandler);
        // Handlers for one class keep their add order, and adding the same handler twice makes it
        // run twice per event.
        eventHandlerMap.put(eventClass, listeners);
    }

    //获取视图
    public <E>E getView(int viewID, Class<E> clazz) {
        // clazz only drives type inference; a wrong type surfaces as a ClassCastException where
        // the result is assigned.
        return (E)findViewById(viewID);
    }

    //获取视图
    public View getView(int viewID) {
        return findViewById(viewID);
    }

    private List<OnActivityStateListener> onActivityStateListeners;

    public void addOnActivityStateListener(OnActivityStateListener listener) {
        if(onActivityStateListeners == null) {
            onActivityStateListeners = new LinkedList<>();
        }
        onActivityStateListeners.add(listener);
    }

    public void removeOnActivityStateListener(OnActivityStateListener listener) {
        if(onActivityStateListeners == null) {
            onActivityStateListeners = new LinkedList<>();
        }
        // Removing when nothing was added does nothing.
        onActivityStateListeners.remove(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(onActivityStateListeners != null && !onActivityStateListeners.isEmpty()) {
            for(OnActivityStateListener listener: onActivityStateListeners) {
                // Listeners run after the framework callback, in the order they were added.
                listener.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(onActivityStateListeners != null && !onActivityStateListeners.isEmpty()) {
            for(OnActivityStateListener listener: onActivityStateListeners) {
                listener.onResume();
            }
        }
    }

    public static interface OnActivityStateListener {
        public void onPause();
        public void onResume();
    }



}

package com.valretro.common.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * 通用的Application
 *
 * AppStatus is 1 once the app has been started through its reload activity (the launcher). A
 * process that the system restores straight into an inner screen keeps 0, and CommonBaseActivity
 * then sends it to the reload activity.
 */
public abstract class CommonBaseApplication extends Application {
    public static volatile int AppStatus = 0;
    private static final Set<Activity> foregroundActivities = new HashSet<>();

    /**
     * The activity that a start begins with.
     */
    public abstract Class getReloadActivityClass();

    public static boolean isActivityForegound(Activity activity) {
        synchronized (foregroundActivities) {
            return foregroundActivities.contains(activity);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity.getClass() == getReloadActivityClass()) {
                    AppStatus = 1;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (foregroundActivities) {
                    foregroundActivities.add(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                synchronized (foregroundActivities) {
                    foregroundActivities.remove(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

}

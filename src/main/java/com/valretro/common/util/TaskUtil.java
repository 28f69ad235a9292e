/*
 * Runs a TaskListener's work on a background thread through an AsyncTask, optionally covering the
 * activity with a loading dialog meanwhile. The activity is held weakly, and the main callbacks
 * check that it still exists and is not destroyed, so work is skipped and results are dropped once
 * it is gone. The listener's onPreExecute and onPostExecute run on the main thread around
 * doInBackground, and the work can change the dialog text through setLoadText.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import com.valretro.common.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * 异步任务工具类
 */
public class TaskUtil {

    /**
     * These defaults hold only for a Config the caller builds; passing null gives one with mask
     * off.
     */
    public static class Config {
        public boolean mask = true;                  	// 是否显示loading负载
        public boolean cancelable = false;  		// 是否可以取消
        public String maskMessage = "请稍等";          // loading消息

    }

    public static abstract class TaskListener {
        public abstract Object doInBackground(CommonTask task);

        public void onPostExecute(Object value){

        }

        public void onPreExecute(CommonTask task){

        }

    }

    public static void execute(Activity activity, TaskListener listener){
        execute(activity,null,listener);
    }

    /**
     * 异步任务
     */
    public static void execute(Activity activity,Config cfg,TaskListener listener){
        CommonTask task = new CommonTask(activity, cfg, listener);
        // Each call creates a new cached thread pool for this one task.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }


    public static class CommonTask extends AsyncTask<Object, Object, Object> {
        private WeakReference<Activity> weakActivity;
        private Config cfg;
        private TaskListener taskListener;
        private Dialog dialog;
        private TextView loadingText;

        public CommonTask(Activity activity,Config cfg, TaskListener listener) {
            this.weakActivity = new WeakReference<>(activity);
            this.cfg = cfg;
            // A null cfg means no loading dialog and no cancelling by the user.
            if (cfg == null) {
                this.cfg = new Config();
                this.cfg.mask = false;
                this.cfg.cancelable = false;
            }
            this.taskListener = listener;
        }

        public void setLoadText(String msg) {
            HandlerUtil.updateUI(weakActivity.get(), new HandlerUtil.Handle() {
                @Override
                public void updateUI() {
                    // Needs mask on and a live activity, because loadingText is assigned only when
                    // the dialog is created.
                    loadingText.setText(msg);
                }
            });
        }

        private boolean isActivityRunning(){
            Activity activity = weakActivity.get();
            return activity != null && !activity.isDestroyed();
        }

        @Override
        protected void onPreExecute() {
            // The listener's hook runs before the activity check, so it runs even when the
            // activity is already gone.
            taskListener.onPreExecute(this);
            if (isActivityRunning() && cfg.mask) {
                if (cfg.cancelable) {
                    dialog = DialogUtil.createLoading(weakActivity.get(), cfg.maskMessage, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task, with true interrupting the
                            // worker thread, and makes onCancelled run instead of onPostExecute.
                            cancel(true);
                        }
                    });

                }else{
                    dialog = DialogUtil.createLoading(weakActivity.get(), cfg.maskMessage, false, null);
                }
                loadingText = dialog.getWindow().getDecorView().findViewById(R.id.loadingText);
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Checked once before the work starts; an activity destroyed during the work is caught
            // again in onPostExecute.
            if (isActivityRunning()) {
                return taskListener.doInBackground(this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object value) {
            // If the activity is gone, neither the dialog dismissal nor the listener's
            // onPostExecute runs.
            if (isActivityRunning()) {
                if (cfg.mask && dialog != null) {
                    dialog.dismiss();
                }
                taskListener.onPostExecute(value);
            }
        }

        @Override
        protected void onCancelled() {
            if (cfg.mask && dialog != null) {
                dialog.dismiss();
            }
        }
    }


}

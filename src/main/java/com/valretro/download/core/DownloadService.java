/*
 * Runs downloads as an Android service driven by start intents. Each intent carries an "action"
 * extra (Start, Stop or Finish) and a "taskId"; the service keeps one running Task per id in
 * taskMap, building it from the stored Plan on Start. One task, tracked by mainTaskId, owns the
 * foreground notification under Integer.MAX_VALUE, and every other downloading task gets an
 * ordinary notification under its own id. removeTask and the show*Notification methods are
 * protected and reachable from the package, and they share the service monitor with
 * refreshNotification. When a removal leaves the map empty the service stops itself, and onDestroy
 * stops every task and ends the process.
 */
package com.valretro.download.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valretro.common.util.ContextUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.NotificationUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.download.R;
import com.valretro.download.api.DownloadManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
    private static final String tag = DownloadService.class.getSimpleName();
    public final static String Action_Start = "Start";
    public final static String Action_Stop = "Stop";
    public final static String Action_Finish = "Finish";
    /**
     * Id of the task whose notification is shown through startForeground, or 0 when taskMap is
     * empty. It is changed only in refreshNotification.
     */
    private volatile long mainTaskId = 0;
    /**
     * Running tasks keyed by task id. A ConcurrentHashMap lets start and stop work without the
     * lock while the synchronized methods iterate it. It also lets onDestroy remove entries while
     * looping over keySet without a ConcurrentModificationException.
     */
    private final Map<Long, Task> taskMap = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "下载服务创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        // A missing taskId becomes 0.
        long taskId = intent.getLongExtra("taskId", 0);

        // No action means nothing to do, so the service stops. An unrecognised action falls
        // through the switch and is ignored.
        if (StringUtil.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        switch (action) {
            case Action_Start:
                start(taskId);
                break;
            case Action_Stop:
                stop(taskId);
                break;
            case Action_Finish:
                finish(taskId);
                break;
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    private void start(long taskId) {
        // A task already running for this id is not rebuilt; the call only redraws the
        // notifications.
        if (taskMap.get(taskId) != null) {
            refreshNotification();
            return;
        }
        // The Plan describes what to download; without one no task is made.
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            refreshNotification();
            return;
        }
        Task task;
        // Plan.type picks the Task class, and any type other than M3U8 or Live gets a CommonTask.
        switch (plan.type) {
            case Plan.Type_M3U8:
                task = new M3U8Task(this, plan.getId());
                break;

            case Plan.Type_Live:
                task = new LiveTask(this, plan.getId());
                break;

            default:
                task = new CommonTask(this, plan.getId());
                break;
        }

        // The task is in the map before it starts, so showProgressNotification's taskMap check
        // passes for it and refreshNotification below can make it the foreground task.
        taskMap.put(taskId, task);
        Log.d(tag, "创建任务" + task + ", taskId=" + task.getId());
        task.start();

        refreshNotification();
    }

    private void stop(long taskId) {
        Task task = taskMap.get(taskId);
        if (task != null) {
            task.stop();
        }
        // Stopping a task that is not running still runs removeTask, which drops its notification
        // and stops the service if no task is left.
        removeTask(taskId, false, true);

        // Temporary files are removed only once the plan itself is gone; while the plan exists
        // they stay on disk.
        if (Plan.getPlan(taskId) == null) {
            Task.deleteTmpDir(this, taskId);
        }
    }

    private void finish(long taskId) {
        // Unlike stop, finish only drops the task from the map: no notification is cancelled or
        // redrawn and the service is not stopped here. Only a LiveTask has its own finish step,
        // which stops polling and merges the saved segments.
        Task task = taskMap.remove(taskId);
        if (task == null) {
            return;
        }
        if (task instanceof LiveTask) {
            ((LiveTask) task).finish();
        }
    }

    private synchronized void refreshNotification() {
        // With no tasks there is no foreground owner, so mainTaskId resets to 0.
        if (taskMap.isEmpty()) {
            mainTaskId = 0;
            return;
        }

        // The current foreground task keeps that role while it runs; otherwise the first task in
        // the map's iteration order takes it over. For example, with tasks 3 and 7 running and 3
        // removed, 7 becomes main on the next refresh.
        Task task = taskMap.get(mainTaskId);
        if (task == null) {
            task = taskMap.values().iterator().next();
        }
        mainTaskId = task.getId();

        // Each running task is redrawn, which puts the main one into the foreground notification
        // and every other one into its own.
        for (Task subTask : taskMap.values()) {
            showProgressNotification(subTask);
        }
    }

    /**
     * Takes a task out of the running set and redraws, so refreshNotification picks a new main
     * task if the removed one held that role. doTaskAgain rebuilds the task through start(), and
     * destroyServiceWhenTasksEmpty stops the service once no task remains.
     */
    protected synchronized void removeTask(long taskId, boolean doTaskAgain, boolean destroyServiceWhenTasksEmpty) {
        taskMap.remove(taskId);

        if (taskId == mainTaskId) {
            // stopForeground(true) removes the notification under Integer.MAX_VALUE, which belongs
            // only to the main task.
            stopForeground(true);
        } else {
            NotificationUtil.cancel(this, getNotificationId(taskId));
        }

        refreshNotification();

        Log.d(tag, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + taskMap.size());
        if (doTaskAgain) {
            // The id is no longer in the map, so start() builds a fresh Task from the current Plan
            // rather than reusing the old object.
            start(taskId);
        }
        if (destroyServiceWhenTasksEmpty) {
            if (taskMap.isEmpty()) {
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "下载服务被杀死");
        stopForeground(true);

        // stop() removes each entry as the loop runs, which ConcurrentHashMap's key view
        // tolerates.
        for (Long taskId : taskMap.keySet()) {
            stop(taskId);
        }
        taskMap.clear();
        // System.exit ends the whole app process, not only this service.
        System.exit(0);
    }

    /**
     * Draws the progress notification for one task. Nothing is shown unless the task's Plan still
     * exists, is in the downloading status and the task is still in taskMap. This keeps a late
     * update from a task that has left the running set from bringing its notification back.
     */
    protected synchronized void showProgressNotification(Task task) {
        Plan plan = Plan.getPlan(task.getId());
        if (plan == null) return;

        if (!plan.status.equals(Plan.Status_Downloading)) {
            return;
        }

        if (taskMap.get(task.getId()) == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.icon_notification_downloading;
        String contentTitle = plan.url;
        // Long URLs are cut to 32 characters plus an ellipsis, so a 50-character URL becomes 35
        // characters.
        if (contentTitle.length() > 32) {
            contentTitle = contentTitle.substring(0, 32) + "...";
        }
        String subText = "File Download";
        if (task instanceof M3U8Task) {
            subText = "M3U8 Download";
        } else if (task instanceof LiveTask) {
            subText = "Live Stream Download";
        }
        String contentText = task.getProgressInfo().getProgressText();
        // The bar is on a 0-100 scale. A LiveTask always reports 0 here, with its byte count as
        // the text.
        int progress = task.getProgressInfo().getProgress();
        // All three intents target the class named in the manifest meta-data, and their "action"
        // extra tells the receiver which button was pressed.
        Intent downloadIntent = getNotificationIntent(DownloadManager.Action_DownloadContent);
        Intent stopIntent = getNotificationIntent(DownloadManager.Action_DownloadStop);
        Intent deleteIntent = getNotificationIntent(DownloadManager.Action_DownloadDelete);
        // Extras do not tell PendingIntents apart, so each task's Stop and Delete get their own
        // request code (see getRequestCode).
        stopIntent.putExtra("taskId", task.getId());
        deleteIntent.putExtra("taskId", task.getId());
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once with low importance and no sound, light, vibration or
            // lock-screen content, so frequent progress updates stay quiet.
            String contentChannelId = DownloadManager.Channel_DownloadContent;
            if (nm.getNotificationChannel(contentChannelId) == null) {
                NotificationChannel nc = new NotificationChannel(contentChannelId,
                        contentChannelId, NotificationManager.IMPORTANCE_LOW);
                nc.setShowBadge(false);
                nc.enableLights(false);
                nc.setSound(null, null);
                nc.enableVibration(false);
                nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                nm.createNotificationChannel(nc);
            }
            Notification.Builder builder = new Notification.Builder(this, contentChannelId);
            builder.setSmallIcon(icon);
            builder.setContentTitle(contentTitle);
            builder.setSubText(subText);
            builder.setContentText(contentText);
            builder.setProgress(100, progress, false);
            // Every progress notification's content tap uses request code 9999 with an identical
            // intent, so all of them share one PendingIntent.
            builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setShowWhen(false);
            builder.setAutoCancel(false);
            builder.addAction(0, Action_Stop, PendingIntent.getBroadcast(this, getRequestCode(task.getId(), 1), stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(0, "Delete", PendingIntent.getBroadcast(this, getRequestCode(task.getId(), 2), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        } else {
            // Before Android O there are no channels; low priority and no defaults give the same
            // quiet behaviour.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setContentTitle(contentTitle);
            builder.setSubText(subText);
            builder.setContentText(contentText);
            builder.setProgress(100, progress, false);
            builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setPriority(Notification.PRIORITY_LOW);
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setAutoCancel(false);
            builder.setDefaults(0);
            builder.addAction(0, Action_Stop, PendingIntent.getBroadcast(this, getRequestCode(task.getId(), 1), stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(0, "Delete", PendingIntent.getBroadcast(this, getRequestCode(task.getId(), 2), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        }

        // The main task's notification goes to startForeground under Integer.MAX_VALUE. Its
        // per-task notification is cancelled first, so a promoted task does not show twice.
        if (mainTaskId == task.getId()) {
            NotificationUtil.cancel(this, getNotificationId(task.getId()));
            startForeground(Integer.MAX_VALUE, notification);
        } else {
            // FLAG_NO_CLEAR keeps secondary progress notifications from being swiped away, like
            // the foreground one.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            nm.notify(getNotificationId(task.getId()), notification);
        }
    }

    /**
     * Posts a dismissable, high-importance notice that a plan finished. Tapping it broadcasts the
     * Complete action with the target uri and a MIME type taken from the file name.
     */
    protected synchronized void showCompleteNotification(Plan plan) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.icon_notification_complete;
        String contentTitle = "Download Complete";
        String contentText = plan.fileName;
        Intent downloadIntent = getNotificationIntent(DownloadManager.Action_DownloadComplete);
        downloadIntent.putExtra("uri", plan.targetUri);
        downloadIntent.putExtra("mimeType", FileUtil.getMIMEType(plan.fileName));
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String completeChannelId = DownloadManager.Channel_DownloadComplete;
            if (nm.getNotificationChannel(completeChannelId) == null) {
                NotificationChannel nc = new NotificationChannel(completeChannelId,
                        completeChannelId, NotificationManager.IMPORTANCE_HIGH);
                nc.setShowBadge(true);
                nc.enableLights(true);
                nc.enableVibration(true);
                nm.createNotificationChannel(nc);
            }
            Notification.Builder builder = new Notification.Builder(this, completeChannelId);
            builder.setSmallIcon(icon);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code,
            // so the tap carries this plan's current uri.
            builder.setContentIntent(PendingIntent.getBroadcast(this, getRequestCode(plan.getId(), 3), downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(PendingIntent.getBroadcast(this, getRequestCode(plan.getId(), 3), downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notification = builder.build();
        }

        // Ids count down from Integer.MAX_VALUE: plan 5 uses 2147483642, which keeps it apart from
        // the progress notification under id 5.
        nm.notify(Integer.MAX_VALUE - getNotificationId(plan.getId()), notification);
    }

    /**
     * Asks the user to choose a resolution for a plan's URL. It uses the completion channel,
     * request code kind 3 and the same notification id, so for one plan it replaces a completion
     * notice and a completion notice replaces it.
     */
    protected synchronized void showResolutionNotification(Plan plan) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.icon_notification_complete;
        String contentTitle = "Select Resolution";
        String contentText = plan.url;
        // The tap sends the same Content action as the progress notifications, without task
        // extras.
        Intent downloadIntent = getNotificationIntent(DownloadManager.Action_DownloadContent);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String resolutionChannelId = DownloadManager.Channel_DownloadComplete;
            if (nm.getNotificationChannel(resolutionChannelId) == null) {
                NotificationChannel nc = new NotificationChannel(resolutionChannelId,
                        resolutionChannelId, NotificationManager.IMPORTANCE_HIGH);
                nc.setShowBadge(true);
                nc.enableLights(true);
                nc.enableVibration(true);
                nm.createNotificationChannel(nc);
            }
            Notification.Builder builder = new Notification.Builder(this, resolutionChannelId);
            builder.setSmallIcon(icon);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(PendingIntent.getBroadcast(this, getRequestCode(plan.getId(), 3), downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(PendingIntent.getBroadcast(this, getRequestCode(plan.getId(), 3), downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notification = builder.build();
        }

        nm.notify(Integer.MAX_VALUE - getNotificationId(plan.getId()), notification);
    }

    /**
     * Builds an explicit intent to the class named by the manifest meta-data
     * "download_notification_class", and that name is also set as the intent's action. If the
     * class cannot be loaded, the exception is printed and null is returned.
     */
    private Intent getNotificationIntent(String action) {
        Intent intent = null;
        String className = ContextUtil.getMetaData(this, "download_notification_class", null);
        try {
            intent = new Intent(this, Class.forName(className));
            intent.setAction(className);
            intent.putExtra("action", action);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Request codes of one task's or plan's own PendingIntents: Stop (kind 1), Delete (2) and the
     * completion / resolution content (3), e.g. task 5 gets -16, -17 and -18. They stay below zero,
     * apart from each other and from the progress content's shared 9999.
     */
    private int getRequestCode(long id, int kind) {
        return -3 * getNotificationId(id) - kind;
    }

    private int getNotificationId(long taskId) {
        // Ids must fit in an int; a larger value makes parseInt throw NumberFormatException.
        return Integer.parseInt(taskId + "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

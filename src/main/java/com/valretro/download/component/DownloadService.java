/*
 * Runs downloads in an Android started service: each start command carries an action and a task
 * id, and the service keeps one DownloadTask per id in a concurrent pool. The task class is chosen
 * from the stored Plan's type. Each task is built with the service itself, and the public notify
 * methods and removeTask are the entry points open to outside callers. One pooled task's progress
 * notification doubles as the foreground notification, and every other task posts its own. The
 * foreground id is written only in the synchronized updateForeground, and the service stops itself
 * once the pool is empty.
 */
package com.valretro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.module.download.DrawableIds;

import com.valretro.common.util.ConfigUtils;
import com.valretro.common.util.NotificationUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.download.core.FileDownloadTask;
import com.valretro.download.core.LiveStreamTask;
import com.valretro.download.core.M3U8DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.core.ResolutionTask;
import com.valretro.download.core.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类描述：下载服务
 * <br/><br/>
 */
public final class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName(); // 日志TAG
    /**
     * Keyed by task id. startTask adds entries, and removeTask and finishTask take them out.
     * notifyProgress refuses to post for ids not present here.
     */
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>(); // 下载中或未开始的任务池
    /**
     * Id of the task whose progress notification is the foreground one; 0 means none is chosen. It
     * is volatile so that reads outside the lock see the latest value.
     */
    private volatile long foregroundTaskId = 0L;

    /**
     * The service is only started, never bound, so returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");

        // 停掉所有下载中的任务
        stopForeground(true);
        // The foreground notification goes first, and each stopTask then stops a task and cancels
        // its own notification. Iterating keySet while stopTask removes entries is allowed because
        // ConcurrentHashMap iterators are weakly consistent.
        for(long taskId : tasks.keySet())
            stopTask(taskId);
        tasks.clear();

        // Once the pool is cleared, this ends the whole app process, not just the service.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing taskId extra reads as 0.
        String action = intent.getStringExtra("action");
        long taskId = intent.getLongExtra("taskId", 0);

        // Without an action there is nothing to do, so the service asks to stop.
        if(StringUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Actions are matched by exact string. Any other value falls to the default branch and
        // stops the service.
        switch(action) {

            // 开始下载服务
            case "Start": {
                startTask(taskId);
                break;
            }

            // 停止下载服务
            case "Stop": {
                stopTask(taskId);
                break;
            }

            // 直播任务结束
            case "Finish": {
                finishTask(taskId);
                break;
            }

            default: {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Not sticky: a killed service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    // 直播任务结束
    private synchronized void finishTask(long taskId) {

        // The task leaves the pool whatever its type, and only a live stream task is then told to
        // finish. No notification or foreground update follows here.
        DownloadTask task = tasks.remove(taskId);
        if(task == null || !(task instanceof LiveStreamTask))
            return;

        ((LiveStreamTask)task).finishLive();
    }

    // 开始一个任务
    private synchronized void startTask(long taskId) {

        // 任务已在任务池中时只更新前台
        if(tasks.get(taskId) != null) {
            updateForeground();
            return;
        }
        // When no Plan exists there is nothing to start, but the foreground is still refreshed so
        // that an empty pool stops the service.
        Plan plan = Plan.getPlan(taskId);
        if(plan == null) {
            updateForeground();
            return;
        }

        // Type 2 makes an M3U8 task, 3 a live stream and 4 a resolution lookup. Every other value,
        // e.g. 1, falls to the default file download. Placing default first in the switch does not
        // change matching.
        DownloadTask task;

        // 启动下载管理器
        switch(plan.type) {

            // 下载各种文件
            default: {
                task = new FileDownloadTask(this, plan.getId());
                break;
            }

            // 下载M3U8文件
            case 2: {
                task = new M3U8DownloadTask(this, plan.getId());
                break;
            }

            // 下载直播文件
            case 3: {
                task = new LiveStreamTask(this, plan.getId());
                break;
            }

            // 解析M3U8的真正地址
            case 4: {
                task = new ResolutionTask(this, plan.getId());
                break;
            }
        }

        // The task enters the pool before updateForeground so it can be picked as foreground. It
        // also enters before startDownload so that progress it reports passes notifyProgress's
        // pool check.
        tasks.put(taskId, task);
        Log.d(TAG, "创建任务" + task + ", taskId=" + task.getTaskId());
        updateForeground();

        // 启动任务
        task.startDownload();
    }

    // 停止指定任务
    private synchronized void stopTask(long taskId) {
        DownloadTask task = tasks.get(taskId);
        if(task != null)
            task.stopDownload();
        // removeTask runs whether or not a task was pooled, so the notification is cancelled
        // either way. The Plan lookup comes after removal, so clearTask only runs once the task is
        // out of the pool.
        removeTask(taskId, false);

        // 计划已不存在时清理任务
        if(Plan.getPlan(taskId) == null)
            DownloadTask.clearTask(this, taskId);
    }

    // 从下载管道中删除任务，需要时重新开始
    public synchronized void removeTask(long taskId, boolean restart) {
        // Removal happens first, so a restart through startTask skips the already-pooled shortcut
        // and builds a fresh task from the Plan.
        tasks.remove(taskId);

        // The foreground task's progress shows under the foreground id, so stopForeground removes
        // it; any other task's notification uses its own id. foregroundTaskId is left as is, and
        // the next updateForeground picks a new one because the old id is gone from the pool.
        if(taskId == foregroundTaskId)
            stopForeground(true);
        else
            NotificationUtils.cancel(this, toNotificationId(taskId));

        // 重启或更新
        if(restart) {
            startTask(taskId);
        } else {
            // Without restart, an empty pool stops the service; otherwise another task may take
            // over the foreground.
            if(tasks.isEmpty())
                stopSelf();
            else {
                updateForeground();
                Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
            }
        }
    }

    // 下载完成通知
    public synchronized void notifyDownloadComplete(Plan plan) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = DrawableIds.iconMessage;
        String fileName = plan.fileName;
        // Tapping the notice broadcasts DownloadComplete with the plan's target uri to the
        // configured receiver class.
        Intent completeIntent = createActionIntent("DownloadComplete");
        completeIntent.putExtra("uri", plan.targetUri);

        // 注册渠道
        final String channel = "DownloadComplete";
        // The channel is created on first use. Later calls find it and keep its high importance,
        // lights and vibration.
        if(manager.getNotificationChannel(channel) == null) {
            NotificationChannel c = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH);
            c.setShowBadge(true);
            c.enableLights(true);
            c.enableVibration(true);
            manager.createNotificationChannel(c);
        }

        Notification.Builder builder = new Notification.Builder(this, channel);
        builder.setSmallIcon(icon);
        builder.setContentTitle("Download Complete");
        builder.setContentText(fileName);
        // Cancel-current replaces any earlier pending intent with the same request code (kind 3
        // from toRequestCode), so the new uri extra is delivered.
        builder.setContentIntent(PendingIntent.getBroadcast(this, toRequestCode(plan.getId(), 3), completeIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        // The id counts down from Integer.MAX_VALUE; e.g. task 5 posts as 2147483642. This keeps
        // it apart from progress ids, which are the task id itself, and from the foreground id,
        // which is MAX_VALUE.
        manager.notify(Integer.MAX_VALUE - toNotificationId(plan.getId()), notification);
    }

    // 下载进度通知
    public synchronized void notifyProgress(DownloadTask task) {
        // updateForeground calls this for every pooled task. It posts only while the Plan exists
        // with status Downloading and the task is still pooled.
        Plan plan = Plan.getPlan(task.getTaskId());

        // 该任务已经停止或者下载完成了
        if(plan == null || !plan.status.equals("Downloading"))
            return;

        // 任务已从任务池移除
        if(tasks.get(task.getTaskId()) == null)
            return;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // 通知显示信息
        int icon = DrawableIds.iconProgress;
        String shortUrl = plan.url;
        // A 40-character URL becomes its first 32 characters plus three dots, 35 in all.
        if(shortUrl.length() > 32)
            shortUrl = shortUrl.substring(0, 32) + "...";

        String subText = "File Download";
        if(task instanceof M3U8DownloadTask)
            subText = "M3U8 Download";
        else if(task instanceof LiveStreamTask)
            subText = "Live Stream Download";

        String des = task.getProgressInfo().getProgressText();
        // Progress is drawn against a maximum of 100, so getProgress is read as a percentage.
        int progress = task.getProgressInfo().getProgress();

        Intent content = createActionIntent("DownloadContent");
        Intent stopIntent = createActionIntent("DownloadStop");
        Intent deleteIntent = createActionIntent("DownloadDelete");

        // Stop and Delete carry the task id; the content intent carries only its action.
        stopIntent.putExtra("taskId", task.getTaskId());
        deleteIntent.putExtra("taskId", task.getTaskId());

        // 注册渠道
        final String channel = "DownloadContent";
        // The channel uses low importance, no sound, lights or vibration, and is hidden on the
        // lock screen, so repeated progress updates stay quiet.
        if(manager.getNotificationChannel(channel) == null) {
            NotificationChannel c = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            c.enableLights(false);
            c.setSound(null, null);
            c.enableVibration(false);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(c);
        }

        Notification.Builder builder = new Notification.Builder(this, channel);
        builder.setSmallIcon(icon);
        builder.setContentTitle(shortUrl);
        builder.setSubText(subText);
        builder.setContentText(des);
        builder.setProgress(100, progress, false);
        // All tasks share request code 9999 for the content intent, and update-current reuses that
        // one pending intent while refreshing its extras.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, content, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);
        builder.addAction(0, "Stop", PendingIntent.getBroadcast(this, toRequestCode(task.getTaskId(), 1), stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.addAction(0, "Delete", PendingIntent.getBroadcast(this, toRequestCode(task.getTaskId(), 2), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = builder.build();

        // 设置为前台服务
        if(foregroundTaskId == task.getTaskId()) {
            // The foreground task shows under Integer.MAX_VALUE. Any copy posted under its own id
            // while it was not foreground is cancelled so the task does not appear twice.
            NotificationUtils.cancel(this, toNotificationId(task.getTaskId()));

            startForeground(Integer.MAX_VALUE, notification);
        } else {
            // The user cannot swipe away the other tasks' notifications; they go only through
            // removeTask's cancel.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            manager.notify(toNotificationId(task.getTaskId()), notification);
        }
    }

    // 提示选择分辨率
    public synchronized void notifySelectResolution(Plan plan) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = DrawableIds.iconMessage;
        // The title is fixed and the full, untruncated plan URL is the text. Unlike the completion
        // notice, no uri or task id rides on the intent.
        String url = plan.url;
        // This shares the completion channel, request code and id formula, so a later
        // completion notice for the same plan replaces this one.
        Intent contentIntent = createActionIntent("DownloadContent");

        // 注册渠道
        final String channel = "DownloadComplete";
        if(manager.getNotificationChannel(channel) == null) {
            NotificationChannel c = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH);
            c.setShowBadge(true);
            c.enableLights(true);
            c.enableVibration(true);
            manager.createNotificationChannel(c);
        }

        Notification.Builder builder = new Notification.Builder(this, channel);
        builder.setSmallIcon(icon);
        builder.setContentTitle("Select Resolution");
        builder.setContentText(url);
        builder.setContentIntent(PendingIntent.getBroadcast(this, toRequestCode(plan.getId(), 3), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        manager.notify(Integer.MAX_VALUE - toNotificationId(plan.getId()), notification);
    }

    // 更新前台服务
    private synchronized void updateForeground() {

        // An empty pool resets the foreground id to 0 and stops the service.
        if(tasks.isEmpty()) {
            foregroundTaskId = 0;
            stopSelf();
            return;
        }

        // 第一个任务进入前台，任务结束或删除时换一个任务进去前台
        DownloadTask task = tasks.get(foregroundTaskId);
        // The current foreground task keeps its place while it is pooled. Otherwise the first
        // entry the map yields takes over, in hash order rather than start order.
        if(task == null)
            task = tasks.values().iterator().next();
        // Refreshing every task re-posts the foreground one through startForeground and the rest
        // under their own ids. notifyProgress re-enters the same lock.
        foregroundTaskId = task.getTaskId();

        // 更新一哈
        for(DownloadTask t : tasks.values())
            notifyProgress(t);
    }

    /**
     * Ids must fit in an int: the decimal text is parsed back, so an id beyond the int range
     * throws NumberFormatException.
     */
    private int toNotificationId(long taskId) {
        return Integer.parseInt("" + taskId);
    }

    private int toRequestCode(long taskId, int kind) {
        // One task's own pending intents: Stop (kind 1), Delete (2) and the completion or
        // resolution content (3), e.g. task 5 gets -16, -17 and -18, below zero and apart from
        // the progress content's shared 9999.
        return -3 * toNotificationId(taskId) - kind;
    }

    /**
     * The receiver class name comes from the config key download_notification_class. The intent's
     * action is that class name, and the real command travels in the action extra. A
     * ClassNotFoundException is printed and null is returned.
     */
    private Intent createActionIntent(String action) {
        Intent intent = null;
        String className = ConfigUtils.getString(this, "download_notification_class", null);
        try {
            intent = new Intent(this, Class.forName(className));
            intent.setAction(className);
            intent.putExtra("action", action);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return intent;
    }
}

/*
 * Abstract download job that pairs a numeric id with its owning DownloadService; subclasses supply
 * start, stop and getProgressInfo, and this base class turns progress and outcomes into Plan
 * updates and service notifications. updateProgress copies the subclass's progress snapshot into
 * Plan by id, then refreshes the progress notification. Each outcome handler (onFail, onFinish,
 * onResolution) first writes a Plan status for the id, then notifies or cleans up, and ends by
 * asking the service to remove the task. Working files for a task live in a directory named after
 * its id.
 */
package com.valretro.download.core;

import android.content.Context;

import com.valretro.common.statistics.StatisticsUtil;
import com.valretro.common.util.FileUtil;

import java.io.File;

/**
 * 下载任务
 *
 */
public abstract class Task {
    /**
     * 下载服务
     */
    protected DownloadService downloadService;
    private long id;

    protected Task(DownloadService downloadService, long id) {
        this.downloadService = downloadService;
        this.id = id;
    }

    /**
     * Goes through the service's application context rather than the service itself.
     */
    protected Context getContext() {
        return downloadService.getApplicationContext();
    }


    /**
     * 获得任务id,对应下载数据表的id
     *
     * @return
     */
    protected long getId() {
        return id;
    }

    /**
     * 获得任务的下载目录
     *
     * @return
     */
    public static String getDownloadDir(Context context, long taskId) {
        // For taskId 42 this asks for the external files subdirectory /Download/42/, and the path
        // returned carries a trailing slash, e.g. ".../Download/42/".
        File dir = context.getExternalFilesDir("/Download/" + taskId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 删除下载文件夹
     *
     * @param context
     */
    public static void deleteTmpDir(Context context, long taskId) {
        // getDownloadDir creates the directory when it is absent, so the check here is on the
        // directory that call just resolved; its whole tree is then deleted.
        File file = new File(Task.getDownloadDir(context, taskId));
        if (file.exists() && file.isDirectory()) {
            FileUtil.deleteDir(file);
        }

    }

    /**
     * 获得下载进度
     */
    protected abstract ProgressInfo getProgressInfo();


    /**
     * 更新任务的下载进度
     */
    protected void updateProgress() {
        ProgressInfo progressInfo = getProgressInfo();
        // Read under the lock of its setters, so the number and the text come from one update.
        synchronized (progressInfo) {
            Plan.updateProgress(getId(), progressInfo.getSpeed(), progressInfo.getProgress(), progressInfo.getProgressText());
        }
        // The notification is refreshed after Plan is written, outside the lock on the progress
        // object.
        downloadService.showProgressNotification(this);
    }

    /**
     * 开始下载
     */
    protected abstract void start();

    /**
     * 停止下载
     */
    protected abstract void stop();

    /**
     * 下载失败事件
     *
     * @param e 异常
     */
    protected void onFail(Exception e) {
        // A null exception still marks the task failed; only non-null ones are reported.
        if (e != null) {
            StatisticsUtil.reportError(getContext(), e);
        }
        Plan.updateStatus(id, Plan.Status_Failed);
        // Status is stored before stop() is called, and unlike onFinish and onResolution this path
        // also stops the subclass's work before removal.
        stop();
        downloadService.removeTask(id, false, true);
    }

    /**
     * 下载完成事件
     */
    protected void onFinish() {
        // The status is written first, then the notification gets the plan fetched by id, then
        // this id's directory is deleted before the task is removed.
        Plan.updateStatus(id, Plan.Status_Finish);
        downloadService.showCompleteNotification(Plan.getPlan(id));
        deleteTmpDir(getContext(), id);
        downloadService.removeTask(id, false, true);
    }

    /**
     * 无法下载事件
     */
    protected void onResolution() {
        Plan.updateStatus(id, Plan.Status_Resolution);
        downloadService.showResolutionNotification(Plan.getPlan(id));
        downloadService.removeTask(id, false, true);
    }
}

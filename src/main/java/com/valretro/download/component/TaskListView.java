/*
 * Shows every stored Plan as a row in a JListView and turns taps on row buttons into DownloadApi
 * calls, dialogs and listener callbacks. getData rebuilds all rows from Plan.getPlanList, choosing
 * a layout per plan type and deriving the flags the row layouts read. Several handlers call it
 * right after acting so the row shows the new state. startMonitor runs a background thread that
 * posts getData to the UI thread every 1.5 seconds until stopMonitor clears the flag. The host's
 * TaskListListener receives a download for a chosen M3U8 resolution or a URL to cast.
 */
package com.valretro.download.component;

import app.module.download.LayoutIds;
import app.module.download.ViewIds;
import app.module.download.helper.FileMover;
import app.module.download.helper.M3U8Merger;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.Callback;
import com.valretro.common.util.DialogUtils;
import com.valretro.common.util.UiUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.common.util.ShareUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.M3U8Info;
import com.valretro.download.core.Plan;
import com.valretro.download.core.DownloadTask;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 类描述：任务列表
 * <br/><br/>
 */
public final class TaskListView extends FrameLayout {

    /**
     * Stays null in edit mode, since the constructor returns before inflating.
     */
    private JListView listView;
    /**
     * Read each time the More menu is built; false hides Watch On TV.
     */
    private boolean castEnabled = false;
    /**
     * May be null, in which case resolution choices and casting do nothing.
     */
    private TaskListListener listener;
    /**
     * Volatile so the monitor thread sees stopMonitor's write.
     */
    private volatile boolean monitoring;

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout previews skip inflation and the click wiring.
        if(isInEditMode())
            return;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, then added to fill this frame.
        listView = (JListView) inflater.inflate(LayoutIds.taskList, null);
        addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView.setOnListClickListener(new JListView.OnListClickListener() {

            @Override
            public void onItemClick(View view, JSONObject object, int position) {

            }

            @Override
            public void onItemChildClick(View view, JSONObject object, int position) {
                // The id is the Plan id that getData stored in each row.
                final long taskId = object.getLongValue("id");

                int viewId = view.getId();
                if(viewId == ViewIds.btnOpen) {
                    DownloadApi.openTask(getContext(), taskId);
                    return;
                }
                if(viewId == ViewIds.btnPause) {
                    DownloadApi.pauseTask(getContext(), taskId);
                    // Refreshes at once instead of waiting for the monitor's next pass.
                    getData();
                    return;
                }
                if(viewId == ViewIds.btnResolution) {
                    // video.json in the task directory holds the parsed M3U8 variants. A missing
                    // or unparsable file only shows a toast.
                    File file = new File(DownloadTask.getTaskDir(getContext(), taskId) + "video.json"); // 分辨率描述文件
                    if(!file.exists()) {
                        Toast.makeText(context, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final M3U8Info m3u8Info;
                    try {
                        m3u8Info = JSON.parseObject(FileUtils.readFileToString(file, "utf-8"), M3U8Info.class);
                    }
                    catch(Exception e) {
                        Toast.makeText(context, "error m3u8 file", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 按分辨率高度从高到低排序，无法解析的排在后面
                    m3u8Info.fileInfos.sort(new Comparator<M3U8Info.FileInfo>() {
                        @Override
                        public int compare(M3U8Info.FileInfo o1, M3U8Info.FileInfo o2) {
                            // Compares the number after the x, e.g. 1920x1080 against 1280x720:
                            // 1080 > 720 returns -1, so 1080 comes first. Equal strings, including
                            // two nulls, tie. An unparsable left side returns 1 and an unparsable
                            // right side returns -1.
                            String resolution1 = o1.getResolution();
                            String resolution2 = o2.getResolution();
                            if(resolution1 == null)
                                resolution1 = "";
                            if(resolution2 == null)
                                resolution2 = "";
                            if(resolution1.equals(resolution2))
                                return 0;

                            int left;
                            try {
                                left = Integer.parseInt(resolution1.split("x")[1]);
                            }
                            catch(Exception e) {
                                return 1;
                            }
                            int right;
                            try {
                                right = Integer.parseInt(resolution2.split("x")[1]);
                            }
                            catch(Exception e) {
                                return -1;
                            }
                            if(left > right)
                                return -1;
                            if(left < right)
                                return 1;
                            else
                                return 0;
                        }
                    });
                    // Labels follow the sorted list one for one, so the index the dialog returns
                    // picks the same entry in fileInfos.
                    List<String> labels = new LinkedList<>();
                    for(M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                        String resolution = fileInfo.getResolution();
                        if(StringUtils.isEmpty(resolution))
                            resolution = "unknown";
                        labels.add(resolution.toLowerCase());
                    }
                    // The view's context is cast to Activity for the dialog.
                    DialogUtils.showSelectDialog((Activity) getContext(), "Select Resolution To Download", labels.toArray(new String[labels.size()]), new DialogUtils.OnResolutionSelectedListener() {
                        @Override
                        public void onSelected(int which, String content) {
                            if(listener != null) {
                                Plan plan = Plan.getPlan(taskId);
                                // The new download uses the chosen variant's URL with the original
                                // plan's file name and headers, and is handed to the listener.
                                DownloadInfo downloadInfo = new DownloadInfo(null, m3u8Info.fileInfos.get(which).url);
                                downloadInfo.fileName = plan.fileName;
                                downloadInfo.headers = Plan.getPlan(taskId).getHeader();
                                listener.onDownload(downloadInfo);
                                getData();
                            }
                        }
                    });
                    return;
                }
                if(viewId == ViewIds.btnStart) {
                    DownloadApi.startTask(getContext(), taskId);
                    getData();
                    return;
                }
                if(viewId == ViewIds.btnRetry) {
                    DownloadApi.retryTask(getContext(), taskId);
                    getData();
                    return;
                }
                if(viewId == ViewIds.btnMore) {
                    // The plan is read once when the menu opens and captured by the handlers
                    // below.
                    final Plan plan = Plan.getPlan(taskId);
                    final BaseActivity activity = (BaseActivity) getContext();
                    List<String> labels = new LinkedList<>();
                    // Menu entries vary per plan, so the handler switches on the label text rather
                    // than the index. Move appears only when a target URI is set, and Force Merge
                    // only for .m3u8 URLs.
                    if(castEnabled && (plan.url.contains(".m3u8") || plan.url.contains(".mp4"))) {
                        labels.add("Watch On TV");
                    }
                    if(!StringUtils.isEmpty(plan.targetUri)) {
                        labels.add("Move");
                    }
                    labels.add("Copy Url");
                    labels.add("Share Url");
                    labels.add("Delete");
                    labels.add("Delete With File");
                    if(plan.url.contains(".m3u8")) {
                        labels.add("Force Merge M3U8");
                    }
                    DialogUtils.showPopupMenu(activity, view, labels.toArray(new String[labels.size()]), new DialogUtils.OnActionSelectedListener() {
                        @Override
                        public void onSelected(int which, String content) {
                            switch(content) {
                                case "Move": {
                                    // The toast shows from FileMover's callback, whatever object
                                    // it passes.
                                    FileMover.move(activity, plan.targetUri, new Callback() {
                                        @Override
                                        public void onResult(Object obj) {
                                            Toast.makeText(activity, "Move Success", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                }
                                case "Force Merge M3U8": {
                                    M3U8Merger.forceMerge(activity, taskId);
                                    break;
                                }
                                case "Watch On TV": {
                                    if(listener != null) {
                                        listener.onCast(plan.url);
                                    }
                                    break;
                                }
                                case "Copy Url": {
                                    ShareUtils.copyToClipboard(getContext(), plan.url);
                                    Toast.makeText(context, "Copy Success", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                case "Share Url": {
                                    ShareUtils.shareText(getContext(), "Share Url", plan.url);
                                    break;
                                }
                                case "Delete": {
                                    // Both deletes ask first and differ only in the flag passed to
                                    // deleteTask; the list refreshes after confirmation.
                                    DialogUtils.showConfirmDialog(activity, "Delete this task?", new DialogUtils.OnConfirmListener() {
                                        @Override
                                        public void onConfirm(boolean confirm) {
                                            if(confirm) {
                                                DownloadApi.deleteTask(getContext(), taskId, false);
                                                getData();
                                            }
                                        }
                                    });
                                    break;
                                }
                                case "Delete With File": {
                                    DialogUtils.showConfirmDialog(activity, "Delete this task with file?", new DialogUtils.OnConfirmListener() {
                                        @Override
                                        public void onConfirm(boolean confirm) {
                                            if(confirm) {
                                                DownloadApi.deleteTask(getContext(), taskId, true);
                                                getData();
                                            }
                                        }
                                    });
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    // 开始定时刷新任务列表
    public void startMonitor() {
        // Each call starts another thread, and every thread started ends when stopMonitor clears
        // the shared flag.
        monitoring = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                while(monitoring) {
                    // getData touches views, so it is posted to the UI thread; the context must be
                    // an Activity.
                    UiUtils.runOnUiThread((Activity) getContext(), new UiUtils.UiTask() {
                        @Override
                        public void run() {
                            getData();
                        }
                    });
                    try {
                        // An interruption is printed and the loop goes on. Only the flag ends it,
                        // after at most one more 1.5-second sleep.
                        Thread.sleep(1500);
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // 停止定时刷新
    public void stopMonitor() {
        // Takes effect the next time the thread checks its loop condition.
        monitoring = false;
    }

    public void getData() {
        // Clears and adds rows without notifying, then notifies once at the end, so the list
        // redraws once per rebuild.
        listView.getAdapter().clearData(false);
        for(Plan plan : Plan.getPlanList()) {
            JSONObject object = new JSONObject();
            object.put("id", plan.getId());
            object.put("type", plan.type);
            object.put("url", plan.url);
            object.put("targetUri", plan.targetUri);
            object.put("size", StringUtils.formatSize(plan.fileSize));
            object.put("status", plan.status);
            object.put("speed", StringUtils.formatSize(plan.speed) + " / s");
            object.put("progress", plan.progressText);
            object.put("canOperate", true);
            object.put("isM3U8Encrypted", !StringUtils.isEmpty(plan.m3u8EncryptMethod));
            if(!StringUtils.isEmpty(plan.m3u8EncryptMethod)) {
                object.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }
            String status = plan.status;
            // Status strings drive the buttons: Finish sets isFinish, Downloading allows pause,
            // and Failed allows start and shows the remark when there is one.
            object.put("isFinish", "Finish".equals(status));
            object.put("canPause", "Downloading".equals(status));
            object.put("canStart", "Failed".equals(status));
            // A Resolution plan offers the picker and shows full progress.
            if("Resolution".equals(status)) {
                object.put("canResolution", true);
                object.put("progress", "100%");
            }
            // The row's fileUrl is the target URI once set, otherwise the source URL.
            object.put("fileUrl", plan.url);
            if(!StringUtils.isEmpty(plan.targetUri)) {
                object.put("fileUrl", plan.targetUri);
            }
            object.put("remark", plan.remark);
            object.put("showRemark", "Failed".equals(status) && !StringUtils.isEmpty(plan.remark));

            // 按任务类型选择列表项布局，未知类型不显示
            int layout;
            // Types 1 to 4 each pick their own row layout; continue leaves a plan of any other
            // type out of the list.
            switch(plan.type) {
                case 1: {
                    layout = LayoutIds.itemFile;
                    break;
                }
                case 2: {
                    layout = LayoutIds.itemM3u8;
                    break;
                }
                case 3: {
                    layout = LayoutIds.itemLive;
                    break;
                }
                case 4: {
                    layout = LayoutIds.itemResolution;
                    break;
                }
                default: {
                    continue;
                }
            }
            listView.addItem(object, layout, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Applies to menus opened afterwards.
     */
    public void setCastEnable(boolean castEnabled) {
        this.castEnabled = castEnabled;
    }

    public void setListener(TaskListListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks, invoked only when a listener has been set.
     */
    public interface TaskListListener {
        void onDownload(DownloadInfo info);

        void onCast(String url);
    }
}

/*
 * Shows every download plan as a row in a list and turns taps on a row's buttons into download
 * actions. getData rebuilds the whole list from Plan.getPlanList, and each row's flags decide
 * which buttons are active. Clicks on row parts are sorted by view id into DownloadManager calls,
 * a resolution picker fed from the task's video.json, or a popup menu. startMonitor runs a
 * background loop that refreshes the list every 1.5 s until stopMonitor clears the shared volatile
 * flag. A Listener set by the host receives cast requests and the chosen playlist variant, and
 * castEnable decides whether casting is offered.
 */
package com.valretro.download.api;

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
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.R;
import com.valretro.download.core.M3U8Info;
import com.valretro.download.core.Plan;
import com.valretro.download.core.Task;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class TaskListView extends FrameLayout {

    private JListView list;
    private Listener listener;
    /**
     * Volatile because stopMonitor writes it on the caller's thread while the monitor thread reads
     * it in its loop condition.
     */
    private volatile boolean monitoring;
    /**
     * Only read when the "more" menu is built, so a change takes effect the next time that menu
     * opens.
     */
    private boolean castEnable = false;

    /**
     * The context is cast to CommonBaseActivity and Activity in the click handlers and the
     * monitor, so this view must be hosted directly by such an activity.
     */
    public TaskListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the constructor returns before inflating, so list stays unset and
        // no click listener is attached.
        if (isInEditMode()) return;

        // Inflated with a null root and then added with explicit MATCH_PARENT sizes, because
        // inflating without a parent discards the XML root's layout params.
        list = (JListView) LayoutInflater.from(context).inflate(R.layout.download_tasklist, null);
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, final JSONObject viewdata, int position) {

            }

            @Override
            public void onItemPartClick(View view, final JSONObject viewdata, int position) {
                // The id is the plan id that getData put into each row's data.
                final long id = viewdata.getLongValue("id");

                int viewId = view.getId();
                if (viewId == R.id.play) {
                    DownloadManager.open(TaskListView.this.getContext(), id);
                } else if (viewId == R.id.start) {
                    // Starting waits for the media store insert permission, because finished files
                    // are saved through MediaStore; getData then refreshes the row at once instead
                    // of waiting for the next monitor tick.
                    PermissionUtil.requestMediaStoreInsert((CommonBaseActivity) TaskListView.this.getContext(), new PermissionListener() {
                        @Override
                        public void onPermissionSuccess() {
                            DownloadManager.start(TaskListView.this.getContext(), id);
                            getData();
                        }
                    });
                } else if (viewId == R.id.resolution) {
                    // The directory string is joined directly to the name, so it must end with a
                    // separator; CommonTask writes this video.json when the download turns out to
                    // be a master playlist.
                    final File file = new File(Task.getDownloadDir(TaskListView.this.getContext(), id) + "video.json");
                    if (!file.exists()) {
                        Toast.makeText(context, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final M3U8Info m3u8Info;
                    try {
                        m3u8Info = JSON.parseObject(FileUtils.readFileToString(file, "utf-8"), M3U8Info.class);
                    } catch (Exception e) {
                        Toast.makeText(context, "error m3u8 file", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Sorts variants by height, tallest first, with unparsable ones last. For
                    // example "1280x720", null and "1920x1080" become 1920x1080, 1280x720, then
                    // null, because "" gives no second part after splitting on "x" and returns 1.
                    m3u8Info.fileInfos.sort(new Comparator<M3U8Info.FileInfo>() {
                        @Override
                        public int compare(M3U8Info.FileInfo o1, M3U8Info.FileInfo o2) {
                            String resolution1 = o1.getResolution();
                            String resolution2 = o2.getResolution();
                            if (resolution1 == null)  resolution1 = "";
                            if (resolution2 == null)  resolution2 = "";
                            // Equal strings, including two missing resolutions that both became
                            // "", compare as 0 without parsing.
                            if(resolution1.equals(resolution2)) {
                                return 0;
                            } else {
                                int height1;
                                try {
                                    // Takes the part after the "x" as the height, so "854x480"
                                    // gives 480.
                                    height1 = Integer.parseInt(resolution1.split("x")[1]);
                                } catch (Exception e) {
                                    return 1;
                                }
                                int height2;
                                try {
                                    height2 = Integer.parseInt(resolution2.split("x")[1]);
                                } catch (Exception e) {
                                    return -1;
                                }

                                if (height1 > height2) return -1;
                                if (height1 < height2) return 1;
                                return 0;
                            }
                        }
                    });

                    // Labels are built after sorting, so a dialog index points at the same entry
                    // in m3u8Info.fileInfos, which onSelect relies on.
                    List<String> labels = new LinkedList<>();
                    for (M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                        String resolution = fileInfo.getResolution();
                        // A missing or empty resolution is shown as "unknown" but keeps its place
                        // in the list.
                        if (StringUtil.isEmpty(resolution)) resolution = "unknown";
                        labels.add(resolution.toLowerCase());
                    }
                    DialogUtil.list((Activity) TaskListView.this.getContext(), "Select Resolution To Download", labels.toArray(new String[labels.size()]), new DialogUtil.OnListSelectListener() {
                        @Override
                        public void onSelect(int index, String text) {
                            // With no listener set, the selection is dropped. The chosen variant's
                            // url is passed on with a fixed file name and the original plan's
                            // headers, so the new download sends the same request headers.
                            if (TaskListView.this.listener != null) {
                                DownloadInfo info = new DownloadInfo();
                                info.url = m3u8Info.fileInfos.get(index).url;
                                info.fileName = "video.mp4";
                                info.headers = Plan.getPlan(id).getHeader();
                                TaskListView.this.listener.onM3U8MasterResolutionSelected(info);
                                getData();
                            }
                        }
                    });
                } else if (viewId == R.id.pause) {
                    DownloadManager.pause(TaskListView.this.getContext(), id);
                    getData();
                } else if (viewId == R.id.finish) {
                    DownloadManager.finish(TaskListView.this.getContext(), id);
                    getData();
                } else if (viewId == R.id.more) {
                    // The menu is rebuilt on each tap, and the switch below matches these exact
                    // label strings, so a renamed label must be renamed in both places.
                    List<String> labels = new LinkedList<>();
                    if (castEnable) {
                        String url = viewdata.getString("url");
                        // This is a substring test on the whole url, so ".mp4" inside a query
                        // string also enables casting.
                        if (url.contains(".m3u8") || url.contains(".mp4")) {
                            labels.add("Watch On TV");
                        }
                    }
                    labels.add("Copy Url");
                    labels.add("Share Url");
                    labels.add("Delete");
                    DialogUtil.popupMenu((Activity) TaskListView.this.getContext(), view, labels.toArray(new String[labels.size()]), new DialogUtil.OnPopupMenuItemClickListener() {
                        @Override
                        public void onSelect(int itemId, String label) {
                            // Dispatches on the label text rather than itemId, because the "Watch
                            // On TV" entry may be absent and that shifts positions.
                            switch (label) {
                                case "Copy Url":
                                    SystemUtil.copyToClipboard(TaskListView.this.getContext(), viewdata.getString("url"));
                                    Toast.makeText(context, "Copy Success", Toast.LENGTH_SHORT).show();
                                    break;
                                case "Share Url":
                                    SystemUtil.shareText(TaskListView.this.getContext(), "Share Url", viewdata.getString("url"));
                                    break;
                                case "Watch On TV": {
                                    if (TaskListView.this.listener != null) {
                                        String url = viewdata.getString("url");
                                        TaskListView.this.listener.onCast(url);
                                    }
                                    break;
                                }
                                case "Delete": {
                                    // Deletion runs only after the user confirms, and the list is
                                    // refreshed afterwards so the row disappears.
                                    DialogUtil.confirm((Activity) TaskListView.this.getContext(), "Delete this task?", new DialogUtil.OnConfirmListener() {
                                        @Override
                                        public void onConfirm(boolean confirm) {
                                            if (confirm) {
                                                DownloadManager.delete(TaskListView.this.getContext(), id);
                                                getData();
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Each call starts a new thread. Calling it twice without stopMonitor leaves two loops, and
     * both refresh until the flag is cleared.
     */
    public void startMonitor() {
        monitoring = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                while (monitoring) {
                    // getData touches the adapter, so this worker thread hands it to
                    // HandlerUtil.updateUI with the activity instead of calling it directly.
                    HandlerUtil.updateUI((Activity) TaskListView.this.getContext(), new HandlerUtil.Handle() {
                        @Override
                        public void updateUI() {
                            getData();
                        }
                    });
                    try {
                        // An interrupt is only logged. The loop ends only when monitoring becomes false.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        });
        // Minimum priority keeps the polling thread from competing with the download work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * The loop checks the flag only after each 1.5 s sleep, so it can run one more refresh after
     * this call.
     */
    public void stopMonitor() {
        monitoring = false;
    }

    /**
     * Discards every row and rebuilds them all from the current plans. Items are added without
     * notifying, and the adapter is notified once at the end so the list redraws a single time per
     * refresh.
     */
    public void getData() {
        list.getAdapter().clear(false);
        for (Plan plan : Plan.getPlanList()) {
            JSONObject item = new JSONObject();
            item.put("id", plan.getId());
            item.put("type", plan.type);
            item.put("url", plan.url);
            item.put("size", StringUtil.formatFileSize(plan.fileSize));
            item.put("status", plan.status);
            item.put("speed", StringUtil.formatFileSize(plan.speed) + " / s");
            item.put("progress", plan.progressText);
            item.put("canOperate", true);
            // A plan counts as encrypted when it has a non-empty m3u8EncryptMethod, and only then
            // is the info text added.
            item.put("isM3U8Encrypted", !StringUtil.isEmpty(plan.m3u8EncryptMethod));
            if (!StringUtil.isEmpty(plan.m3u8EncryptMethod)) {
                item.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }

            // Turns status into button flags. For example, Downloading enables only pause, Failed
            // enables only start, and Finish enables neither.
            switch (plan.status) {
                case Plan.Status_Finish:
                    item.put("isFinish", true);
                    item.put("canPause", false);
                    item.put("canStart", false);
                    break;
                case Plan.Status_Downloading:
                    item.put("isFinish", false);
                    item.put("canPause", true);
                    item.put("canStart", false);
                    break;
                case Plan.Status_Failed:
                    item.put("isFinish", false);
                    item.put("canPause", false);
                    item.put("canStart", true);
                    break;
                // Resolution means a master playlist is waiting for the user to pick a variant, so
                // only the resolution button is enabled and progress reads 100%.
                case Plan.Status_Resolution:
                    item.put("isFinish", false);
                    item.put("canPause", false);
                    item.put("canStart", false);
                    item.put("canResolution", true);
                    item.put("progress", "100%");
                    break;
                default:
                    item.put("isFinish", false);
                    item.put("canPause", false);
                    item.put("canStart", false);
                    break;
            }

            item.put("remark", plan.remark);
            // The remark appears only on failed plans that have a non-empty remark, such as the
            // one CommonTask stores from a failed download.
            item.put("showRemark", plan.status.equals(Plan.Status_Failed) && !StringUtil.isEmpty(plan.remark));

            // The plan type selects the row layout, and a plan whose type matches none of the
            // three cases gets no row.
            switch (plan.type) {
                case Plan.Type_Common:
                    list.addItem(item, R.layout.download_tasklist_common, false);
                    break;
                case Plan.Type_M3U8:
                    list.addItem(item, R.layout.download_tasklist_m3u8, false);
                    break;
                case Plan.Type_Live:
                    list.addItem(item, R.layout.download_tasklist_live, false);
                    break;
            }
        }
        list.getAdapter().notifyDataSetChanged();
    }

    public void setCastEnable(boolean flag) {
        castEnable = flag;
    }

    /**
     * The host implements this to handle casting a url and to start a new download for the
     * playlist variant the user chose.
     */
    public interface Listener {
        void onCast(String url);

        void onM3U8MasterResolutionSelected(DownloadInfo m3u8MasterDownloadInfo);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}

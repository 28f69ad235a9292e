/*
 * Downloads a plan's url as a plain file and then decides what the result is. start hands the
 * transfer to DownloadUtil, writing to downloadDir + "file", while a speed thread samples the file
 * size every 1.5 s into the shared progressInfo. When the download completes, small files are
 * checked for an #EXTM3U line. A master playlist is saved to video.json and reported with
 * onResolution, and any other playlist converts the plan to M3U8 or live and removes this task.
 * Any other file is inserted into MediaStore and recorded on the plan before onFinish. stop ends
 * speed sampling and pauses the transfer by its downloadId.
 */
package com.valretro.download.core;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.MediaStoreUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CommonTask extends Task {

    private final static String tag = CommonTask.class.getSimpleName();

    /**
     * A string from getDownloadDir that "file" and "video.json" are appended to directly.
     */
    private String downloadDir;                 // 下载文件夹路径
    /**
     * Returned by DownloadUtil.download in start and used by stop to pause that transfer.
     */
    private int downloadId;                 // 下载任务id
    private File downloadingFile;               // 正在下载的文件
    /**
     * Shared by the progress callback, the speed thread and getProgressInfo, so the field is final
     * and never replaced.
     */
    private final ProgressInfo progressInfo = new ProgressInfo();   // 进度信息
    /**
     * Volatile because callbacks and stop clear it while the speed thread reads it.
     */
    private volatile boolean monitorSpeed = false;  // 开始速度监控

    public CommonTask(DownloadService downloadService, long id) {
        super(downloadService, id);
        downloadDir = Task.getDownloadDir(this.getContext(), id);
    }

    @Override
    protected void start() {
        final Plan plan = Plan.getPlan(getId());
        // If the plan no longer exists, nothing is started and no callback ever runs.
        if (plan == null) return;

        // 下载文件
        downloadingFile = new File(downloadDir + "file");
        downloadId = DownloadUtil.download(getContext(), plan.url, plan.getHeader(), downloadingFile.getAbsolutePath(), false, false, new DownloadUtil.DownloadListener() {

            @Override
            public void onStart() {
                // 启动一条线程, 计算并设置速度, 每1.5秒刷新一次
                // 下载完成, 结束速度监控
                monitorSpeed = true;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A value of 0 means no baseline yet, so the first tick only records the
                        // size. Later ticks store the growth per 1.5 s, so going from 3,000,000 to
                        // 4,500,000 bytes sets the speed to 1,500,000.
                        long lastFileSize = 0;
                        while (monitorSpeed) {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                monitorSpeed = false;
                                break;
                            }
                            if (lastFileSize == 0) {
                                lastFileSize = downloadingFile.length();
                            } else {
                                long currentFileSize = downloadingFile.length();
                                long speed = currentFileSize - lastFileSize;
                                // When the file does not grow, the previous speed is kept and no
                                // progress update is pushed.
                                if (speed > 0) {
                                    progressInfo.setSpeed(speed);
                                    updateProgress();
                                }
                                lastFileSize = currentFileSize;
                            }
                        }
                        Log.d(tag, "速度监控线程死亡");
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

            @Override
            public void onProgress(long current, long length, int rate) {
                // Records the percentage and its text, so a rate of 42 gives "42%". Speed is left
                // to the sampling thread.
                progressInfo.setProgress(rate, rate + "%");
            }

            @Override
            public void onComplete() {
                // Stops the sampling thread, which exits after its current sleep ends.
                monitorSpeed = false;
                // 检测文件是否为m3u8
                boolean isM3U8 = false;
                try {
                    // Only files under 2 MiB (2,097,152 bytes) are checked, so anything larger is
                    // saved as an ordinary file.
                    if (downloadingFile.length() < 2097152) {
                        // Decoded leniently (bad bytes become U+FFFD), so a binary file is
                        // scanned too; FileUtils.readLines throws on malformed UTF-8.
                        List<String> lines = Arrays.asList(FileUtils.readFileToString(downloadingFile, "utf-8").split("\n"));
                        for (String line : lines) {
                            // Any line, not only the first, that starts with #EXTM3U after
                            // trimming and upper-casing marks the file as a playlist. Lines
                            // checked before a match are logged.
                            if (line.trim().toUpperCase().startsWith("#EXTM3U")) {
                                isM3U8 = true;
                                break;
                            }
                            Log.d(tag, line);
                        }
                    }
                } catch (IOException ex) {
                    onFail(ex);
                    return;
                }
                if (isM3U8) {
                    // 开启m3u8任务
                    // 当前任务已失效, 托管给下一任务
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String url = plan.url;
                                M3U8Info m3U8Info = new M3U8Info();
                                // The text is read before the downloaded file is deleted, and the
                                // original url is passed with it.
                                m3U8Info.load(url, FileUtils.readFileToString(downloadingFile, "utf-8"));
                                downloadingFile.delete();
                                // For a master playlist the variant list goes to video.json, which
                                // TaskListView reads for its resolution picker, and the plan stays
                                // with this task through onResolution.
                                if (m3U8Info.isMaster) {
                                    // m3u8 主文件
                                    FileUtils.writeStringToFile(new File(downloadDir + "video.json"), JSON.toJSONString(m3U8Info, true), "utf-8");
                                    onResolution();
                                } else {
                                    if (m3U8Info.isLive()) {
                                        // m3u8 直播
                                        Plan.change2Live(getId(), url);
                                    } else {
                                        // m3u8 文件
                                        Plan.change2M3U8(getId(), url);
                                        FileUtils.writeStringToFile(new File(downloadDir + "video.json"), JSON.toJSONString(m3U8Info, true), "utf-8");
                                    }
                                    // Runs after the plan's type has been changed. Live plans get
                                    // no video.json, and M3U8 plans have theirs written first.
                                    downloadService.removeTask(getId(), true, false);
                                }
                            } catch (IOException ex) {
                                Log.d(tag, "解析m3u8错误:" + plan.url);
                                onFail(ex);
                            }
                        }
                    }).start();
                } else {
                    // 文件不存在, 下载失败
                    if (!downloadingFile.exists()) {
                        onFail(null);
                        return;
                    }
                    // 保存
                    String targetFileName = Plan.createTargetFileName(getId());
                    Uri uri;
                    try {
                        uri = MediaStoreUtil.insertDownload(getContext(), downloadingFile, targetFileName);
                    } catch (IOException ex) {
                        onFail(ex);
                        return;
                    }
                    Plan.updateTarget(getId(), uri.toString(), targetFileName, downloadingFile.length());
                    onFinish();
                }
            }

            @Override
            public void onFailed(int errorCode, String remark) {
                // A non-empty remark is saved on the plan so the list can show why the download
                // failed.
                if (!StringUtil.isEmpty(remark)) {
                    Plan.updateRemark(getId(), remark);
                }
                onFail(null);
            }
        });
    }

    @Override
    protected void stop() {
        // The flag is cleared first so sampling stops even if pausing the transfer does nothing.
        monitorSpeed = false;
        DownloadUtil.downloadManager.pause(downloadId);
    }

    @Override
    protected ProgressInfo getProgressInfo() {
        return this.progressInfo;
    }
}

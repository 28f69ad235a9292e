/*
 * Records a live HLS stream. A background thread re-reads the plan's playlist, appends each
 * segment not seen before to video.json in the download directory, and hands it to a five-thread
 * pool that saves it as an md5-named "_ts" file. The running flag and the identity of threadPool
 * tell the poller when to quit, and stop() ends both. Progress is only the byte total of saved
 * segments. finish(), reached from the service or when the playlist reports ENDLIST, merges the
 * saved segments in log order.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.common.statistics.StatisticsUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class LiveTask extends Task {
    private static final String tag = LiveTask.class.getSimpleName();
    /**
     * The percent stays 0; only the size text changes.
     */
    private ProgressInfo progressInfo = new ProgressInfo();
    private String downloadDir;
    /**
     * Bytes of completed segment files, rebuilt from disk on each start.
     */
    private long downloadSize = 0L;
    private volatile boolean running = false;
    private volatile ExecutorService threadPool;

    public LiveTask(DownloadService service, long planId) {
        super(service, planId);
        this.downloadDir = getDownloadDir(getContext(), planId);
    }

    private synchronized long getDownloadedSize() {
        return downloadSize;
    }

    private synchronized void addDownloadSize(long size) {
        downloadSize += size;
    }

    @Override
    protected synchronized void start() {
        if (Plan.getPlan(getId()) == null) return;

        // Segments from earlier runs are already on disk and are counted here. That is why
        // onTsDownloadComplete is given 0 for a segment whose file already exists.
        downloadSize = 0;
        for (File file : new File(downloadDir).listFiles()) {
            if (!file.getName().endsWith("_ts")) {
                continue;
            }
            addDownloadSize(file.length());
        }

        running = true;
        threadPool = Executors.newFixedThreadPool(5);
        // The polling thread belongs to this pool: once stop() ends it, the thread ends too, even
        // if start() has run again meanwhile.
        final ExecutorService pool = threadPool;
        Log.d(tag, "开始下载");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Seeding the seen set from video.json means segments logged by an earlier run are
                // skipped by the loop and not queued again.
                Set<String> loggedUrls = new HashSet<>();
                File segmentLogFile = new File(downloadDir + "video.json");
                if (segmentLogFile.exists()) {
                    try {
                        for (String json : FileUtils.readLines(segmentLogFile, "utf-8")) {
                            if (StringUtil.isEmpty(json)) {
                                continue;
                            }
                            loggedUrls.add((JSON.parseObject(json, M3U8Info.FileInfo.class)).url);
                        }
                    } catch (IOException e) {
                        onFail(e);
                        return;
                    }
                }

                // The plan is read once, and each poll reloads the playlist from its url.
                Plan plan = Plan.getPlan(getId());

                while (isRunning() && pool == threadPool) {
                    M3U8Info m3U8Info = new M3U8Info();
                    int delay = 0;
                    try {
                        m3U8Info.load(plan.url);

                        for (M3U8Info.FileInfo fileInfo : m3U8Info.fileInfos) {
                            String url = fileInfo.url;

                            if (loggedUrls.contains(url)) {
                                continue;
                            }

                            // The log line is written before the segment is queued, so video.json
                            // keeps playlist order, which finish() uses as the merge order.
                            FileUtils.writeStringToFile(segmentLogFile, JSON.toJSONString(fileInfo) + "\n", "utf-8", true);
                            loggedUrls.add(url);


                            Runnable tsDownloader = new TsDownloader(LiveTask.this, url, getTsDownloadPath(url));
                            if (threadPool != null) {
                                threadPool.submit(tsDownloader);
                            }
                            // delay ends up as the duration of the last new segment in this poll.
                            delay = fileInfo.getDuration();
                            Log.d(tag, "下载ts:" + url);
                        }
                        // ENDLIST means the stream is over, so the segments are merged and polling
                        // ends. The segments queued above finish first, unless stop() (or a
                        // finish) ends this pool meanwhile.
                        if (m3U8Info.EXT_X_ENDLIST) {
                            pool.shutdown();
                            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                            if (pool == threadPool) {
                                finish();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // A failed poll is reported and retried after the sleep below instead of
                        // ending the recording.
                        StatisticsUtil.reportError(getContext(), e);
                    }
                    try {
                        // Waits 70% of a segment length in ms. A last segment of 6 s sleeps 4200
                        // ms; with no new segment, a target duration of 10 s gives 7000 ms.
                        if (delay > 0) {
                            Thread.sleep(delay * 700);
                        } else {
                            Thread.sleep(m3U8Info.EXT_X_TARGETDURATION * 700);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the polling loop and marks the task as not running.
                        running = false;
                        break;
                    }
                }
                Log.d(tag, "直播下载结束");
            }
        }).start();
    }

    @Override
    protected synchronized void stop() {
        running = false;
        if (threadPool != null) {
            // shutdownNow interrupts segment downloads in progress. The polling thread sees running ==
            // false at its next check.
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    @Override
    protected ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * The name is the md5 of the segment url, so the same url maps to the same file across
     * restarts.
     */
    private String getTsDownloadPath(String url) {
        return downloadDir + StringUtil.md5(url) + "_ts";
    }

    private synchronized boolean isRunning() {
        return running;
    }

    public synchronized void finish() {
        // stop() runs first so no new segments are saved while the log is read.
        stop();
        try {
            List<M3U8Info.FileInfo> fileinfos = new LinkedList<>();
            File file = new File(downloadDir + "video.json");
            for (String json : FileUtils.readLines(file, "utf-8")) {
                if (StringUtil.isEmpty(json)) {
                    continue;
                }
                M3U8Info.FileInfo fileInfo = JSON.parseObject(json, M3U8Info.FileInfo.class);
                File targetFile = new File(getTsDownloadPath(fileInfo.url));
                // Segments that were logged but have no saved file are left out of the merge.
                if (!targetFile.exists()) continue;
                fileInfo.file = targetFile;
                fileinfos.add(fileInfo);
            }
            Log.d(tag, "下载完成开始合并");
            // M3U8Util.merge receives the segments in the order they were logged.
            M3U8Util.merge(getContext(), this, null, fileinfos);
        } catch (Exception e) {
            onFail(e);
        }
    }

    private synchronized void onTsDownloadComplete(TsDownloader tsDownloader, boolean success, long size) {
        // Failures and zero-size reports leave the byte count unchanged.
        if (success && size > 0) {
            addDownloadSize(size);
            progressInfo.setProgress(0, StringUtil.formatFileSize(getDownloadedSize()));
            updateProgress();
        }
    }

    private static class TsDownloader implements Runnable {
        private LiveTask liveTask;
        private String url;
        private String target;

        public TsDownloader(LiveTask liveTask, String url, String target) {
            this.liveTask = liveTask;
            this.url = url;
            this.target = target;
        }

        @Override
        public void run() {
            if (new File(target).exists()) {
                liveTask.onTsDownloadComplete(this, true, 0);
                return;
            }
            // The download goes to a "_downloading" file and is renamed only when done, so a "_ts"
            // name means a complete segment to start() and finish().
            String tmp = target + "_downloading";
            File file = new File(tmp);
            if (file.exists()) {
                file.delete();
            }
            try {
                DownloadUtil.downloadFile(url, tmp);
                // If the plan was deleted during the download, the file is discarded rather than
                // counted.
                if (Plan.getPlan(liveTask.getId()) != null) {
                    long fileSize = file.length();
                    file.renameTo(new File(target));
                    liveTask.onTsDownloadComplete(this, true, fileSize);
                } else {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                liveTask.onTsDownloadComplete(this, false, 0);
            }
        }
    }
}

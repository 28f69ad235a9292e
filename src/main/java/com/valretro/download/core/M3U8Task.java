/*
 * Downloads the segments of an HLS media playlist into one file per segment, then hands them to
 * M3U8Util.merge. start() loads the playlist once into video.json in the task's download directory
 * and reuses that file on later runs. Segments whose final file already exists count as done; the
 * rest go to a fixed thread pool as TsDownloader runnables. Each downloader reports to
 * onTsDownloadComplete, which retries failures and calls checkFinish; once every segment is
 * accounted for, checkFinish stops the pool and starts the merge. A low-priority monitor thread
 * samples downloadedBytes every 1.5 s to publish progress and speed, and the pool's identity tells
 * the current run from stopped ones.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.UriUtil;
import com.valretro.download.api.DownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class M3U8Task extends Task {
    private static final String tag = M3U8Task.class.getSimpleName();

    /**
     * Directory for video.json and the segment files; paths are formed by appending names to it
     * directly.
     */
    private final String downloadDir;
    /**
     * Pool of the current run, or null once stopped. It is volatile because downloaders read it
     * outside the task lock to tell whether their run is still current.
     */
    private volatile ExecutorService threadPool;
    /**
     * Playlist of the current run, assigned on the start thread from video.json; it is read by the
     * monitor and under the task lock.
     */
    private M3U8Info m3u8Info;
    /**
     * Downloaders counted as finished. Its size, compared with the playlist's segment count,
     * decides when to merge and what progress shows. It is a Vector because the monitor reads its
     * size without the task lock.
     */
    private final Vector<TsDownloader> tsTaskFinishList = new Vector<>();
    private final ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Bytes read by all downloaders in this run, including attempts that later failed; the
     * accessors below guard it with the task lock.
     */
    private long downloadedBytes = 0;
    /**
     * Keeps the monitor loop running; it is cleared by stop() or by an interrupt of the monitor.
     */
    private volatile boolean monitorSpeed = false;

    public M3U8Task(DownloadService service, long planId) {
        super(service, planId);
        this.downloadDir = getDownloadDir(getContext(), getId());
    }

    /**
     * Resets the byte count and the finished list, then does all loading and scheduling on a new
     * thread so the caller returns at once. Does nothing if the plan row no longer exists.
     */
    @Override
    protected synchronized void start() {
        Plan plan = Plan.getPlan(getId());
        if (plan == null) {
            return;
        }

        downloadedBytes = 0;
        tsTaskFinishList.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cached playlist: once it is written, later runs, resumes included, skip
                    // fetching and parsing the playlist again.
                    File m3u8InfoFile = new File(downloadDir + "video.json");
                    if (m3u8InfoFile.exists() == false) {
                        Plan plan = Plan.getPlan(getId());

                        M3U8Info m3u8Info = new M3U8Info();
                        // An http or https url is fetched and parsed directly; anything else is
                        // treated as a content URI whose text is the playlist, loaded with an
                        // empty base url.
                        if (plan.url.startsWith("http")) {
                            m3u8Info.load(plan.url);
                        } else {
                            m3u8Info.load("", FileUtil.readUriToString(getContext(), UriUtil.parse(plan.url)));
                        }

                        FileUtils.writeStringToFile(m3u8InfoFile, JSON.toJSONString(m3u8Info, true), "utf-8");
                    } else {
                        Log.d(tag, "本地video.json已经存在");
                    }

                    // Both branches read the file back, so the task always works on the form
                    // stored in video.json.
                    String json = FileUtils.readFileToString(m3u8InfoFile, "utf-8");
                    m3u8Info = JSON.parseObject(json, M3U8Info.class);
                    Log.d(tag, "m3u8加载完成");

                    // A master playlist lists variant streams, not segments: as in CommonTask, the
                    // user picks one from video.json.
                    if (m3u8Info.isMaster) {
                        onResolution();
                        return;
                    }

                    // The method is stored upper-cased on the plan. Only AES-128 goes on, and only
                    // when DownloadManager.isPro() is true; any other case ends the task with a
                    // remark.
                    if (m3u8Info.isEncrypted && StringUtil.isEmpty(m3u8Info.encryptedMETHOD) == false) {
                        String encryptMethod = m3u8Info.encryptedMETHOD.toUpperCase();
                        Plan.updateM3U8EncryptMethod(getId(), encryptMethod);

                        if (encryptMethod.equals("AES-128") == false) {
                            Plan.updateRemark(getId(), "unsupport " + encryptMethod + " encrypted m3u8");
                            onFail(null);
                            return;
                        }

                        if (DownloadManager.isPro() == false) {
                            Plan.updateRemark(getId(), "only pro version allow to download encrypted m3u8");
                            onFail(null);
                            return;
                        }
                    }

                    // Pool size comes from DownloadManager.getM3U8Threads(). Each run gets a fresh
                    // pool, and stale downloaders are detected by comparing against it.
                    int threads = DownloadManager.getM3U8Threads();
                    threadPool = Executors.newFixedThreadPool(threads);
                    // Set before any segment is submitted, so a merge that stop()s the task first
                    // also ends the monitor started below.
                    monitorSpeed = true;

                    for (M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                        // A segment's file name is the md5 of its url, so a restart finds the same
                        // file again.
                        String target = getTsDownloadPath(fileInfo.url);
                        TsDownloader downloader = new TsDownloader(M3U8Task.this, fileInfo.url, target, threadPool);

                        File tsFile = new File(target);
                        // A file exists under this name only after a completed download was
                        // renamed, so it counts as done without a request.
                        if (tsFile.exists() == true) {
                            tsTaskFinishList.add(downloader);
                            Log.d(tag, "下载任务已完成:" + fileInfo.url);
                        } else {
                            threadPool.submit(downloader);
                            Log.d(tag, "提交下载任务:" + fileInfo.url);
                        }
                    }

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long lastDownloadedBytes = 0;
                            while (true) {
                                if (monitorSpeed == false) {
                                    break;
                                }

                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    Log.d(tag, "监控下载被中断");
                                    monitorSpeed = false;
                                    break;
                                }

                                // While the baseline is 0, a tick only records the current count
                                // and publishes nothing.
                                if (lastDownloadedBytes == 0) {
                                    lastDownloadedBytes = getDownloadedBytes();
                                    continue;
                                }

                                long curDownloadBytes = getDownloadedBytes();
                                long addBytes = curDownloadBytes - lastDownloadedBytes;
                                // Progress counts finished segments, not bytes, and speed is the
                                // byte gain over one tick of about 1.5 s. For example, 7 of 9
                                // segments done gives 7 * 100 / 9 = 77 and the text "7 / 9". A
                                // tick with no new bytes publishes nothing.
                                if (addBytes > 0) {
                                    int finishCount = tsTaskFinishList.size();
                                    int totalCount = m3u8Info.fileInfos.size();
                                    int progress = finishCount * 100 / totalCount;
                                    progressInfo.setProgress(progress, finishCount + " / " + totalCount);
                                    progressInfo.setSpeed(addBytes);
                                    updateProgress();
                                }

                                lastDownloadedBytes = curDownloadBytes;
                            }

                            Log.d(tag, "监控下载停止");
                        }
                    });
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                    Log.d(tag, "监控下载开始");

                    // Covers the case where every segment already existed or the playlist has
                    // none: no downloader will report, so this check alone starts the merge.
                    checkFinish();

                } catch (Exception e) {
                    // Any exception while loading the playlist, writing video.json or scheduling
                    // segments ends the task through onFail.
                    onFail(e);
                }
            }
        }).start();
    }

    @Override
    protected ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * shutdownNow interrupts running downloads, though not one blocked in a read. Clearing
     * threadPool makes such a downloader of this pool rename no file and report nothing.
     */
    @Override
    protected synchronized void stop() {
        // Cleared first so the monitor exits at its next tick.
        monitorSpeed = false;

        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    /**
     * Final path of a segment; TsDownloader writes to this path plus "_downloading" and renames
     * the file on success.
     */
    private String getTsDownloadPath(String url) {
        return this.downloadDir + StringUtil.md5(url) + "_ts";
    }

    /**
     * Runs under the task lock, alongside onTsDownloadComplete. stop() ends downloads and the
     * monitor before the merge begins; it also clears threadPool, so the merge runs once, not
     * again from the start thread's own check nor after a pause.
     */
    private synchronized void checkFinish() {
        if (threadPool != null && this.tsTaskFinishList.size() >= this.m3u8Info.fileInfos.size()) {
            this.stop();

            List<M3U8Info.FileInfo> fileList = new LinkedList<>();
            // Only segments with a file on disk are merged. A segment counted as finished without
            // a file, after a not-found or protocol error, is left out. Each kept entry gets its
            // file set for M3U8Util.write.
            for (M3U8Info.FileInfo fileInfo : this.m3u8Info.fileInfos) {
                File file = new File(getTsDownloadPath(fileInfo.url));
                if (file.exists() == true) {
                    fileInfo.file = file;
                    fileList.add(fileInfo);
                }
            }

            Log.d(tag, "下载完成开始合并");
            // merge writes the output on a thread of its own, so this returns without waiting for
            // the file.
            M3U8Util.merge(getContext(), this, this.m3u8Info, fileList);
        }
    }

    /**
     * Called from downloader threads; synchronized so the finished list, the retry count and the
     * merge check all change under the task lock.
     */
    private synchronized void onTsDownloadComplete(TsDownloader downloader, boolean success) {
        // A downloader of a stopped pool counts for no later run of this task.
        if (downloader.pool != threadPool) {
            return;
        }
        if (success == true) {
            tsTaskFinishList.add(downloader);
            checkFinish();
        } else {
            /**
             * 未完成并且线程池未被中断，则重新加入线程池（重试机制）
             */
            if (threadPool != null) {
                // A failed segment is tried three times in all, unless stop() clears the pool
                // first; then the task fails, and a restart resumes from the finished segments.
                if (++downloader.failures < 3) {
                    threadPool.submit(downloader);
                } else {
                    onFail(null);
                }
            }
        }
    }

    /**
     * Downloader threads add to this count while the monitor thread reads it, both under the task
     * lock.
     */
    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private synchronized void addDownloadedBytes(long addBytes) {
        downloadedBytes += addBytes;
    }

    /**
     * Downloads one segment url to target on pool. Every outcome is reported back through
     * onTsDownloadComplete.
     */
    private static class TsDownloader implements Runnable {
        private String url;
        private String target;
        private M3U8Task m3u8Task;
        /**
         * The run this downloader belongs to, compared with the task's current pool; failures
         * counts failed attempts and is changed only under the task lock.
         */
        private ExecutorService pool;
        private int failures = 0;

        public TsDownloader(M3U8Task m3u8Task, String url, String target, ExecutorService pool) {
            this.m3u8Task = m3u8Task;
            this.url = url;
            this.target = target;
            this.pool = pool;
        }

        public void run() {
            InputStream input = null;
            FileOutputStream out = null;
            // Leftovers from an interrupted attempt are removed, so each attempt writes from the
            // start.
            File tmpFile = new File(this.target + "_downloading");
            if (tmpFile.exists() == true) {
                tmpFile.delete();
            }

            try {
                URL remoteUrl = new URL(this.url);
                URLConnection connection = remoteUrl.openConnection();

                // Allows 15 s to connect and 15 s per read. A timeout raises an IOException that
                // takes the retry path.
                int CONNECTION_TIMEOUT = 15000;
                int READ_TIMEOUT = 15000;
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.connect();

                input = connection.getInputStream();
                out = new FileOutputStream(tmpFile);

                int len;
                // 1 MiB buffer. The byte count grows with each read, so the monitor sees partial
                // progress within a segment.
                byte[] bytes = new byte[1024 * 1024 * 1];
                while ((len = input.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                    m3u8Task.addDownloadedBytes(len);
                }
                out.flush();
                // Once stop() ended this pool, the "_downloading" file may be a later run's.
                if (pool != m3u8Task.threadPool) {
                    return;
                }
                // The rename marks the segment done for this run and any later one.
                tmpFile.renameTo(new File(this.target));

                m3u8Task.onTsDownloadComplete(this, true);
            } catch (IOException e) {
                // FileNotFoundException, which HttpURLConnection raises for a 404, and
                // ProtocolException count as finished with no file, so they are not retried.
                // checkFinish then leaves the segment out of the merge.
                if (e instanceof FileNotFoundException || e instanceof ProtocolException) {
                    m3u8Task.onTsDownloadComplete(this, true);
                } else {
                    e.printStackTrace();
                    // Other I/O errors, timeouts among them, take the retry path.
                    m3u8Task.onTsDownloadComplete(this, false);
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}

/*
 * Fetches remote content in three ways. The first is a queued background download through one
 * shared ThinDownloadManager, which reports start, progress, completion and failure to a listener.
 * The second is a blocking read of a whole response into a string, and the third is a blocking
 * copy of a response into a file. The queued and string variants send the caller's headers plus a
 * fixed mobile-browser User-Agent, which replaces any User-Agent the caller gave. The two blocking
 * methods throw IOException and, on Android, must run off the main thread.
 */
package com.valretro.common.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtil {

    private static final String tag = "DownloadUtil";

    /**
     * Every call to download queues its request on this one instance, and the returned ids refer
     * to requests on it.
     */
    public static final ThinDownloadManager downloadManager = new ThinDownloadManager();


    public static final String Default_Android_UA = "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36";


    /**
     * onProgress takes downloaded bytes first, then total bytes, then the manager's progress
     * value.
     */
    public interface DownloadListener {

        void onStart();

        void onFailed(int code, String msg);

        void onProgress(long downloadedBytes, long totalBytes, int progress);

        void onComplete();

    }

    /**
     * 下载文件.
     *
     * @param context       上下文
     * @param url           文件 URL 地址
     * @param header        HTTP 请求头
     * @param targetPath    下载保存文件路径
     * @param overrideFile  覆盖原目标文件存在的
     * @param deleteFailure 下载失败时删除目标文件
     * @param listener      事件监听器
     * @return 返回下载编号
     */
    public static int download(Context context, String url, Map<String, String> header, String targetPath, boolean overrideFile, boolean deleteFailure, DownloadListener listener) {
        File targetFile = new File(targetPath);
        // With overrideFile set, an existing target is deleted before the request is queued.
        // Without the flag, the file is left for the manager to handle.
        if (overrideFile) {
            if (targetFile.exists()) targetFile.delete();
        }

        Uri downloadUri = Uri.parse(url);
        Uri destinationUri = Uri.parse(targetFile.getAbsolutePath());
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri);
        downloadRequest.setDownloadResumable(true);// 设置断点续传
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy());
        downloadRequest.setDestinationURI(destinationUri);

        // 设置 User-Agent
        if (header == null) header = new HashMap<>();
        // When the caller passes a map, the User-Agent is put into that map itself, so the map
        // keeps this entry after the call returns.
        header.put("User-Agent", Default_Android_UA);

        for (String key : header.keySet()) {
            String value = header.get(key);
            downloadRequest.addCustomHeader(key, value);
        }
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH);
        downloadRequest.setDownloadContext(context);


        downloadRequest.setStatusListener(new DownloadStatusListenerV1() {
            @Override
            public void onDownloadComplete(DownloadRequest downloadRequest) {
                listener.onComplete();
                Log.d(tag, "下载成功");
            }

            @Override
            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                // With deleteFailure set, whatever part of the file was written is removed before
                // the listener hears of the failure.
                File targetFile = new File(targetPath);
                if (deleteFailure && targetFile.exists()) targetFile.delete();

                Log.d(tag, "下载失败: code = " + errorCode + ", msg = " + errorMessage);

                listener.onFailed(errorCode, errorMessage);
            }

            @Override
            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                // The manager passes totalBytes before downloadedBytes; they are swapped here to
                // match the listener's order.
                listener.onProgress(downloadedBytes, totalBytes, progress);
            }
        });

        //listener需要放置在add之前, 否则如果下载比较快, 进度永远是0下去了
        int downloadId = downloadManager.add(downloadRequest);
        // onStart is called only after the request has been queued.
        listener.onStart();


        // Logs the url, the headers (User-Agent included) and the path as indented JSON.
        JSONObject msgJson = new JSONObject();
        msgJson.put("url", url);
        msgJson.put("header", header);
        msgJson.put("targetPath", targetPath);
        Log.d(tag, "下载文件: \n" + JSON.toJSONString(msgJson, true));

        return downloadId;
    }


    public static class NetFile {

        public String content;

        public String url;

    }


    /**
     * 获取网络页面内容.
     *
     * @param url    URL
     * @param header HTTP 请求头
     * @return 返回页面内容
     */
    public static NetFile getNetFile(String url, Map<String, String> header) throws IOException {
        // The URL is trimmed, so leading or trailing whitespace does not make URL parsing fail.
        URL jUrl = new URL(url.trim());
        HttpURLConnection conn = (HttpURLConnection) jUrl.openConnection();
        conn.setConnectTimeout(10 * 1000);// 设置连接主机超时时间为10秒
        conn.setReadTimeout(10 * 1000);// 设置从主机读取数据超时时间为10秒
        // 设置 User-Agent
        if (header == null) header = new HashMap<>();
        header.put("User-Agent", Default_Android_UA);
        for (String key : header.keySet()) {
            String value = header.get(key);
            conn.setRequestProperty(key, value);
        }

        InputStream inputStream = null;
        try {
            NetFile netFile = new NetFile();
            inputStream = conn.getInputStream();
            byte[] data = readInputStream(inputStream);
            // The body is always decoded as UTF-8, whatever charset the server declares.
            netFile.content = new String(data, "utf-8");
            // Read after the body, getURL gives the address that finally answered, which differs
            // from url when a redirect was followed.
            netFile.url = conn.getURL().toString();
            return netFile;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }


    /**
     * 下载文件到保存路径.
     *
     * @param url        URL
     * @param targetPath 保存路径
     * @throws IOException
     */
    public static void downloadFile(String url, String targetPath) throws IOException {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // This variant sends no extra headers and waits up to 30 seconds for the connection
            // and for each read.
            URL downloadUrl = new URL(url);
            URLConnection urlConnection = downloadUrl.openConnection();
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            // FileOutputStream truncates any existing file at targetPath before writing.
            fileOutputStream = new FileOutputStream(targetPath);
            byte[] b = new byte[1024 * 1024];//缓存1M
            int len;
            while ((len = inputStream.read(b)) != -1) {
                fileOutputStream.write(b, 0, len);
            }
            fileOutputStream.flush();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }


    /**
     * Reads to the end of the stream in chunks of up to 1 MiB and holds the whole body in memory.
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024 * 1024];//缓存1M
        int len = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }


}

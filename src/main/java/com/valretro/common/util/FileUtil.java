/*
 * Static helpers for local files: deleting, copying, measuring and recursively deleting paths,
 * reading UTF-8 text from app assets or a content Uri, and mapping between file extensions and
 * MIME types. The extension table is filled once in the static initializer and shared by
 * getMIMEType and getExtention, which look it up in opposite directions. Keys are stored lower
 * case with their leading dot, so each lookup normalizes its input to that form first.
 */
package com.valretro.common.util;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件操作工具类
 */
public class FileUtil {

    /**
     * Keys are lower-case extensions with the dot, such as ".mp4"; values are MIME types. Only the
     * static block writes to the map; the two lookup methods read it.
     */
    private static final Map<String, String> MimeType = new HashMap<>();

    static {
        // 安装包
        MimeType.put(".apk", "application/vnd.android.package-archive");

        // 压缩包
        MimeType.put(".pdf", "application/pdf");
        MimeType.put(".zip", "application/zip");
        MimeType.put(".rar", "application/x-rar-compressed");
        MimeType.put(".tar", "application/x-tar");
        MimeType.put(".gz", "application/x-gzip");
        MimeType.put(".jar", "application/java-archive");
        MimeType.put(".7z", "application/x-7z-compressed");
        MimeType.put(".dll", "application/x-msdownload");
        MimeType.put(".exe", "application/octet-stream");

        // office 办公文档
        MimeType.put(".doc", "application/msword");
        MimeType.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MimeType.put(".xls", "application/vnd.ms-excel");
        MimeType.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MimeType.put(".ppt", "application/vnd.ms-powerpoint");
        MimeType.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");

        // 图片
        MimeType.put(".gif", "image/gif");
        MimeType.put(".jpg", "image/jpeg");
        MimeType.put(".jpeg", "image/jpeg");
        MimeType.put(".png", "image/png");
        MimeType.put(".svg", "image/svg+xml");

        // 视频
        MimeType.put(".3gp", "video/3gpp");
        MimeType.put(".m3u", "audio/x-mpegurl");
        MimeType.put(".m3u8", "application/x-mpegurl");
        MimeType.put(".mp4", "video/mp4");
        MimeType.put(".mpeg", "video/mpeg");
        MimeType.put(".avi", "video/x-msvideo");
        MimeType.put(".ts", "video/mp2t");
        MimeType.put(".mkv", "video/x-matroska");
        MimeType.put(".webm", "video/webm");
        MimeType.put(".rmvb", "audio/x-pn-realaudio");  //realplayer
        MimeType.put(".flv", "video/x-flv");

        // 音频
        MimeType.put(".aac", "audio/aac");
        MimeType.put(".aacp", "audio/aacp");
        MimeType.put(".ogg", "audio/ogg");
        MimeType.put(".mp3", "audio/mpeg");
        MimeType.put(".flac", "audio/flac");
        MimeType.put(".wav", "audio/x-wav");
        MimeType.put(".wma", "audio/x-ms-wma");

        // 文本文档
        MimeType.put(".xml", "text/plain");
        MimeType.put(".html", "text/html");
        MimeType.put(".txt", "text/plain");
        MimeType.put(".sh", "text/plain");
        MimeType.put(".log", "text/plain");
        MimeType.put(".css", "text/css");
        MimeType.put(".js", "application/x-javascript");
        MimeType.put(".json", "application/json");
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String path){
        // A missing path is skipped, and the result of delete is ignored, so the caller cannot
        // tell whether removal happened; a non-empty directory is left in place.
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * 拷贝文件
     */
    public static void copyFile(String src,String dest,boolean overwrite) throws IOException{
        File fromFile = new File(src);
        File toFile = new File(dest);

        // An existing destination is deleted first when overwrite is true, otherwise the method
        // returns without copying anything. A new destination gets its missing parent directories
        // created.
        if(toFile.exists()){
            if(overwrite){
                toFile.delete();
            }else{
                return;
            }
        }else{
            if(!toFile.getParentFile().exists()){
                toFile.getParentFile().mkdirs();
            }
        }

        InputStream is = null;
        OutputStream os = null;
        try{
            is = new FileInputStream(fromFile);
            os = new FileOutputStream(toFile);
            // Copies in 128 KiB chunks (1024*128 = 131072 bytes); each pass writes only the len
            // bytes actually read, so a short final chunk is not padded.
            byte[] buffer = new byte[1024*128];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        }finally {
            // Runs whether or not the copy failed, so the streams opened so far are closed; an
            // IOException from the copy still reaches the caller.
            if(os!=null)os.close();
            if(is!=null)is.close();
        }
    }

    /**
     * 获取指定目录大小
     */
    public static long getDirSize(File dir) {
        // Recurses through the tree and sums File.length of each regular file; directories add
        // nothing themselves. A missing path or an unlistable directory (listFiles null) counts as
        // 0. Example: a folder holding a 100-byte file and a subfolder with a 50-byte file gives
        // 100 + 50 = 150.
        long size = 0;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File file : children) {
                        size += getDirSize(file);
                    }
                }
            } else {
                size += dir.length();
            }
        }
        return size;
    }

    /**
     * 递归删除指定目录
     */
    public static void deleteDir(File dir) {
        // Children are deleted depth first because File.delete fails on a non-empty directory;
        // only then can the final delete of dir succeed. A plain file is simply deleted. Failures
        // are not reported.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            if (files != null) {
                for (File child : files) {
                    deleteDir(child);
                }
            }
        }
        dir.delete();
    }

    /**
     * 获取Assets资源文件
     */
    public static String readAssetsFileToString(Context context, String filename) {
        InputStream dataStream = null;
        try {
            // Any failure while opening, reading or decoding, such as an unknown asset name, is
            // wrapped in a RuntimeException, so callers handle no checked exception.
            dataStream = context.getResources().getAssets().open(filename);

            int len = dataStream.available();
            byte[] data = new byte[len];
            dataStream.read(data);
            return new String(data, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (dataStream != null) {
                try {
                    // A failure while closing is wrapped the same way.
                    dataStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 通过uri读取内容
     */
    public static String readUriToString(Context context, Uri uri) throws IOException {
        InputStream dataStream = null;
        try {
            // Unlike the assets reader, IO failures reach the caller as IOException; the stream is
            // closed in finally whether or not reading succeeded.
            dataStream = context.getContentResolver().openInputStream(uri);
            // Read to the end: available() and one read may give only part of a pipe or provider stream.
            byte[] data = IOUtils.toByteArray(dataStream);
            return new String(data, "utf-8");
        } finally {
            if (dataStream != null) {
                dataStream.close();
            }
        }
    }

    /**
     * 获取mimetype
     */
    public static String getMIMEType(String fileName){
        int index = fileName.lastIndexOf(".");
        if(index < 0){
            return "*/*";
        }

        fileName = fileName.substring(index, fileName.length()).toLowerCase();
        String type = MimeType.get(fileName.toLowerCase());
        if(type!=null){
            return type;
        }
        return "*/*";
    }

    /**
     * 根据mimetype获取后缀
     */
    public static String getExtention(String mimetype){
        // Empty input gives null, as does a type with no table entry; a match returns the key with
        // its leading dot, such as ".mp4".
        if(StringUtil.isEmpty(mimetype)){
            return null;
        }
        // Compares the type before any ";" parameters, so "video/mp4; codecs=avc1" still yields
        // ".mp4" and "audio/aacp" does not yield ".aac". Several keys share one type, such as
        // text/plain for .xml, .txt, .sh and .log, and HashMap order decides which of them is returned.
        for (String key: MimeType.keySet()) {
            if(mimetype.split(";")[0].trim().toLowerCase().equals(MimeType.get(key).toLowerCase())){
                return key;
            }
        }
        return null;
    }
}

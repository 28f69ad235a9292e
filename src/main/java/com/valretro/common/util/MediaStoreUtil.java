/*
 * Copies local files into the shared media collections for images, video, audio and downloads
 * through the ContentResolver, and reads column values back from a content Uri. The insert methods
 * build ContentValues from the file name, its type from FileUtil.getMIMEType and its length, then
 * pass them to write, which creates the row and streams the file's bytes into it. Below Android Q,
 * downloads bypass MediaStore and are copied straight into the public Downloads directory with
 * FileUtil.copyFile.
 */
package com.valretro.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 系统媒体库写入操作工具类
 */
public class MediaStoreUtil {

    /**
     * 插入图片到图库
     */
    public static Uri insertImage(Context context,File file) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, FileUtil.getMIMEType(file.getName()));
        values.put(MediaStore.Images.Media.SIZE, file.length());

        return write(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, file);
    }

    /**
     * 插入视频到相册
     */
    public static Uri insertVideo(Context context,File file) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, FileUtil.getMIMEType(file.getName()));
        values.put(MediaStore.Video.Media.SIZE, file.length());

        return write(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, file);
    }

    /**
     * 插入音频到手机
     */
    public static Uri insertAudio(Context context,File file) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.TITLE, file.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, FileUtil.getMIMEType(file.getName()));
        values.put(MediaStore.Audio.Media.SIZE, file.length());

        return write(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, file);
    }


    /**
     * 插入文件到download目录
     */
    public static Uri insertDownload(Context context,File file,String name) throws IOException {
        // MediaStore.Downloads exists only from API 29 (Q), so older versions write to a file path
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            ContentValues values = new ContentValues();
            // Name, title and type come from the name argument rather than the source file, so the
            // download can be saved under another name; the size still comes from file.
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.TITLE, name);
            values.put(MediaStore.Downloads.MIME_TYPE, FileUtil.getMIMEType(name));
            values.put(MediaStore.Downloads.SIZE, file.length());

            return write(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, file);
        }else{
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS);
            if(!dir.exists()){
                dir.mkdirs();
            }
            String destFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS+"/"+name;
            FileUtil.copyFile(file.getAbsolutePath(),destFile,true);
            return Uri.fromFile(new File(destFile));
        }
    }


    /**
     * 获取Uri对应的数据库表中的列值
     */
    public static String[] getUriInfo(Context context,Uri uri,String[] columns){
        // Returns the first row's values in the same order as columns, or null when uri is null,
        // the query gives no cursor, or the cursor has no rows. A column name absent from the
        // result makes getColumnIndexOrThrow throw IllegalArgumentException.
        if(uri==null){
            return null;
        }
        Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
        if(c!=null&&c.getCount()>0){
            c.moveToFirst();
            String[] rs = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                rs[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
            }
            c.close();
            return rs;
        }else if(c!=null){
            c.close();
        }

        return null;
    }

    /**
     * 读取Uri内容写入到文件
     */
    private static void writeUriToFile(Context context, Uri uri,File file) throws IOException {
        // Streams the Uri's bytes into file, replacing its contents, in 1 MiB (1024*1024 = 1048576
        // byte) chunks.
        InputStream is = context.getContentResolver().openInputStream(uri);
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        }finally {
            os.close();
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * 写入文件到指定Uri
     */
    private static Uri write(Context context,Uri uri, ContentValues values, File file) throws IOException {
        Uri target = null;
        ContentResolver cr = context.getContentResolver();
        // The row is created before any bytes are copied; a null result means the provider refused
        // it and is reported as IOException.
        target = cr.insert(uri, values);
        if (target == null) {
            throw new IOException("insert failed: " + uri);
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(file);
            os = cr.openOutputStream(target);

            byte[] buffer = new byte[1024 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            // The row would stay empty, so it is removed before the failure is passed on.
            cr.delete(target, null, null);
            throw e;
        }finally {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
        }
        // Reached only after the copy succeeded and both streams were closed.
        return target;
    }

}

/*
 * Resolves segment urls against a playlist url and joins downloaded segments into one output file.
 * merge marks the plan as merging and picks an output name. From Android Q on it creates an entry
 * in the MediaStore Downloads collection; before Q it creates a file in the public Downloads
 * directory. In both cases a new thread runs write, then records the target and calls onFinish or
 * onFail. write decrypts encrypted segments with a key fetched once per key url, taking the IV
 * from the playlist or deriving it from the media sequence number, and copies plain segments as
 * they are.
 */
package com.valretro.download.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class M3U8Util {
    /**
     * Urls starting with http (https too) are kept. A path starting with "/" takes the playlist's
     * scheme, host and port. Anything else is resolved against the playlist url cut at its last
     * "/": a playlist at /a/b/index.m3u8 with seg1.ts gives /a/b/seg1.ts on the same host.
     * getPort() is -1 when the url names no port, so no port is written then.
     */
    public static String getFullUrl(String m3u8Url, String fileUrl) {
        String ret;

        if (fileUrl.startsWith("http")) {
            ret = fileUrl;
        } else if (fileUrl.startsWith("/")) {
            Uri uri = Uri.parse(m3u8Url);
            int port = uri.getPort();
            String portText = port > 0 ? (":" + port) : "";
            ret = uri.getScheme() + "://" + uri.getHost() + portText + fileUrl;
        } else {
            String baseUrl = m3u8Url.substring(0, m3u8Url.lastIndexOf("/"));
            ret = baseUrl + "/" + fileUrl;
        }

        return ret;
    }

    /**
     * Returns once the output is created and the copy thread is started. The plan's status stays
     * Merging meanwhile, and the task finishes or fails from that thread.
     */
    public static void merge(Context context, Task task, M3U8Info m3u8Info, List<M3U8Info.FileInfo> fileList) {
        Plan.updateStatus(task.getId(), Plan.Status_Merging);
        String targetFileName = Plan.createTargetFileName(task.getId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The size given to MediaStore is the sum of the segment files as stored, computed
            // before any decryption; the plan records the bytes actually written.
            long fileSize = 0;
            for (M3U8Info.FileInfo fileInfo : fileList) {
                fileSize += fileInfo.file.length();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFileName);
            values.put(MediaStore.MediaColumns.TITLE, targetFileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtil.getMIMEType(targetFileName));
            values.put(MediaStore.MediaColumns.SIZE, fileSize);

            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            Uri realUri = resolver.insert(collection, values);
            // insert returns null when the entry cannot be created; the task then fails with a
            // remark and no segment is touched.
            if (realUri == null) {
                Plan.updateRemark(task.getId(), "fail to create file");
                task.onFail(null);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OutputStream os = resolver.openOutputStream(realUri);
                            // The plan records the bytes written, which for encrypted segments is
                            // the decrypted length.
                            long writtenSize = write(m3u8Info, fileList, os);
                            Plan.updateTarget(task.getId(), realUri.toString(), targetFileName, writtenSize);
                            task.onFinish();
                        } catch (Exception e) {
                            task.onFail(e);
                        }
                    }
                }).start();
            }
        } else {
            // Before Q, the file goes straight into the Downloads directory of external storage,
            // which is created if absent.
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + '/' + Environment.DIRECTORY_DOWNLOADS;
            File file = new File(dir);
            if (file.exists() == false) {
                file.mkdirs();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File targetFile = new File(dir + "/" + targetFileName);
                        OutputStream os = new FileOutputStream(targetFile);
                        write(m3u8Info, fileList, os);
                        // Here the recorded size is the output file's length after write has
                        // closed it.
                        Plan.updateTarget(task.getId(), Uri.fromFile(targetFile).toString(), targetFile.getName(), targetFile.length());
                        task.onFinish();
                    } catch (Exception e) {
                        task.onFail(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Writes segments in list order, skipping missing or empty files, and returns the number of
     * bytes written. Each segment is deleted once written, and os is closed at the end, also when
     * a segment fails.
     */
    private static long write(M3U8Info m3u8Info, List<M3U8Info.FileInfo> fileList, OutputStream os) throws Exception {
        // Keys fetched in this call, by key url, so a key is downloaded once however many segments
        // use it.
        Map<String, byte[]> keyCache = new HashMap<>();
        long writtenSize = 0;

        try {
            for (M3U8Info.FileInfo fi : fileList) {
                File file = fi.file;
                if (file.exists() && file.isFile() && file.length() > 0) {
                    // Every segment uses the playlist-level key url and IV.
                    if (m3u8Info != null && m3u8Info.isEncrypted) {
                        String keyUrl = m3u8Info.encryptedURI;
                        String iv = m3u8Info.encryptedIV;

                        byte[] byteKey = keyCache.get(keyUrl);
                        if (byteKey == null) {
                            byteKey = M3U8Util.downloadKey(keyUrl);
                            keyCache.put(keyUrl, byteKey);
                        }

                        // Without an IV, the segment's media sequence number (the playlist's first
                        // one plus its place in the playlist) is the IV, as 16 big-endian bytes.
                        byte[] byteIV = new byte[16];
                        if (StringUtil.isEmpty(iv) == false) {
                            // An IV given as hex has its 0x prefix removed; for example, 32 hex
                            // digits become the 16 IV bytes.
                            byteIV = M3U8Util.hex2byte(iv.replace("0x", ""));
                        } else {
                            String firstSequence = m3u8Info.EXT_X_MEDIA_SEQUENCE;
                            long sequence = StringUtil.isEmpty(firstSequence) ? 0 : Long.parseLong(firstSequence);
                            // The number fills the last 8 bytes and the first 8 stay zero; for
                            // example, a first sequence of 100 and the segment at index 3 give
                            // 103. The index is the segment's place in the full playlist, not in
                            // fileList, so a skipped segment shifts no later IV.
                            ByteBuffer.wrap(byteIV).putLong(8, sequence + m3u8Info.fileInfos.indexOf(fi));
                        }

                        // Encrypted segments are read and decrypted whole in memory; plain ones
                        // are streamed.
                        byte[] byteTs = FileUtils.readFileToByteArray(file);
                        byte[] byteDecryptedTs = M3U8Util.aesDecrypt(byteTs, byteKey, byteIV);
                        IOUtils.write(byteDecryptedTs, os);
                        writtenSize += byteDecryptedTs.length;
                    } else {
                        try (InputStream in = new FileInputStream(file)) {
                            writtenSize += IOUtils.copyLarge(in, os);
                        }
                    }
                    // A segment is deleted only after its bytes are written, so a failure leaves
                    // that segment and all later ones on disk.
                    file.delete();
                }
            }
        } finally {
            os.close();
        }
        return writtenSize;
    }

    /**
     * Fetches the raw key bytes with 10 s timeouts and a fixed browser User-Agent; the whole
     * response body is the key.
     */
    private static byte[] downloadKey(String keyUrl) throws IOException {
        URL url = new URL(keyUrl);
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setConnectTimeout(10 * 1000);
        httpConnection.setReadTimeout(10 * 1000);
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36");

        InputStream fis = null;
        try {
            fis = httpConnection.getInputStream();
            return readInputStream(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Reads to the end of the stream in 1 MiB chunks and returns every byte read.
     */
    private static byte[] readInputStream(InputStream inStream) throws IOException {
        int len = 0;
        byte[] buffer = new byte[1024 * 1024];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        return outStream.toByteArray();
    }

    /**
     * Turns each pair of hex digits into one byte, so "0a1b" becomes 0x0a, 0x1b. Returns null for
     * null or odd-length input; a non-hex digit makes parseInt throw.
     */
    private static byte[] hex2byte(String hex) {
        if (hex == null) return null;
        int len = hex.length();
        if (len % 2 == 1) return null;

        byte[] ret = new byte[len / 2];
        for (int i = 0; i != ret.length; ++i) {
            String tmp = hex.substring(2 * i, 2 * i + 2);
            ret[i] = (byte) Integer.parseInt(tmp, 16);
        }

        return ret;
    }

    /**
     * AES in CBC mode with PKCS7 padding. doFinal strips the padding, so the result is shorter
     * than the input. A wrong key or IV may fail here with an exception that write passes on.
     */
    private static byte[] aesDecrypt(byte[] encryptBytes, byte[] keyBytes, byte[] ivByte) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByte);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        return cipher.doFinal(encryptBytes);
    }
}

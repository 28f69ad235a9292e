/*
 * Helpers for bitmaps: releasing an ImageView's bitmap, decoding a raw resource at reduced colour
 * depth, shrinking an image from a Uri to a height cap and saving it as JPEG, and writing a bitmap
 * to a file.
 */
package com.valretro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.widget.ImageView;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    public static void destroyImageView(ImageView iv) {
        if (iv == null)return;
        Drawable d = iv.getDrawable();
        // Only bitmap drawables are handled; the view is cleared first so it does not draw the
        // bitmap after it is recycled.
        if (d != null && d instanceof BitmapDrawable) {
            iv.setImageBitmap(null);
            Bitmap bmp = ((BitmapDrawable)d).getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                // System.gc only asks the runtime to collect; it does not guarantee a collection.
                System.gc();
            }
        }
    }

    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            // closeQuietly swallows close errors, so a decoded bitmap is still returned.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 原比例缩放
     *
     * @param context
     * @param sourceuri
     * @param absolutepath
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void scaleImage(Context context, Uri sourceuri,
                                  String absolutepath) throws IOException {
        // The height cap in pixels: 100 dp converted by PixUtil.
        float maxheight = PixUtil.dip2px(context, 100);
        Bitmap sourcebitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream is = context.getContentResolver().openInputStream(sourceuri);
        try {
            // The stream is closed right after decoding; options.outWidth and outHeight then give
            // the source size.
            sourcebitmap = BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        float reallyheight = 0;
        float reallywidth = 0;

        reallywidth = options.outWidth;
        float height = options.outHeight;
        if (height > maxheight) {
            // Scales the width by the same factor that brings the height to the cap, keeping
            // proportions: a 300x400 image with a 200 px cap gives scale 0.5 and a 150x200 result.
            float scale = (height - maxheight) / height;
            reallywidth = reallywidth * (1 - scale);
            reallyheight = maxheight;
        } else {
            reallyheight = height;
        }
        FileOutputStream out = null;
        Bitmap result = null;
        try {
            // extractThumbnail scales and centre-crops to exactly this size; because the ratio is
            // kept, only rounding from the int casts is cropped.
            result = ThumbnailUtils.extractThumbnail(sourcebitmap,
                    (int) reallywidth, (int) reallyheight);
            File file = new File(absolutepath);
            out = new FileOutputStream(file);
            // Written as JPEG at quality 70, replacing any file at absolutepath.
            result.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            // The source and result bitmaps are recycled even when writing fails; the source is null
            // when the data could not be decoded.
            if (sourcebitmap != null) {
                sourcebitmap.recycle();
            }
            if (result != null) {
                result.recycle();
            }
        }
        System.gc();
    }

    /**
     * 写入文件
     *
     * @param path
     *            绝对路径
     * @param bitmap
     * @throws IOException
     */
    public static void writeBitmapToFile(String path, Bitmap bitmap,
                                         Bitmap.CompressFormat compressFormat) throws IOException {
        FileOutputStream out = null;
        File file = new File(path);
        // The stream is opened before the try, so a failure to open throws without reaching the
        // finally block.
        out = new FileOutputStream(file);
        try {
            // 重讲该图写入文件
            bitmap.compress(compressFormat, 100, out);
        } finally {
            out.flush();
            out.close();
        }
    }
}

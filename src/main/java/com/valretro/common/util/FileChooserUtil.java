/*
 * Lets the user pick a single file through the system document picker, then reports its Uri,
 * display name and size, or reports a cancel. The result listener is registered on the activity
 * before the picker starts, and the activity's result handling calls it back. Extensions, when
 * given, are turned into MIME types that narrow what the picker offers.
 */
package com.valretro.common.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.CommonBaseActivity;

public class FileChooserUtil {

    public interface OnFileChooseListener {

        void onCancel();

        void onChoose(Uri uri, String name, long size);

    }


    /**
     * 选择外部存储文件.
     *
     * @param activity            活动
     * @param extensions          要选择的文件扩展名数组
     * @param onFileChooseListener 选择文件监听
     */
    public static void chooseFile(CommonBaseActivity activity, @Nullable String[] extensions, OnFileChooseListener onFileChooseListener) {
        // The listener must be registered before startActivityForResult below, because the
        // picker's result is routed to it when the picker returns.
        activity.prepareActivityResult(new ActivityResultListener() {
            @Override
            public void onActivityResult(Intent data) {
                Uri uri = data.getData();
                String[] infos = MediaStoreUtil.getUriInfo(activity, uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                // If the name or size cannot be read, onCancel is called.
                if (infos != null && infos.length == 2) {
                    // The display name and size come back in the order they were requested.
                    String fileName = infos[0];
                    // A provider gives a null size when it does not know it, reported as -1.
                    // Long.valueOf throws if the size column is not numeric.
                    long size = infos[1] != null ? Long.valueOf(infos[1]) : -1;

                    onFileChooseListener.onChoose(uri, fileName, size);
                } else {
                    onFileChooseListener.onCancel();
                }
            }

            @Override
            public void onActivityResultNoOk(int resultCode) {
                // Any result other than OK, including backing out of the picker, counts as a
                // cancel.
                onFileChooseListener.onCancel();
            }
        });

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setType("*/*");
        if (extensions != null && extensions.length > 0) {
            String[] mimeTypes = new String[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                mimeTypes[i] = FileUtil.getMIMEType("*." + extensions[i]);
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        activity.startActivityForResult(intent, 1024);
    }


    /**
     * Without extensions, a file of any type can be chosen.
     */
    public static void chooseFile(CommonBaseActivity activity, OnFileChooseListener onFileChooseListener) {
        chooseFile(activity, null, onFileChooseListener);
    }

}

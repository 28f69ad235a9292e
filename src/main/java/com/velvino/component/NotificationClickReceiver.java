/*
 * Handles clicks on download notifications by dispatching on the intent's "action" extra. It
 * either opens the main screen on its download action, opens the finished file by its URI and MIME
 * type, or pauses or deletes the download task by id. A missing action or URI is ignored. A
 * missing task id is passed as 0.
 */
package com.velvino.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import android.net.Uri;

import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.api.DownloadManager;
import com.velvino.activity.MainActivity;

public final class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        if (StringUtil.isEmpty(action)) {
            return;
        }

        switch (action) {
            case "DownloadContent":
                MainActivity.startActivity(context, MainActivity.Action_OpenDownload, null, false);
                break;

            case "DownloadComplete":
                String uri = intent.getStringExtra("uri");
                if (!StringUtil.isEmpty(uri)) {
                    SystemUtil.openFile(context, Uri.parse(uri), intent.getStringExtra("mimeType"));
                }
                break;

            case "DownloadStop":
                DownloadManager.pause(context, intent.getLongExtra("taskId", 0));
                break;

            case "DownloadDelete":
                DownloadManager.delete(context, intent.getLongExtra("taskId", 0));
                break;
        }
    }
}

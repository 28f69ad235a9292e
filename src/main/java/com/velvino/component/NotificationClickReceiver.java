package com.velvino.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valretro.common.util.ShareUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.download.api.DownloadApi;

public final class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        if (StringUtils.isEmpty(action)) {
            return;
        }

        switch (action) {
            case "DownloadContent":
                MainActivity.launch(context, "OpenDownload", null, false);
                break;

            case "DownloadComplete":
                String uri = intent.getStringExtra("uri");
                if (!StringUtils.isEmpty(uri)) {
                    ShareUtils.openUri(context, uri);
                }
                break;

            case "DownloadStop":
                DownloadApi.stopTask(context, intent.getLongExtra("taskId", 0));
                break;

            case "DownloadDelete":
                DownloadApi.deleteTask(context, intent.getLongExtra("taskId", 0), true);
                break;
        }
    }
}

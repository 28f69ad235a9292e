/*
 * Settings screen whose buttons open the about and cache screens and change the M3U8 download
 * thread count. The count is read from and written to DownloadManager. showM3U8Threads copies it
 * into the text view at the end of onCreate and after each accepted change.
 */
package com.velvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.R;
import com.valretro.common.util.DialogUtil;
import com.valretro.download.api.DownloadManager;
import com.velvino.core.BaseProxyActivity;
import com.velvino.core.Profile;

public class SettingActivity extends BaseProxyActivity {

    private TextView m3u8Theads;

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, SettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        m3u8Theads = getView(R.id.m3u8Theads, TextView.class);

        showM3U8Threads();
    }

    public void about(View view) {
        AboutActivity.startActivity(getActivity());
    }

    public void clearCache(View view) {
        CleanActivity.startActivity(getActivity());
    }

    /**
     * Non-pro users get a toast and no dialog. The input starts with the current count. Example:
     * "4" sets 4 threads and updates the label; "0" or "-2" is silently ignored; "abc" fails to
     * parse and shows the error toast.
     */
    public void setM3U8Thread(View view) {
        if (!Profile.isPro(getActivity())) {
            Toast.makeText(getActivity(), "Only pro version avaliable", Toast.LENGTH_SHORT).show();
            return;
        }

        DialogUtil.input(getActivity(), "thread numbers", "" + DownloadManager.getM3U8Threads(), "int", "OK", new DialogUtil.OnInputListener() {
            @Override
            public void onInput(String value) {
                try {
                    int threads = Integer.parseInt(value);
                    if (threads > 0) {
                        DownloadManager.setM3U8Threads(threads);

                        showM3U8Threads();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "error number", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showM3U8Threads() {
        m3u8Theads.setText("" + DownloadManager.getM3U8Threads());
    }

}

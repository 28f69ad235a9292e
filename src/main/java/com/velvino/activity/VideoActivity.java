/*
 * Lists the video URLs found on a page and lets the user play, copy or download each one.
 * startActivity carries the page URL and the video array serialized to a JSON string. onCreate
 * parses the array back and fills the list, which shows the empty view when nothing was found. Row
 * taps and two buttons lead to the web player, the clipboard, DownloadActivity.addDownloadTask, a
 * feedback email and the download help screen.
 */
package com.velvino.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.api.DownloadInfo;
import com.valretro.juicer.view.JListView;
import com.velvino.core.BaseProxyActivity;

public class VideoActivity extends BaseProxyActivity {

    private JListView list;

    public static void startActivity(Context context, String url, JSONArray videoArray) {
        Intent intent = createIntent(context, VideoActivity.class);
        intent.putExtra("url", url);
        // Serialized so the array fits in a string extra; onCreate parses it back with
        // JSON.parseArray.
        intent.putExtra("videos", videoArray.toJSONString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);

        JSONArray array = JSON.parseArray(getIntent().getStringExtra("videos"));

        list = vm.getView(R.id.list, JListView.class);
        list.setEmptyView(vm.getView(R.id.emptyView));
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject j, int pos) {
                // Plays the video in a web page by appending its URL to the player path as the url
                // query value.
                final String playUrl = "/app-videoplayer.html?url=" + j.getString("url");
                CommonWebActivity.startActivity(getContext(), playUrl);
            }

            @Override
            public void onItemLongClick(View v, JSONObject j, int pos) {
                SystemUtil.copyToClipboard(getContext(), j.getString("url"));
                Toast.makeText(getContext(), "Copy to clipboard", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onItemPartClick(View v, JSONObject j, int pos) {
                if (v.getId() == R.id.download) {
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.url = j.getString("url");
                    // Each download from this screen gets the fixed name video.mp4. The
                    // permission, prepare and ad steps happen inside addDownloadTask.
                    downloadInfo.fileName = "video.mp4";

                    DownloadActivity.addDownloadTask(getActivity(), downloadInfo);
                }
            }
        });

        vm.getView(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page URL from the intent goes into the email body, so the message names the
                // page where extraction failed.
                String url = getIntent().getStringExtra("url");
                SystemUtil.openEmail(getContext(), "feedback@velvino.example", "Velvino Extract Feedback", "I can't extract videos on the page: " + url);
            }
        });

        vm.getView(R.id.downloadHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadHelpActivity.startActivity(getContext());
            }
        });

        // Items are added only after all listeners and the empty view are set.
        list.addItems(array, R.layout.video_item, true);
    }
}

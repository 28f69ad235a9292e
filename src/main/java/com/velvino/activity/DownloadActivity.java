/*
 * Shows the download task list and adds download tasks. Each add path runs the same chain:
 * DownloadManager.prepare, then an interstitial ad, and only in the ad's close callback
 * DownloadManager.add. addDownloadTask is the static entry point for other screens and asks for
 * media store permission first. The list's resolution callback and addTask start straight from
 * prepare. The list is monitored from onCreate until onDestroy, and a one-time rate prompt may
 * appear shortly after the screen opens.
 */
package com.velvino.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.R;
import com.valretro.ad.AdContext;
import com.valretro.ad.OnInterstitialAdListener;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.api.DownloadManager;
import com.valretro.download.api.TaskListView;
import com.velvino.core.BaseProxyActivity;
import com.velvino.core.Constants;

public class DownloadActivity extends BaseProxyActivity {

    /**
     * Assigned in onCreate and used there, in clear, in addTask and in onDestroy.
     */
    private TaskListView list;

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, DownloadActivity.class));
    }

    /**
     * Static entry point used by VideoActivity. The chain is: media store permission, then
     * prepare, then the interstitial ad; when the ad closes, the task is added, a toast is shown
     * and this screen is opened. Only onPermissionSuccess continues the chain, so nothing is added
     * without it.
     */
    public static void addDownloadTask(final CommonBaseActivity activity, final DownloadInfo downloadInfo) {
        PermissionUtil.requestMediaStoreInsert(activity, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                DownloadManager.prepare(activity, downloadInfo, false, new DownloadManager.OnPrepareListener() {
                    @Override
                    public void onPrepared(final DownloadInfo downloadInfo) {
                        AdContext.showInterstitialAd(new OnInterstitialAdListener() {
                            @Override
                            public void onAdClose() {
                                DownloadManager.add(activity, downloadInfo);

                                Toast.makeText(activity, "Add to download tasks", Toast.LENGTH_SHORT).show();

                                // Runs after add, so the screen opens with the new task already
                                // handed to DownloadManager.
                                startActivity(activity);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download);

        list = getView(R.id.list, TaskListView.class);

        // Paired with stopMonitor in onDestroy.
        list.startMonitor();

        list.setListener(new TaskListView.Listener() {
            @Override
            public void onM3U8MasterResolutionSelected(final DownloadInfo downloadInfo) {
                DownloadManager.prepare(getActivity(), downloadInfo, false, new DownloadManager.OnPrepareListener() {
                    @Override
                    public void onPrepared(final DownloadInfo downloadInfo) {
                        AdContext.showInterstitialAd(new OnInterstitialAdListener() {
                            @Override
                            public void onAdClose() {
                                DownloadManager.add(getActivity(), downloadInfo);
                                Toast.makeText(getActivity(), "Add Download Task Success", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onCast(String url) {
            }
        });

        // Used only as display text: the public Downloads path, such as
        // /storage/emulated/0/Download on a typical device.
        String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        getView(R.id.location, TextView.class).setText(downloadDir);

        // Runs last, so the rate prompt's delay starts after the screen is built.
        noticeRate();
    }

    /**
     * Layout click handler. Nothing is cleared unless the user confirms. Afterwards list.getData
     * is called, as addTask does after adding.
     */
    public void clear(View view) {
        DialogUtil.confirm(getActivity(), "Delete all task?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean isConfirm) {
                if (isConfirm) {
                    DownloadManager.clear(getContext());
                    list.getData();
                }
            }
        });
    }

    /**
     * Layout click handler that starts a task from the clipboard. An empty URL is still passed on
     * to prepare.
     */
    public void addTask(View view) {
        // Only clipboard text starting with "http" is taken as the URL, which also matches
        // "https". Anything else, or an empty clipboard (null), leaves the URL empty.
        String clipboardText = SystemUtil.getClipboardText(getActivity());

        String url = "";
        if (clipboardText != null && clipboardText.startsWith("http")) {
            url = clipboardText;
        }

        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.url = url;

        DownloadManager.prepare(getActivity(), downloadInfo, false, new DownloadManager.OnPrepareListener() {
            @Override
            public void onPrepared(final DownloadInfo downloadInfo) {
                AdContext.showInterstitialAd(new OnInterstitialAdListener() {
                    @Override
                    public void onAdClose() {
                        DownloadManager.add(getActivity(), downloadInfo);

                        // Called only after add, inside the ad callback, so the new task already
                        // exists when the list is asked for data.
                        list.getData();

                        Toast.makeText(getActivity(), "Add Success", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows the rate dialog at most once. The stored flag defaults to true and is set to false
     * when the dialog is shown. The dialog is considered only when at least one task has finished.
     * Example: a first visit with one finished task waits 2 s in the background and then shows the
     * dialog; later visits skip it.
     */
    private void noticeRate() {
        if (KeyValueUtil.getBoolean("Download_Notice_Rate", true) && DownloadManager.getFinishTaskCount() > 0) {
            TaskUtil.execute(getActivity(), new TaskUtil.TaskListener() {
                @Override
                public Object doInBackground(TaskUtil.CommonTask task) {
                    try {
                        // The wait happens in doInBackground, off the UI thread. An interruption
                        // only shortens the wait; the dialog is still shown.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    final Dialog dialog = DialogUtil.createCenterDialog(getActivity(), R.layout.dialog_rate);
                    dialog.getWindow().getDecorView().getRootView()
                            .findViewById(R.id.rate)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the store URL from Constants in a browser, then closes
                                    // the dialog.
                                    SystemUtil.openBrowser(getActivity(), Constants.getGooglePlayUrl(getContext()));
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    // The flag is cleared when the dialog is shown, not when Rate is clicked, so
                    // dismissing without rating also stops future prompts.
                    KeyValueUtil.put("Download_Notice_Rate", false);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guards the case where onCreate ended before list was assigned.
        if (list != null) {
            list.stopMonitor();
        }
    }
}

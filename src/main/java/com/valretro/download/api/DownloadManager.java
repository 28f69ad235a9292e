/*
 * Shows a bottom dialog that collects a download's url, file name and optional headers, then
 * drives the stored plan records and the download service. prepare fills the dialog from a
 * DownloadInfo and guesses a file name and extension; when the user confirms, it writes the edited
 * values back and hands them to OnPrepareListener, and a local .m3u8 file may be picked instead.
 * add, start, pause, finish and delete each change the Plan store first and then send
 * DownloadService an intent keyed by the plan id. The thread count and the pro flag are kept in
 * the key-value store.
 */
package com.valretro.download.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.R;
import com.valretro.download.core.DownloadService;
import com.valretro.download.core.Plan;
import com.valretro.download.core.Task;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class DownloadManager {

	public static final String Action_DownloadComplete = "DownloadComplete";
	public static final String Channel_DownloadComplete = "DownloadComplete";

	public static final String Action_DownloadContent = "DownloadContent";
	public static final String Channel_DownloadContent = "DownloadContent";

	public static final String Action_DownloadDelete = "DownloadDelete";

	public static final String Action_DownloadStop = "DownloadStop";

	public static void prepare(final Activity activity, final DownloadInfo downloadInfo, final boolean isDetectLocalM3U8, final OnPrepareListener onPrepareListener) {
		final Dialog dialog = DialogUtil.createBottomDialog(activity, R.layout.download_dialog_addplan);
		final View view = dialog.getWindow().getDecorView().getRootView();

		final EditText etUrl = view.findViewById(R.id.url);
		final EditText etFileName = view.findViewById(R.id.fileName);
		final EditText etHeader = view.findViewById(R.id.headers);
		TextView tvLocation = view.findViewById(R.id.location);
		TextView tvFileLength = view.findViewById(R.id.fileLength);

		// In the shown code, the location is only displayed: the public Downloads folder under
		// external storage.
		tvLocation.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS);

		if (!StringUtil.isEmpty(downloadInfo.url)) {
			etUrl.setText(downloadInfo.url);
		}
		view.findViewById(R.id.localm3u8Panel).setVisibility(isDetectLocalM3U8 ? View.VISIBLE : View.GONE);

		if (!StringUtil.isEmpty(downloadInfo.fileName)) {
			etFileName.setText(downloadInfo.fileName);
		} else if (!StringUtil.isEmpty(downloadInfo.url)) {
			// A name is made from the url only when there is one; a blank dialog leaves it empty.
			String url = downloadInfo.url.split("\\?")[0].split("#")[0];
			String[] pathParts = url.split("/");
			String name = pathParts[pathParts.length - 1];
			if (name.contains(".m3u8") || name.contains(".m3u") || name.contains(".mp4")) {
				etFileName.setText("video.mp4");
			} else {
				// A name with no dot gets an extension from the supplied MIME type, if one maps.
				if (!name.contains(".")) {
					String extension = FileUtil.getExtention(downloadInfo.mimeType);
					if (!StringUtil.isEmpty(extension)) {
						name += extension;
					}
				}
				etFileName.setText(name);
				// If there is still no extension, a HEAD request fills it in asynchronously once
				// the dialog is already showing.
				if (!name.contains(".")) {

					// 通过 HEAD 请求返回的 Content-Type 补全扩展名
					HttpUtil.head(activity, downloadInfo.url, new HttpUtil.HttpResponse() {
						@Override
						public void onSuccess(String url, Header[] headers, String statusText) {
							if (etFileName == null) return;
							String mimeType = null;
							for (Header h : headers) {
								if ("content-type".equals(h.getName().toLowerCase())) {
									mimeType = h.getValue();
									break;
								}
							}
							if (!StringUtil.isEmpty(mimeType)) {
								String extension = FileUtil.getExtention(mimeType);
								// The field is read again because the user may have typed an
								// extension before the response arrived. An .m3u8 type replaces
								// the whole name with video.mp4.
								if (!StringUtil.isEmpty(extension) && !etFileName.getText().toString().contains(".")) {
									if (extension.equals(".m3u8")) {
										etFileName.setText("video.mp4");
									} else {
										etFileName.setText(etFileName.getText().toString() + extension);
									}
								}
							}
						}
					});
				}
			}
		}
		if (downloadInfo.fileLength > 0) {
			view.findViewById(R.id.fileLengthPanel).setVisibility(View.VISIBLE);
			tvFileLength.setText(StringUtil.formatFileSize(downloadInfo.fileLength));
		}

		if (downloadInfo.headers != null) {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (String key : downloadInfo.headers.keySet()) {
				// Produces one key:value per line with no leading newline, which is the same
				// format the ok handler parses back.
				if (i <= 0) {
					sb.append(key.trim()).append(":").append(downloadInfo.headers.get(key).trim());
				} else {
					sb.append("\n").append(key.trim()).append(":").append(downloadInfo.headers.get(key).trim());
				}
				i++;
			}
			etHeader.setText(sb.toString());
		}

		view.findViewById(R.id.selectFile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileChooserUtil.chooseFile((CommonBaseActivity) activity, new FileChooserUtil.OnFileChooseListener() {
					@Override
					public void onChoose(Uri uri, String filename, long fileLength) {
						// A picked local playlist is accepted only if its name ends in .m3u8 and
						// it is at most 1024*5*1024 = 5,242,880 bytes.
						if (!filename.endsWith(".m3u8")) {
							Toast.makeText(activity, "error file", Toast.LENGTH_SHORT).show();
							return;
						}
						if (fileLength > 1024 * 5 * 1024) {// 超过5M的大小
							Toast.makeText(activity, "error file", Toast.LENGTH_SHORT).show();
							return;
						}
						String url = uri.toString();
						String fileName = etFileName.getText().toString().trim();
						if (StringUtil.isEmpty(fileName)) {
							Toast.makeText(activity, "erro filename", Toast.LENGTH_LONG).show();
							return;
						}
						if (!fileName.contains(".")) {
							Toast.makeText(activity, "erro filename without extension", Toast.LENGTH_LONG).show();
							return;
						}
						dialog.dismiss();
						// Unlike the ok path, this builds a fresh DownloadInfo carrying only the
						// file uri string and name, so its headers are null.
						DownloadInfo downloadInfo = new DownloadInfo();
						downloadInfo.url = url;
						downloadInfo.fileName = fileName;
						onPrepareListener.onPrepared(downloadInfo);
					}

					@Override
					public void onCancel() {
					}
				});
			}
		});
		view.findViewById(R.id.advanced).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPro()) {
					Toast.makeText(activity, "only pro version allow to set http request headers.", Toast.LENGTH_LONG).show();
					return;
				}
				// The headers panel toggles only while the stored pro flag is true.
				view.findViewById(R.id.headersPanel).setVisibility(view.findViewById(R.id.headersPanel).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.m3u8Test).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonWebActivity.startActivity(view.getContext(), "/app-m3u8test.html");
			}
		});
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = etUrl.getText().toString().trim();
				String fileName = etFileName.getText().toString().trim();
				String headers = etHeader.getText().toString().trim();

				// An empty url or name returns silently and leaves the dialog open.
				if (StringUtil.isEmpty(url) || StringUtil.isEmpty(fileName)) return;

				if (!fileName.contains(".")) {
					Toast.makeText(activity, "erro filename without extension", Toast.LENGTH_LONG).show();
					return;
				}
				dialog.dismiss();
				if (!url.startsWith("http")) {
					url = "http://" + url;
				}
				// The caller's own DownloadInfo is overwritten and passed on, so its mimeType and
				// fileLength survive.
				downloadInfo.url = url;
				downloadInfo.fileName = fileName;
				// A new map replaces the old headers, so deleted lines do not carry over.
				downloadInfo.headers = new HashMap<>();
				if (!StringUtil.isEmpty(headers)) {
					String[] lines = headers.split("\n");
					for (String line : lines) {
						int colon = line.indexOf(":");
						if (colon > 0) {
							downloadInfo.headers.put(line.split(":")[0].trim(), line.substring(colon + 1).trim());
						}
					}
				}
				onPrepareListener.onPrepared(downloadInfo);
			}
		});
		dialog.show();
	}

	/**
	 * Creates the plan record, then starts downloading it at once under the returned id.
	 */
	public static void add(Activity activity, DownloadInfo downloadInfo) {
		long planId = Plan.addPlan(downloadInfo.url, downloadInfo.headers, downloadInfo.fileName);
		start(activity, planId);
	}

	public static void start(Context context, long planId) {
		// The status is stored before the service is told to start.
		Plan.updateStatus(planId, Plan.Status_Downloading);
		doService(context, planId, DownloadService.Action_Start);
	}

	public static void pause(Context context, long planId) {
		Plan.updateStatus(planId, Plan.Status_Failed);
		doService(context, planId, DownloadService.Action_Stop);
	}

	/**
	 * The record is removed and the service told to stop before the plan's temporary directory is
	 * deleted.
	 */
	public static void delete(Context context, long planId) {
		Plan.delete(planId);
		doService(context, planId, DownloadService.Action_Stop);

		Task.deleteTmpDir(context, planId);
	}

	public static void clear(Context context) {
		// Deletes every plan in turn, each with its own stop intent and temporary-directory
		// cleanup.
		for (Plan plan : Plan.getPlanList()) {
			delete(context, plan.getId());
		}
	}

	public static void finish(Context context, long planId) {
		// Marks the plan as merging, then asks the service to finish it.
		Plan.updateStatus(planId, Plan.Status_Merging);
		doService(context, planId, DownloadService.Action_Finish);
	}

	public static void open(Context context, long planId) {
		Plan plan = Plan.getPlan(planId);
		// Does nothing for an unknown plan or one with no target uri. The MIME type is guessed
		// from the file name.
		if (plan != null && !StringUtil.isEmpty(plan.targetUri)) {
			SystemUtil.openFile(context, Uri.parse(plan.targetUri), FileUtil.getMIMEType(plan.fileName));
		}
	}

	public static void setM3U8Threads(int threadNumber) {
		// Zero or negative counts are ignored, and the getter falls back to 10 when nothing is
		// stored.
		if (threadNumber > 0) KeyValueUtil.put("Thread_Number", threadNumber);
	}

	public static int getM3U8Threads() {
		return KeyValueUtil.getInt("Thread_Number", 10);
	}

	public static boolean isPro() {
		return KeyValueUtil.getBoolean("M3U8_Profile_Pro", false);
	}

	public static void setPro(boolean isPro) {
		KeyValueUtil.put("M3U8_Profile_Pro", isPro);
	}

	/**
	 * The plan id travels in the taskId extra. Only the three listed actions send an intent; any
	 * other action does nothing.
	 */
	private static void doService(Context context, long planId, String action) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", action);
		intent.putExtra("taskId", planId);
		switch (action) {
			case DownloadService.Action_Start:
				// From Android 8.0 (API 26) on, starting uses startForegroundService. Stop and
				// finish always use startService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}
				break;
			case DownloadService.Action_Stop:
			case DownloadService.Action_Finish:
				context.startService(intent);
				break;
		}
	}

	public static int getFinishTaskCount() {
		// Counts the entries returned by Plan.getFinishTaskList.
		return Plan.getFinishTaskList().size();
	}

	/**
	 * Called once the dialog is accepted, either through the ok button or a valid picked .m3u8
	 * file, after the dialog has been dismissed.
	 */
	public interface OnPrepareListener {
		void onPrepared(DownloadInfo downloadInfo);
	}
}

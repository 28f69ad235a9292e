package com.valretro.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * 音频播放
 * 
 */
public class AudioUtil implements AudioManager.OnAudioFocusChangeListener {

	public static final String tag = "AudioUtil";

	public Context context;
	public AudioManager audioManager;
	public MediaPlayer player;
	public String audioUrl;

	public Listener listener;

	/**
	 * Set when playback starts and cleared by pause and destroy; the progress thread loops while it is true.
	 */
	private volatile boolean playing = false;

	public AudioUtil(Context context, String audioUrl, Listener listener) {
		this.context = context;
		this.audioUrl = audioUrl;
		this.listener = listener;

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		player = new MediaPlayer();

		try {
			player.setDataSource(audioUrl);
			// Prepared synchronously in the constructor; errors here are only printed.
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reports 100 explicitly, then destroy ends the progress thread.
				AudioUtil.this.listener.onPlayProgress(100);
				destroy();
				AudioUtil.this.listener.onFinished();

				Log.d(tag, "播放完成");
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				destroy();
				AudioUtil.this.listener.onFinished();

				Log.d(tag, "播放错误, what=" + what + ", extra=" + extra);

				return false;
			}
		});

	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a permanent loss destroys the player; transient loss and ducking are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			Log.d(tag, "失去音频焦点");
			destroy();// 失去音频焦点，销毁
		}
	}

	/**
	 * 播放
	 */
	public void play() {
		// Guards against a second start and a second progress thread, and against a player that
		// destroy has released.
		if (playing || player == null) {
			return;
		}

		// Transient focus, so other apps may pause and resume around this clip.
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d(tag, "获取音频焦点");

			// The audioUrl is treated as a local file path here.
			if (new File(audioUrl).exists()) {
				player.start();
				listener.onPlaying();

				Log.d(tag, "开始播放");

				playing = true;

				// 启动线程监控播放进度
				new Thread(new Runnable() {

					@Override
					public void run() {
						while (playing) {
							int duration;
							int current;
							// destroy releases the player under the same lock, so it is still open here.
							synchronized (AudioUtil.this) {
								if (!playing) {
									break;
								}
								duration = player.getDuration();
								current = player.getCurrentPosition();
							}
							int progress = 0;
							if (duration > 0) {
								// E.g. 2500 of 10000 ms gives 25. Skipped while the duration is
								// unknown, 0 or less.
								progress = (int) (current * 1.0f / duration * 100);
								listener.onPlayProgress(progress);
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Log.d(tag, "音频进度监控完成");
					}
				}).start();
			} else {
				destroy();
				Log.d(tag, "音频文件不存在");
			}
		} else {
			Toast.makeText(context, "音频繁忙中", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 暂停播放
	 */
	public void pause() {
		if (isPlaying()) {
			player.pause();
			playing = false;
			audioManager.abandonAudioFocus(this);
			listener.onPaused();

			Log.d(tag, "暂停播放, 放弃音频焦点");
		}
	}

	/**
	 * 恢复播放
	 */
	public void resume() {
		// After destroy the player is null, so resume does nothing.
		if (player != null) {
			play();
		}
	}

	/**
	 * is playing
	 */
	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * is idle
	 */
	public boolean isIdle() {
		return player != null && !player.isPlaying();
	}

	/**
	 * 中断播放
	 */
	public void terminal() {
		destroy();
		listener.onTerminal();

		Log.d(tag, "中断播放");
	}

	/**
	 * 停止播放并销毁
	 */
	public synchronized void destroy() {
		// Cleared first so the progress loop exits.
		playing = false;

		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
			Log.d(tag, "停止播放");
		}

		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
			// Nulling both makes a repeated destroy call do nothing.
			audioManager = null;
			Log.d(tag, "放弃音频焦点");
		}
	}

	public interface Listener {

		void onPaused();

		void onPlaying();

		void onTerminal();

		void onFinished();

		void onPlayProgress(int progress);
	}

}

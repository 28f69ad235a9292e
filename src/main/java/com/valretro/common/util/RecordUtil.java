/*
 * Drives one audio recording at a time through shared static state. startRecord tears down any
 * earlier session, requests transient audio focus and starts an ExtAudioRecorder writing to
 * target; finishRecord logs the resulting file and releases everything through destroy. The
 * recorder, focus listener, AudioManager and target path are static fields, so every caller shares
 * the same session.
 */
package com.valretro.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class RecordUtil {

    private static ExtAudioRecorder recorder = null;
    private static AudioManager audioManager;
    private static String target;
    private static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;


    /**
     * 开始录音
     * @param target 目标文件
     */
    public static void startRecord(Context context, String target){
        // Clears a recorder, focus request or target left by an earlier session before the new one
        // is set up.
        destroy();

        RecordUtil.target = target;
        //获取焦点
        onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // On permanent focus loss the recorder stops, but focus and target are kept until
                // finishRecord or destroy runs.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        };
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Transient focus is requested on the music stream; if refused, no recorder is created and
        // a toast is shown, while target stays set.
        int granted = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //获取焦点成功
            recorder = ExtAudioRecorder.getInstanse(false);
            recorder.setOutputFile(target);
            recorder.prepare();
            recorder.start();
        }
        else {
            Toast.makeText(context, "音频繁忙中", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 完成录音，保存文件
     */
    public static void finishRecord(){
        // Must follow startRecord: after destroy, target is null and new File(null) throws
        // NullPointerException.
        File record = new File(target);
        if(record.exists()){
            Log.d(RecordUtil.class.getSimpleName(), "录音结束, 文件: " + record.getAbsolutePath() + ", 大小:" + StringUtil.formatFileSize(record.length()));
        }
        destroy();
    }

    /**
     * 释放
     */
    public static void destroy(){
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        //释放焦点
        if(audioManager!=null && onAudioFocusChangeListener!=null){
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            audioManager = null;
            onAudioFocusChangeListener = null;
        }

        target = null;
    }
}

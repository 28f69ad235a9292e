/*
 * Holds one task's progress percentage, label and speed; every accessor is synchronized, so values
 * the monitor thread sets are seen by threads that read them.
 */
package com.valretro.download.core;

public class ProgressInfo {
    private int progress;
    private String progressText;
    private long speed;

    public synchronized void setProgress(int progress, String text) {
        this.progress = progress;
        this.progressText = text;
    }

    public synchronized void setSpeed(long speed) {
        this.speed = speed;
    }

    public synchronized long getSpeed() {
        return speed;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized String getProgressText() {
        return progressText;
    }
}

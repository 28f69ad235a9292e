// A small stand-in for the ThinDownloadManager library, which is not served by any registry,
// written for this project.
package com.thin.downloadmanager;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One download of uri to the file at destination's path. Configure it before passing it to
 * ThinDownloadManager.add; a request is meant to be added once.
 */
public class DownloadRequest {

    public enum Priority { LOW, NORMAL, HIGH }

    final Uri uri;
    Uri destination;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    Priority priority = Priority.NORMAL;
    final Map<String, String> headers = new LinkedHashMap<>();
    boolean resumable;
    Object context;
    DownloadStatusListenerV1 listener;

    // Set by the manager.
    int id;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    public DownloadRequest(Uri uri) {
        if (uri == null) throw new NullPointerException("uri");
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy != null ? retryPolicy : new DefaultRetryPolicy();
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority != null ? priority : Priority.NORMAL;
        return this;
    }

    /** A later value for the same key replaces the earlier one. */
    public DownloadRequest addCustomHeader(String key, String value) {
        if (key != null && value != null) headers.put(key, value);
        return this;
    }

    /**
     * When true and the destination already holds bytes, the download continues after them
     * with a Range request; a server answering 200 instead makes it start again from zero.
     */
    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    /** Stored only; the download does not use it. */
    public DownloadRequest setDownloadContext(Object context) {
        this.context = context;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Stops the request: no further callback is delivered, and the connection is dropped on a
     * thread of its own, since the JDK's disconnect waits for a blocked read to end (at its next
     * data or its timeout); the caller, often the main thread, does not wait.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            Thread t = new Thread(() -> {
                try {
                    c.disconnect();
                } catch (RuntimeException ignored) {
                    // The worker sees the flag at its next read or timeout anyway.
                }
            }, "ThinDownloadManager-cancel");
            t.setDaemon(true);
            t.start();
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /** Waits up to ms; returns false when the request was cancelled. */
    synchronized boolean sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; !cancelled && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !cancelled;
    }
}

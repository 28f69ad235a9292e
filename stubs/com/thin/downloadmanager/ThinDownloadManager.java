// A small stand-in for the ThinDownloadManager library, which is not served by any registry,
// written for this project.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs DownloadRequests on three daemon worker threads. Waiting requests are taken by priority
 * (HIGH first), then in the order they were added. Listener calls are posted to the main thread.
 */
public class ThinDownloadManager {

    private static final int WORKERS = 3;
    private static final int MAX_REDIRECTS = 10;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private static final int ERROR_NETWORK = -1;
    private static final int ERROR_FILE = -2;
    private static final int ERROR_TOO_MANY_REDIRECTS = -3;
    private static final int ERROR_BAD_URL = -4;

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final PriorityBlockingQueue<DownloadRequest> queue = new PriorityBlockingQueue<>(16,
            Comparator.comparing((DownloadRequest r) -> r.priority).reversed()
                    .thenComparingInt(r -> r.id));
    private Handler handler;

    public ThinDownloadManager() {
        for (int i = 0; i < WORKERS; i++) {
            Thread t = new Thread(this::work, "ThinDownloadManager-" + (i + 1));
            t.setDaemon(true);
            t.start();
        }
    }

    /** Queues the request and returns its id, unique within this manager and never 0. */
    public int add(DownloadRequest request) {
        if (request.destination == null) throw new IllegalArgumentException("destination URI not set");
        request.id = nextId.getAndIncrement();
        requests.put(request.id, request);
        queue.add(request);
        return request.id;
    }

    /**
     * Stops a queued or running request; it reports nothing afterwards. The partial file stays,
     * so adding an equal resumable request continues it. Unknown or finished ids are ignored.
     */
    public void pause(int downloadId) {
        DownloadRequest r = requests.remove(downloadId);
        if (r == null) return;
        r.cancel();
        queue.remove(r);
    }

    private void work() {
        while (true) {
            DownloadRequest r;
            try {
                r = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (!r.cancelled) execute(r);
            } catch (RuntimeException e) {
                fail(r, ERROR_NETWORK, e.toString());
            } finally {
                r.connection = null;
                requests.remove(r.id);
            }
        }
    }

    private void execute(DownloadRequest r) {
        DefaultRetryPolicy policy = r.retryPolicy;
        for (int attempt = 0; ; attempt++) {
            if (r.cancelled) return;
            try {
                long size = download(r, policy.timeoutFor(attempt));
                if (r.cancelled) return;
                post(r, l -> l.onProgress(r, size, size, 100));
                post(r, l -> l.onDownloadComplete(r));
                return;
            } catch (DownloadError e) {
                if (r.cancelled) return;
                if (!e.retryable || attempt >= policy.maxRetries) {
                    fail(r, e.code, e.getMessage());
                    return;
                }
            } catch (IOException e) {
                if (r.cancelled) return;
                if (attempt >= policy.maxRetries) {
                    fail(r, ERROR_NETWORK, e.toString());
                    return;
                }
            }
            if (!r.sleep(policy.delayBefore(attempt + 1))) return;
        }
    }

    /** One attempt; returns the final file size. */
    private long download(DownloadRequest r, int timeout) throws IOException {
        String path = r.destination.getPath();
        if (path == null) throw new DownloadError(ERROR_FILE, "no file path in " + r.destination, false);
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new DownloadError(ERROR_FILE, "cannot create directory " + parent, false);
        }
        long offset = r.resumable && file.isFile() ? file.length() : 0;
        HttpURLConnection conn = connect(r, offset, timeout);
        long total;
        boolean append;
        try {
            int code = conn.getResponseCode();
            if (code == 416 && offset > 0) {
                // The range starts at or past the end: either the file is already complete, or
                // it does not match the resource any more and is fetched again.
                long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                if (range != null && range[2] == offset) return offset;
                return restart(r, file, timeout);
            }
            if (code < 200 || code >= 300) {
                String msg = conn.getResponseMessage();
                throw new DownloadError(code, "HTTP " + code + (msg != null ? " " + msg : ""),
                        code == 408 || code == 429 || code >= 500);
            }
            long length = parseLong(conn.getHeaderField("Content-Length"));
            if (code == 206 && offset > 0) {
                long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                if (range != null && range[0] != offset) return restart(r, file, timeout);
                append = true;
                total = range != null && range[2] >= 0 ? range[2] : length >= 0 ? offset + length : -1;
            } else {
                append = false;
                offset = 0;
                total = length;
            }
            return copy(r, conn, file, append, offset, total);
        } finally {
            conn.disconnect();
        }
    }

    private long restart(DownloadRequest r, File file, int timeout) throws IOException {
        if (!file.delete() && file.exists()) {
            throw new DownloadError(ERROR_FILE, "cannot delete " + file, false);
        }
        return download(r, timeout);
    }

    private long copy(DownloadRequest r, HttpURLConnection conn, File file, boolean append, long offset, long total)
            throws IOException {
        long done = offset;
        int lastPct = -1;
        long lastTime = 0;
        try (InputStream in = conn.getInputStream(); OutputStream out = openFile(file, append)) {
            byte[] buf = new byte[64 * 1024];
            while (true) {
                int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                long now = System.currentTimeMillis();
                if (pct != lastPct || now - lastTime >= PROGRESS_INTERVAL_MS) {
                    final long d = done;
                    final int p = pct;
                    post(r, l -> l.onProgress(r, total, d, p));
                    lastPct = pct;
                    lastTime = now;
                }
                if (r.cancelled) throw new IOException("paused");
                int n = in.read(buf);
                if (n == -1) break;
                try {
                    out.write(buf, 0, n);
                } catch (IOException e) {
                    throw new DownloadError(ERROR_FILE, "cannot write " + file + ": " + e, false);
                }
                done += n;
            }
        }
        if (total >= 0 && done < total) {
            throw new IOException("connection closed after " + done + " of " + total + " bytes");
        }
        return done;
    }

    private static OutputStream openFile(File file, boolean append) throws DownloadError {
        try {
            return new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new DownloadError(ERROR_FILE, "cannot open " + file + ": " + e, false);
        }
    }

    /** Opens the connection and follows redirects, including between http and https. */
    private static HttpURLConnection connect(DownloadRequest r, long offset, int timeout) throws IOException {
        URL url;
        try {
            url = new URL(r.uri.toString());
        } catch (IOException e) {
            throw new DownloadError(ERROR_BAD_URL, "bad URL " + r.uri + ": " + e.getMessage(), false);
        }
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new DownloadError(ERROR_BAD_URL, "unsupported URL " + url, false);
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            r.connection = c;
            if (r.cancelled) {
                c.disconnect();
                throw new IOException("paused");
            }
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            boolean encoding = false;
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
                encoding |= h.getKey().equalsIgnoreCase("Accept-Encoding");
            }
            // Uncompressed bodies keep Content-Length and byte ranges meaningful.
            if (!encoding) c.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect || location == null) return c;
            c.disconnect();
            try {
                url = new URL(url, location);
            } catch (IOException e) {
                throw new DownloadError(ERROR_BAD_URL, "bad redirect " + location, false);
            }
        }
        throw new DownloadError(ERROR_TOO_MANY_REDIRECTS, "too many redirects", false);
    }

    /**
     * Parses a Content-Range value "bytes START-END/TOTAL" (the range or total may be "*") to
     * {start, end, total}, with -1 for unknown parts.
     */
    private static long[] parseContentRange(String value) {
        if (value == null) return null;
        String v = value.trim();
        if (!v.regionMatches(true, 0, "bytes", 0, 5)) return null;
        v = v.substring(5).trim();
        int slash = v.indexOf('/');
        if (slash < 0) return null;
        long total = parseLong(v.substring(slash + 1));
        String range = v.substring(0, slash).trim();
        int dash = range.indexOf('-');
        if (dash < 0) return new long[] {-1, -1, total};
        return new long[] {parseLong(range.substring(0, dash)), parseLong(range.substring(dash + 1)), total};
    }

    private static long parseLong(String s) {
        if (s == null) return -1;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void fail(DownloadRequest r, int code, String message) {
        post(r, l -> l.onDownloadFailed(r, code, message));
    }

    private interface Call {
        void run(DownloadStatusListenerV1 listener);
    }

    /** Delivers on the main thread, unless the request has been paused by then. */
    private void post(DownloadRequest r, Call call) {
        handler().post(() -> {
            DownloadStatusListenerV1 l = r.listener;
            if (!r.cancelled && l != null) call.run(l);
        });
    }

    private synchronized Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    private static class DownloadError extends IOException {
        private static final long serialVersionUID = 1L;
        final int code;
        final boolean retryable;

        DownloadError(int code, String message, boolean retryable) {
            super(message);
            this.code = code;
            this.retryable = retryable;
        }
    }
}

// A small stand-in for the ThinDownloadManager library, which is not served by any registry,
// written for this project.
package com.thin.downloadmanager;

/**
 * Connect and read timeout of 10 s, up to 3 retries after the first attempt. Each retry
 * multiplies the timeout by 2, and waits 1 s, 2 s, 4 s before the 1st, 2nd, 3rd retry.
 * Retries cover network errors and HTTP 408, 429 and 5xx.
 */
public class DefaultRetryPolicy {

    final int initialTimeoutMs = 10_000;
    final int maxRetries = 3;
    final float backoffMultiplier = 2f;
    final long initialDelayMs = 1_000;

    public DefaultRetryPolicy() {
    }

    int timeoutFor(int attempt) {
        return (int) Math.min(Integer.MAX_VALUE, initialTimeoutMs * Math.pow(backoffMultiplier, attempt));
    }

    long delayBefore(int retry) {
        return (long) (initialDelayMs * Math.pow(backoffMultiplier, retry - 1));
    }
}

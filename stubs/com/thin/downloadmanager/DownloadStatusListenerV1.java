// A small stand-in for the ThinDownloadManager library, which is not served by any registry,
// written for this project.
package com.thin.downloadmanager;

/**
 * Receives the outcome of one DownloadRequest. Every call arrives on the main thread. A request
 * paused through ThinDownloadManager.pause reports nothing further.
 */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    /**
     * errorCode is the HTTP status for HTTP errors (>= 400), or a negative code: -1 network
     * error, -2 local file error, -3 too many redirects, -4 unsupported or malformed URL.
     */
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    /**
     * totalBytes is -1 while the size is unknown; progress is then 0 until completion.
     */
    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}

/*
 * Mutable holder of one download's url, headers, size, file name and MIME type.
 */
package com.valretro.download.api;

import java.util.Map;

public class DownloadInfo {
    public String url;
    public Map<String, String> headers;
    public long fileLength;
    public String fileName;
    public String mimeType;
}

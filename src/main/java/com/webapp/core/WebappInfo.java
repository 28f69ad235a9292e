/*
 * Describes one webapp entry from the version list and manages its single local HTML file. name,
 * url and version come from JSON parsing. httpUrl, preloadUrl and localPath are filled in only by
 * WebappContext.getWebappInfo, so download and getWebResourceResponse need an object obtained
 * there. download fetches the file from httpUrl, and getWebResourceResponse serves it to a WebView
 * as UTF-8 HTML.
 */
package com.webapp.core;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.valretro.common.util.DownloadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class WebappInfo {

    public String name;
    public String url;
    public int version;

    protected String httpUrl;
    protected String preloadUrl;
    protected String localPath;

    public String getName(){
        return name;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public String getPreloadUrl() {
        return preloadUrl;
    }

    public File getAppFile(Context context) {

        return new File(localPath);
    }

    /**
     * Deletes every plain file in the folder that holds localPath, where other versions of the
     * same path would sit with a different _version suffix, before downloading again; subfolders
     * are kept.
     */
    public void download(Context context, final DownloadUtil.DownloadListener downloadListener) {
        final File localFile = getAppFile(context);
        File[] childFiles = localFile.getParentFile().listFiles();
        if (null != childFiles) {
            for (File file : childFiles) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }

        DownloadUtil.download(context, getHttpUrl(), null,
                localFile.getAbsolutePath(), true, true, downloadListener);
    }

    public WebResourceResponse getWebResourceResponse(Context context) {

        WebResourceResponse webResourceResponse = null;

        File localFile = getAppFile(context);
        // Null tells the interceptor to fall back to loading over the network.
        if (!localFile.exists()) {
            return null;
        }

        try {
            InputStream inputStream = new FileInputStream(localFile);
            webResourceResponse = new WebResourceResponse("text/html", "utf-8", inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return webResourceResponse;
    }


}

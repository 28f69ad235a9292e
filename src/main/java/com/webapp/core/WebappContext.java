/*
 * Keeps the host's WebappSpi in a static field and uses it to fetch a remote version list, cache
 * it as webapp/package.json under the app's files directory, and map a page URI to its WebappInfo
 * entry. init must run before anything else, because every other method reads the static SPI; init
 * also sets up the PlusNative reflection invoker. refreshVersionPackage writes the cached list on
 * a background thread. getWebappInfo reads that list back and fills in the entry's download URL,
 * preload URL and versioned local file path.
 */
package com.webapp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.StringUtil;
import com.webapp.bridge.PlusNative;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * description: webapp管理容器,在这里执行注册初始化
 */
public class WebappContext {

    private static final String tag = WebappContext.class.getSimpleName();

    private static WebappSpi webappSpi;

    /**
     * Must be called once before refreshVersionPackage or getWebappInfo, since both dereference
     * the stored SPI; the invoker is given the bridge instance together with its runtime class.
     */
    public static void init(WebappSpi webappSpi) {
        WebappContext.webappSpi = webappSpi;

        // 初始化反射invoker
        PlusNative plusNative = webappSpi.getPlusNative();
        PlusNative.initInvoker(plusNative, plusNative.getClass());
    }

    /**
     * 刷新Webapp, 更新版本信息列表
     */
    @SuppressLint("StaticFieldLeak")
    public static void refreshVersionPackage(final Context context) {

        // Runs the network fetch off the calling thread; any failure (network, JSON, file write)
        // is only printed, and the previous cached list stays in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(tag, "Webapp刷新版本列表:" + webappSpi.getVersionPackageUrl());
                    String content = DownloadUtil.getNetFile(webappSpi.getVersionPackageUrl(), null).content;

                    String localVersionList = getLocalVersionList(context);
                    boolean needUpdate = false;
                    if (!StringUtil.isEmpty(localVersionList)) {
                        JSONObject remote = JSON.parseObject(content);
                        JSONObject local = JSON.parseObject(localVersionList);

                        // Any difference triggers an update, so a remote version lower than the
                        // local one also overwrites it; with fastjson's getIntValue a missing
                        // "version" key reads as 0.
                        if (remote.getIntValue("version") != local.getIntValue("version")) {
                            needUpdate = true;
                        }
                    } else {
                        needUpdate = true;
                    }

                    // Dev mode rewrites the cache on every refresh, even when the versions match.
                    if (webappSpi.isDev() || needUpdate) {
                        // Parsing before the write means content that is not a JSON object throws
                        // here, so it never reaches the cached file.
                        JSONObject newObject = JSON.parseObject(content);

                        setLocalVersionList(context, content);
                        Log.d(tag, "Webapp版本列表更新: " + JSON.toJSONString(newObject, true));
                    } else {
                        Log.d(tag, "Webapp版本列表无变化");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static WebappInfo getWebappInfo(Context context, String uri) {
        String path = "";
        if (uri.startsWith("http")) {
            uri = uri.split("#")[0];
            String domain = getWebappSpi().getVersionPackageUrl().replace("package.json", "");
            path = uri.replace(domain, "/");
        } else {
            path = uri.split("#")[0];
        }

        String localVersionListStr;
        JSONObject localVersionList;
        try {
            localVersionListStr = getLocalVersionList(context);
            if (!StringUtil.isEmpty(localVersionListStr)) {
                localVersionList = JSON.parseObject(localVersionListStr);
            } else {
                localVersionList = null;
            }
            // Returns null when no list has been cached yet, or when reading the list failed,
            // because getLocalVersionList wraps an IOException in a RuntimeException.
            if (localVersionList == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        WebappInfo webappInfo = null;

        List<WebappInfo> webappInfos = JSON.parseArray(localVersionList.getJSONArray("webapps").toJSONString(), WebappInfo.class);
        for (WebappInfo info : webappInfos) {
            if (path.equals(info.url)) {
                webappInfo = info;
                break;
            }
        }
        if (webappInfo == null) {
            return null;
        }

        webappInfo.httpUrl = getWebappSpi().getVersionPackageUrl().replace("/package.json", path);
        webappInfo.preloadUrl = webappInfo.httpUrl + "#/preload";
        webappInfo.localPath = new File(context.getFilesDir() + "/webapp" + path + "_" + webappInfo.version).getAbsolutePath();

        return webappInfo;
    }

    public static WebappSpi getWebappSpi() {
        return webappSpi;
    }

    /**
     * Returns null, not an empty string, when the file has never been written.
     */
    private static String getLocalVersionList(Context context) {
        File file = new File(context.getFilesDir() + "/webapp/package.json");
        if (file.exists()) {
            try {
                return FileUtils.readFileToString(file, "utf-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * commons-io creates missing parent folders, so the first write also creates the webapp
     * folder; a failed rename surfaces as a RuntimeException, which the refresh thread catches.
     */
    private static void setLocalVersionList(Context context, String content) {
        File file = new File(context.getFilesDir() + "/webapp/package.json");
        File tempFile = new File(file.getPath() + ".tmp"); // 写完整后再替换, 读取方不会读到写了一半的文件
        try {
            FileUtils.writeStringToFile(tempFile, content, Charset.forName("utf-8"));
            if (!tempFile.renameTo(file)) {
                throw new IOException("rename failed: " + tempFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}

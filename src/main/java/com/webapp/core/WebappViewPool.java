/*
 * A static pool of preloaded WebappView instances, keyed by each webapp's preload URL. get hands
 * out the oldest idle view when one exists; otherwise it creates a view and hands it out once its
 * page load ends. After each handout it calls createIdle, which starts preloading a replacement
 * only if that URL's list is empty at the time. clear destroys the idle views and drops every
 * list, and a replacement still loading then notices the list it was meant for is gone and
 * destroys itself. Pooled views use the application context.
 */
package com.webapp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * description: WebappView 缓存池
 */
@SuppressLint("StaticFieldLeak")
public class WebappViewPool {

    private static String tag = WebappViewPool.class.getSimpleName();

    /**
     * Lists are created lazily by get or createIdle; a key with an empty list means views were
     * handed out but no idle one has finished loading yet.
     */
    private static Map<String, LinkedList<WebappView>> webappViewCache = new ConcurrentHashMap<>();

    /**
     * False for a URL the pool has never seen as well as for an empty list.
     */
    public synchronized static boolean hasIdle(WebappInfo webappInfo) {

        LinkedList<WebappView> cache = webappViewCache.get(webappInfo.getPreloadUrl());

        return cache != null && !cache.isEmpty();
    }

    /**
     * 获取一个WebappView
     */
    public synchronized static void get(final Context context, final WebappInfo webappInfo, final OnWebappViewListener onWebappViewListener) {

        LinkedList<WebappView> cache = webappViewCache.get(webappInfo.getPreloadUrl());
        if (cache == null) {
            cache = new LinkedList<>();
            webappViewCache.put(webappInfo.getPreloadUrl(), cache);
        }

        Log.d(tag, "WebappView缓存池请求一个实例");
        if (!cache.isEmpty()) {
            Log.d(tag, "WebappView缓存池存在空闲实例，成功分配");
            // The listener runs synchronously while the class lock is held, and only after that
            // does refilling start.
            onWebappViewListener.onFinish(cache.removeFirst());
            createIdle(context, webappInfo);
        } else {
            Log.d(tag, "WebappView缓存池不存在空闲实例，开始创建");
            // The caller waits for the load callback here, which also fires after a host lookup
            // failure, so the view handed out may not hold a loaded page.
            WebappView webappView = new WebappView(context.getApplicationContext());
            webappView.loadWebapp(webappInfo, new Callback() {
                @Override
                public void callback(WebappView webappView) {
                    Log.d(tag, "WebappView缓存池创建实例成功，成功分配");
                    onWebappViewListener.onFinish(webappView);
                    createIdle(context, webappInfo);
                }
            });

        }

    }

    /**
     * Only idle views are destroyed; views already handed out are not in any list and are left
     * alone. System.gc is only a hint to the runtime.
     */
    public synchronized static void clear() {

        for (List<WebappView> cache : webappViewCache.values()) {
            for (WebappView cacheWebView : cache) {
                cacheWebView.destroy();
            }
        }
        webappViewCache.clear();
        System.gc();
        Log.d(tag, "WebappView缓存池被清空");
    }

    /**
     * Not synchronized itself; it runs under the lock when called from get, but its load callback
     * runs later, outside the lock.
     */
    private static void createIdle(Context context, final WebappInfo webappInfo) {
        LinkedList<WebappView> cache = webappViewCache.get(webappInfo.getPreloadUrl());
        if (cache == null) {
            cache = new LinkedList<>();
            webappViewCache.put(webappInfo.getPreloadUrl(), cache);
        }

        // Views join the list only when their load finishes, so two calls made before the first
        // load ends will both start a view.
        if (cache.size() > 0) {
            return;
        }

        // 创建一个空闲Webapp实例
        Log.d(tag, "WebappView缓存池创建空闲实例");
        WebappView webappView = new WebappView(context.getApplicationContext());
        final LinkedList<WebappView> finalCache = cache;
        webappView.loadWebapp(webappInfo, new Callback() {
            @Override
            public void callback(WebappView webappView) {
                // Identity, not equality, is compared, so a new list that get creates for the same
                // URL after clear also fails the check, and the late view is destroyed rather than
                // added.
                if (webappViewCache.get(webappInfo.getPreloadUrl()) != finalCache) { // 加载期间缓存池已被清空
                    webappView.destroy();
                    return;
                }
                Log.d(tag, "WebappView缓存池成功创建一个空闲实例");
                finalCache.add(webappView);

                // Logs how many idle views each preload URL holds after the addition.
                StringBuilder builder = new StringBuilder();
                builder.append("================WebappView缓存池信息===============\n");
                for (String webappKey : webappViewCache.keySet()) {
                    LinkedList<WebappView> cache = webappViewCache.get(webappKey);
                    builder.append(webappKey).append(" = ").append(cache.size()).append("\n");
                }
                builder.append("==================================================\n");
                Log.d(tag, builder.toString());
            }
        });
    }

}

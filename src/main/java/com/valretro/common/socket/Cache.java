/*
 * Keeps response data per request key in two layers: an in-memory map of JSON text and one file
 * per key under the app cache directory. get checks memory, then the file, and fills memory from
 * the file; put writes only the file and drops the memory entry, so the next get reloads what was
 * written. Both are synchronized on the class, so the map is never used by two threads at once.
 */
package com.valretro.common.socket;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Cache {

    /**
     * Maps a request key to the full stored JSON text with key, md5 and data; only get adds
     * entries.
     */
    private static final Map<String, String> cacheContainer = new HashMap<>();

    public String key;
    public String md5;
    public JSONObject data;

    public static synchronized Cache get(Context context, String key) {
        String cache = cacheContainer.get(key);
        if (cache != null) {
            try {
                // Each hit parses a fresh object, so callers may change it without touching the
                // stored text; a parse failure falls through to the file.
                return JSON.parseObject(cache, Cache.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File file = getFile(context, key);
        if (file.exists()) {
            try {
                JSONObject json = JSON.parseObject(FileUtils.readFileToString(file, "utf-8"));
                Cache cacheObject = new Cache();
                cacheObject.key = json.getString("key");
                cacheObject.md5 = json.getString("md5");
                cacheObject.data = json.getJSONObject("data");
                cacheContainer.put(key, json.toJSONString());
                return cacheObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static synchronized void put(Context context, String key, String md5, JSONObject data) {
        cacheContainer.remove(key);
        File file = getFile(context, key);
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("md5", md5);
        json.put("data", data);
        try {
            // A failed write is only printed; a later get then finds no file, or an older one, and
            // the caller is not told.
            FileUtils.writeStringToFile(file, json.toJSONString(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getFile(Context context, String key) {
        File dir = new File(context.getCacheDir() + "/socket/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Hashing the key turns arbitrary text such as a URL and JSON into the file name, one file
        // per distinct key.
        return new File(dir.getAbsolutePath() + "/" + StringUtil.md5(key));
    }

}

/*
 * Null-tolerant access to a view's JSONObject data. The getters fall back to the default when the
 * data, the key or the stored value is null, and the putters do nothing when the data or the key
 * is null. The typed methods all go through getObject and putObject.
 */
package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONObject;

/**
 * 视图数据的读写，键是视图的 jbind。没有键或没有数据时返回默认值。
 */
public final class JSONUtil {

    public static Object getObject(JSONObject data, String key, Object def) {
        if (data == null || key == null) {
            return def;
        }
        Object value = data.get(key);
        return value == null ? def : value;
    }

    /**
     * Booleans and their text forms ("true", "1") are read through fastjson's conversion.
     */
    public static boolean getBoolean(JSONObject data, String key, boolean def) {
        // Checking through getObject first means null data is never dereferenced below, and a
        // missing or null key returns def.
        if (getObject(data, key, null) == null) {
            return def;
        }
        return data.getBooleanValue(key);
    }

    public static void putObject(JSONObject data, String key, Object value) {
        if (data != null && key != null) {
            data.put(key, value);
        }
    }

    public static void putBoolean(JSONObject data, String key, boolean value) {
        putObject(data, key, value);
    }

    public static void putString(JSONObject data, String key, String value) {
        putObject(data, key, value);
    }

}

/*
 * Parses HLS playlist text into playlist-level fields and a list of entries. Tag lines either set
 * a field or add attributes to a pending map. The next non-tag line becomes a FileInfo that takes
 * that map, and a fresh map then starts. The same parse serves media playlists (segments with
 * durations) and master playlists (variants with RESOLUTION). LiveTask writes entries to JSON and
 * reads them back.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class M3U8Info {
    private static final String tag = M3U8Info.class.getSimpleName();
    /**
     * Seconds from #EXT-X-TARGETDURATION; stays 0 if the tag is absent.
     */
    public long EXT_X_TARGETDURATION = 0;
    public String EXT_X_MEDIA_SEQUENCE;
    public boolean EXT_X_ENDLIST = false;
    public boolean isMaster = false;
    public boolean isEncrypted = false;
    public String encryptedMETHOD;
    public String encryptedURI;
    public String encryptedIV;
    public List<FileInfo> fileInfos = new LinkedList<>();

    @JSONField(serialize = false)
    public void load(String url) throws IOException {
        // Relative entries are resolved against the url returned with the content, not against the
        // argument.
        DownloadUtil.NetFile netFile = DownloadUtil.getNetFile(url, null);
        Log.d(tag, netFile.content);
        load(netFile.url, netFile.content);
    }

    @JSONField(serialize = false)
    public void load(String url, String content) {
        String key;
        String value;
        int keyIndex;
        Map<String, String> attributeMap = new HashMap<>();
        // The MAX_VALUE limit keeps trailing empty pieces, which the empty check skips. trim also
        // removes a trailing \r from CRLF text.
        for (String line : content.split("\n", Integer.MAX_VALUE)) {
            line = line.trim();
            if (StringUtil.isEmpty(line)) {
                continue;
            }
            if (line.startsWith("#")) {
                // Tags match case-insensitively. "#EXT-X-TARGETDURATION:10" sets 10, and a
                // non-integer value throws NumberFormatException out of load.
                if (line.toUpperCase().startsWith("#EXT-X-TARGETDURATION")) {
                    EXT_X_TARGETDURATION = Long.parseLong(line.split(":")[1]);
                }
                if (line.toUpperCase().startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    EXT_X_MEDIA_SEQUENCE = line.split(":")[1].trim();
                }
                if (line.toUpperCase().startsWith("#EXTINF")) {
                    // "#EXTINF:9.009,Title" stores "9.009" under Duration for the next entry.
                    String duration = line.split(":")[1].split(",")[0];
                    attributeMap.put("Duration", duration);
                }
                if (line.toUpperCase().startsWith("#EXT-X-ENDLIST")) {
                    EXT_X_ENDLIST = true;
                }
                if (line.toUpperCase().startsWith("#EXT-X-STREAM-INF")) {
                    isMaster = true;
                    // Quotes are stripped before splitting on commas, so
                    // "BANDWIDTH=1280000,RESOLUTION=1280x720" yields BANDWIDTH and RESOLUTION. A
                    // quoted value containing commas falls into pieces, and pieces without "=" are
                    // dropped.
                    String attributeLine = line.replace("#EXT-X-STREAM-INF:", "");
                    attributeLine = attributeLine.replace("\"", "");
                    for (String s : attributeLine.trim().split(",")) {
                        keyIndex = s.indexOf("=");
                        if (keyIndex < 0) {
                            continue;
                        }
                        key = s.substring(0, keyIndex).trim().toUpperCase();
                        value = s.substring(keyIndex + 1).trim();
                        attributeMap.put(key, value);
                    }
                }
                if (line.toUpperCase().startsWith("#EXT-X-KEY")) {
                    isEncrypted = true;
                    // Only METHOD, URI and IV are kept, and a later key tag overwrites earlier
                    // values.
                    String attributeLine = line.replace("#EXT-X-KEY:", "");
                    attributeLine = attributeLine.replace("\"", "");
                    for (String s : attributeLine.trim().split(",")) {
                        keyIndex = s.indexOf("=");
                        if (keyIndex < 0) {
                            continue;
                        }
                        key = s.substring(0, keyIndex).trim().toUpperCase();
                        value = s.substring(keyIndex + 1).trim();
                        switch (key) {
                            case "METHOD":
                                encryptedMETHOD = value;
                                break;
                            case "URI":
                                encryptedURI = M3U8Util.getFullUrl(url, value);
                                break;
                            case "IV":
                                encryptedIV = value;
                                break;
                        }
                    }
                }
            } else {
                // Any non-tag line is an entry: its url is made absolute and it takes the
                // attributes gathered since the previous entry.
                FileInfo info = new FileInfo();
                info.attributes = attributeMap;
                info.url = M3U8Util.getFullUrl(url, line);
                fileInfos.add(info);
                attributeMap = new HashMap<>();
            }
        }
        Log.d(tag, JSON.toJSONString(this, true));
    }

    @JSONField(serialize = false)
    public boolean isLive() {
        // With no ENDLIST, sequence "1543" counts as live, while sequence "0" or a missing one
        // does not. serialize = false keeps fastjson from writing this getter as a property.
        return !EXT_X_ENDLIST && !StringUtil.isEmpty(EXT_X_MEDIA_SEQUENCE) && !EXT_X_MEDIA_SEQUENCE.equals("0");
    }

    @JSONField(serialize = false)
    public FileInfo getHighestResolution() {
        //自动选择一个最高分辨率
        try {
            int maxWidth = 0;
            // The first entry is the fallback when no entry has a usable "WxH" resolution. The
            // widest entry wins and ties keep the earlier one, so 640x360, 1920x1080, 1280x720
            // picks 1920x1080.
            FileInfo target = fileInfos.get(0);
            for (FileInfo item : fileInfos) {
                String resolution = item.getResolution();
                if (StringUtil.isEmpty(resolution)) {
                    continue;
                }
                String[] wh = resolution.split("x");
                if (wh.length != 2) {
                    continue;
                }
                int width = Integer.parseInt(wh[0]);
                if (maxWidth > 0) {
                    if (width <= maxWidth) {
                        continue;
                    }
                }
                maxWidth = width;
                target = item;
            }
            Log.d(tag, "自动选择最高分辨率:" + target.url + ", 宽度为" + maxWidth + "P");
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            // A non-numeric width lands here and yields the last entry. With an empty list both
            // lookups throw, so the exception leaves the method.
            return fileInfos.get(fileInfos.size() - 1);
        }
    }

    public static class FileInfo {
        public String url;
        /**
         * transient keeps the local file out of the JSON lines in video.json; finish() sets it
         * after reading them back.
         */
        public transient File file;
        /**
         * Serialized with the entry, so the Duration stored in video.json can be read back by
         * getDuration.
         */
        public Map<String, String> attributes = new HashMap<>();

        public String getResolution() {
            return attributes.get("RESOLUTION");
        }

        public int getDuration() {
            String duration = attributes.get("Duration");
            if (StringUtil.isEmpty(duration)) {
                return 0;
            }
            // Fractional seconds are truncated: "9.009" gives 9 and "0.5" gives 0.
            return (int) Double.parseDouble(duration);
        }
    }
}

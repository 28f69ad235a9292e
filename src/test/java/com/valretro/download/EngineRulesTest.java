/*
 * Checks the download engine's base rules through its public static and instance entry points.
 * M3U8Info.load parses playlist text against the playlist's own URL, and the parsed object is
 * written with fastjson and read back to show its fields survive. Plan is driven only through
 * static calls keyed by the id that addPlan returns, and the test fetches the plan again after
 * each change. DownloadManager's thread-count setter is checked against its getter.
 */
package com.valretro.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.valretro.download.api.DownloadManager;
import com.valretro.download.core.M3U8Info;
import com.valretro.download.core.Plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the engine rests on: M3U8 parsing (and its video.json round trip), the plan's type
 * and progress text, and the M3U8 thread count setting.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test
    public void m3u8ParsingResolvesEntriesReadsTagsAndSurvivesVideoJson() {
        // One load covers several parsing cases: CRLF line endings, a blank line, a lower-case
        // extinf tag, a root-relative key URI, and both a relative and an absolute segment URL.
        M3U8Info media = load("http://h.example:8080/a/b/index.m3u8", "#EXTM3U\r\n#EXT-X-TARGETDURATION:10\r\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"/k/key.bin\",IV=0x1f\r\n"
                + "#extinf:9.9,first\r\nseg1.ts\r\n\r\n#EXTINF:0.5,\r\nhttps://cdn.example/seg2.ts\r\n");
        assertEquals(10, media.EXT_X_TARGETDURATION);
        assertTrue(media.isEncrypted);
        // The root-relative key URI "/k/key.bin" resolves against the playlist's scheme, host and
        // port and drops the /a/b path, while the method and IV are kept as written.
        assertEquals("AES-128 http://h.example:8080/k/key.bin 0x1f", media.encryptedMETHOD + " " + media.encryptedURI + " " + media.encryptedIV);
        // The relative entry resolves against the playlist's directory /a/b/, and the absolute one
        // is kept as is; the blank line adds no entry.
        assertEquals("[http://h.example:8080/a/b/seg1.ts, https://cdn.example/seg2.ts]", urls(media));
        // Durations come out as whole seconds cut down, not rounded: 9.9 gives 9 and 0.5 gives 0.
        assertEquals(9, media.fileInfos.get(0).getDuration());
        assertEquals(0, media.fileInfos.get(1).getDuration());
        assertFalse(media.isMaster);
        // live: no ENDLIST and a media sequence other than 0
        assertTrue(media.isLive());
        // With the same non-zero sequence, an ENDLIST tag makes the playlist not live.
        assertFalse(load("http://h.example/v.m3u8", "#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:1,\na.ts\n#EXT-X-ENDLIST\n").isLive());
        // A sequence of 0 without ENDLIST is not live either, so both conditions are needed.
        assertFalse(load("http://h.example/v.m3u8", "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\na.ts\n").isLive());

        // Writing and parsing back checks that every field the test reads, including each entry's
        // attributes map, can be written by fastjson and rebuilt.
        M3U8Info stored = JSON.parseObject(JSON.toJSONString(media, true), M3U8Info.class);
        assertEquals(urls(media), urls(stored));
        // The raw duration text "9.9" is kept in the attributes map, so the exact value survives
        // even though getDuration gives 9.
        assertEquals("7 9.9", stored.EXT_X_MEDIA_SEQUENCE + " " + stored.fileInfos.get(0).attributes.get("Duration"));
        assertEquals(media.encryptedURI, stored.encryptedURI);

        // Three variant streams whose attributes come in differing order; one has no bandwidth,
        // and one CODECS value holds a comma inside quotes.
        M3U8Info master = load("http://h.example/tv/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1000,RESOLUTION=1280x720\nmid.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1920x1080,CODECS=\"avc1,mp4a\"\n/hi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64\naudio.m3u8\n");
        assertTrue(master.isMaster);
        // Relative variants resolve against /tv/, while the root-relative /hi.m3u8 resolves
        // against the host only.
        assertEquals("[http://h.example/tv/mid.m3u8, http://h.example/hi.m3u8, http://h.example/tv/audio.m3u8]", urls(master));
        assertEquals("1000", master.fileInfos.get(0).attributes.get("BANDWIDTH"));
        // The second variant is picked although it lists no BANDWIDTH, and its quoted comma in
        // CODECS does not break the attribute parse.
        assertEquals("1920x1080", master.getHighestResolution().getResolution());
    }

    @Test
    public void planTypeAndProgressTextFollowWhatTheDownloadTurnsOutToBe() {
        // The arguments are the URL, the headers (null here) and a file name; the returned id is
        // the key for every later static call.
        long id = Plan.addPlan("http://h.example/a.mp4", null, "a.b.mp4");
        Plan plan = Plan.getPlan(id);
        // The trailing part of the joined text is empty, so progressText is "0%" and a null header
        // map is stored as empty text rather than "null".
        assertEquals(Plan.Type_Common + " Downloading 0% ", plan.type + " " + plan.status + " " + plan.progressText + " " + plan.headers);
        // From "a.b.mp4" the base is the part before the first dot and the extension is the part
        // after the last dot, joined by an underscore and 14 digits.
        assertTrue(Plan.createTargetFileName(id).matches("a_\\d{14}\\.mp4"));

        // Switching to M3U8 replaces the URL, and the progress text becomes a count pair starting
        // at "0 / 0".
        Plan.change2M3U8(id, "http://h.example/v.m3u8");
        plan = Plan.getPlan(id);
        assertEquals(Plan.Type_M3U8 + " http://h.example/v.m3u8 0 / 0", plan.type + " " + plan.url + " " + plan.progressText);
        Plan.change2Live(id, "http://h.example/live.m3u8");
        // A live plan reports a byte amount rather than a percentage or a count, starting at "0B".
        assertEquals(Plan.Type_Live + " 0B", Plan.getPlan(id).type + " " + Plan.getPlan(id).progressText);
        // The arguments are speed 2048, progress 40 and a null text; the text then prints as
        // empty, so null is not kept as the word "null".
        Plan.updateProgress(id, 2048, 40, null);
        plan = Plan.getPlan(id);
        assertEquals("2048 40 ", plan.speed + " " + plan.progress + " " + plan.progressText);

        // a URL that is not http is playlist content, kept with its headers
        long local = Plan.addPlan("content://files/v.m3u8", Collections.singletonMap("Referer", "http://h.example/"), "movie");
        assertEquals(Plan.Type_M3U8, Plan.getPlan(local).type);
        // The header map passed to addPlan can be read back through getHeader.
        assertEquals("http://h.example/", Plan.getPlan(local).getHeader().get("Referer"));
        // With no dot in "movie", both the base and the extension are the whole name.
        assertTrue(Plan.createTargetFileName(local).matches("movie_\\d{14}\\.movie"));
    }

    @Test
    public void m3u8ThreadCountKeepsOnlyPositiveSettings() {
        assertEquals(10, DownloadManager.getM3U8Threads());
        DownloadManager.setM3U8Threads(3);
        // Zero and a negative value are ignored, so the last positive value, 3, stays.
        DownloadManager.setM3U8Threads(0);
        DownloadManager.setM3U8Threads(-2);
        assertEquals(3, DownloadManager.getM3U8Threads());
    }

    /**
     * load needs the playlist URL to resolve relative entries and key URIs.
     */
    private static M3U8Info load(String url, String content) {
        M3U8Info info = new M3U8Info();
        info.load(url, content);
        return info;
    }

    /**
     * Entry URLs are joined in list order in List.toString form, "[a, b]", so the assertions check
     * order as well as content.
     */
    private static String urls(M3U8Info info) {
        List<String> urls = new ArrayList<>();
        for (M3U8Info.FileInfo fileInfo : info.fileInfos) urls.add(fileInfo.url);
        return urls.toString();
    }
}

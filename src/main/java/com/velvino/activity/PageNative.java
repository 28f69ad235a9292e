/*
 * Bridge that a WebView page calls with extracted media; it turns the result into the video list
 * screen. onMediaResourceExtract runs its work through HandlerUtil.updateUI. It closes the
 * BrowserActivity's extraction dialog, sorts the page's videos by quality, appends
 * browserActivity.sniffedVideoUrls, removes repeated URLs with filterRepeatUrl and opens
 * VideoActivity. It reads and writes fields of the BrowserActivity passed to the constructor.
 */
package com.velvino.activity;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.statistics.StatisticsUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class PageNative {

    private BrowserActivity browserActivity;

    public PageNative(BrowserActivity browserActivity) {
        this.browserActivity = browserActivity;
    }

    /**
     * Called from JavaScript on a WebView thread rather than the UI thread, hence the updateUI
     * wrapper. Expects JSON holding a "videoArray" array. An empty string only closes the dialog.
     * Any error while parsing or launching is reported, not thrown.
     */
    @JavascriptInterface
    public void onMediaResourceExtract(String videoListStr) {
        HandlerUtil.updateUI(browserActivity.getActivity(), new HandlerUtil.Handle() {
            @Override
            public void updateUI() {
                if (browserActivity.extractVideoLoadingDialog != null && browserActivity.extractVideoLoadingDialog.isShowing()) {
                    browserActivity.extractVideoLoadingDialog.dismiss();
                    // Set to null so the next check skips a dialog that is already dismissed.
                    browserActivity.extractVideoLoadingDialog = null;
                }

                try {
                    if (!StringUtil.isEmpty(videoListStr)) {
                        final JSONArray videoArray = JSON.parseObject(videoListStr).getJSONArray("videoArray");
                        if (!videoArray.isEmpty()) {
                            // Highest quality first; unparsable qualities go last
                            videoArray.sort(new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    JSONObject j1 = (JSONObject) o1;
                                    JSONObject j2 = (JSONObject) o2;
                                    // Qualities like "720p" or "1080P" parse to 720 and 1080. A
                                    // missing or unparsable quality sorts after a parsable one;
                                    // two of them compare equal.
                                    String q1 = j1.getString("quality");
                                    String q2 = j2.getString("quality");
                                    if (StringUtil.isEmpty(q1) && StringUtil.isEmpty(q2)) {
                                        return 0;
                                    }
                                    int height1;
                                    try {
                                        height1 = Integer.parseInt(q1.toLowerCase().replace("p", ""));
                                    } catch (Exception e) {
                                        // MIN_VALUE places unparsable qualities below every parsed
                                        // height. The comparison below uses > and < rather than
                                        // subtraction, because subtraction would overflow with
                                        // MIN_VALUE.
                                        height1 = Integer.MIN_VALUE;
                                    }
                                    int height2;
                                    try {
                                        height2 = Integer.parseInt(q2.toLowerCase().replace("p", ""));
                                    } catch (Exception e) {
                                        height2 = Integer.MIN_VALUE;
                                    }
                                    if (height1 > height2) {
                                        return -1;
                                    } else if (height1 < height2) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                        }

                        // URLs from sniffedVideoUrls are appended after sorting, so they always come
                        // last, in their own order.
                        for (String url : browserActivity.sniffedVideoUrls) {
                            JSONObject j = new JSONObject();
                            j.put("url", url);
                            videoArray.add(j);
                        }

                        // Also runs when the page gave an empty array, so sniffed URLs alone can
                        // fill the screen.
                        VideoActivity.startActivity(browserActivity.getContext(), browserActivity.getCurrUrl(), filterRepeatUrl(videoArray));
                    }
                } catch (Exception e) {
                    StatisticsUtil.reportError(browserActivity.getContext(), e);
                }
            }
        });
    }

    /**
     * Keeps the first entry for each url and preserves order. After sorting, the highest-quality
     * entry of a repeated URL survives, and a sniffed URL already in the page list is dropped.
     * Example: [a 1080p, b 720p, a] gives [a 1080p, b 720p].
     */
    private JSONArray filterRepeatUrl(JSONArray videoArray) {
        JSONArray array = new JSONArray();

        Set<String> urlSet = new HashSet();
        for (int i = 0; i < videoArray.size(); i++) {
            JSONObject j = videoArray.getJSONObject(i);
            String url = j.getString("url");
            if (!urlSet.contains(url)) {
                array.add(j);

                urlSet.add(url);
            }
        }

        return array;
    }
}

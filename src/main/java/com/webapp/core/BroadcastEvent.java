package com.webapp.core;

import com.alibaba.fastjson.JSONObject;

/**
 * 页面发布的广播, 由 EventBus 传给所有 WebappActivity
 */
public class BroadcastEvent {

    public JSONObject msg;
}

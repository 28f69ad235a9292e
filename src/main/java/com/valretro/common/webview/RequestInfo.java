/*
 * Serializable holder for one request's URL and header map.
 */
package com.valretro.common.webview;

import java.io.Serializable;
import java.util.Map;

public final class RequestInfo implements Serializable {

    public String url;
    public Map<String, String> headers;
}

/*
 * Receives the WebappView that WebappViewPool.get hands to its caller.
 */
package com.webapp.core;

public interface OnWebappViewListener {

    void onFinish(WebappView webappView);
}

/*
 * One-method hook that WebappView calls once its preload ends.
 */
package com.webapp.core;

public interface Callback {

    void callback(WebappView webappView);
}

/*
 * Settings the host supplies: the bridge object, a dev flag and the version-list URL.
 */
package com.webapp.core;

import com.webapp.bridge.PlusNative;

public interface WebappSpi {

    PlusNative getPlusNative();

    boolean isDev();

    String getVersionPackageUrl();

}

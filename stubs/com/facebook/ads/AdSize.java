// Plain stand-in for the Facebook Audience Network SDK (not served by any registry): it initialises and never fills.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}

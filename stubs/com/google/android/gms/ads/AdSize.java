// Plain stand-in for the Google Mobile Ads SDK (not served by any registry): it initialises and never fills.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}

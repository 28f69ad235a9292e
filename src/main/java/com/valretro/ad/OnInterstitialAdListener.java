/*
 * Callback that AdContext runs when an interstitial closes or none can be shown.
 */
package com.valretro.ad;

public interface OnInterstitialAdListener {

    void onAdClose();
}

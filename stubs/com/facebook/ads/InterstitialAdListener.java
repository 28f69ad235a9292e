// Plain stand-in for the Facebook Audience Network SDK (not served by any registry): it initialises and never fills.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

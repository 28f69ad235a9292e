// Plain stand-in for the Facebook Audience Network SDK (not served by any registry): it initialises and never fills.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        AdError.postNoFill(this, adListener);
    }
}

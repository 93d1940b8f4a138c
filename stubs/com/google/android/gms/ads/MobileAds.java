// Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads, not used from the
// registry). A plain local stand-in: initialize() starts nothing but a log line (once); no ad network
// is reached and no ad is ever filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static volatile boolean initialized;

    private MobileAds() {
    }

    /**
     * There is no overload taking an initialization-complete listener here, unlike the real SDK.
     */
    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
        if (initialized) return;
        initialized = true;
        Log.i("MobileAds", "Ads stand-in initialized: no ad will be filled");
    }
}

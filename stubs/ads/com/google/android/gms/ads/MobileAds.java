// Stand-in for AdMob's SDK entry point (the real SDK is not on this build's class path).
// Initialising always succeeds.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    /** Nothing to set up: the stand-in's adverts need no account or network. */
    public static void initialize(Context context) { }

    private MobileAds() { }
}

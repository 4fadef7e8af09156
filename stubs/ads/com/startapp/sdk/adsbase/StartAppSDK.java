// Stand-in for Start.io's SDK entry point: the real SDK is not on this build's class path,
// so this plain class lets the app link and run. Initialising always succeeds.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {

    /** Nothing to set up: the stand-in's adverts need no account or network. */
    public static void init(Context context, String appId, boolean returnAdsEnabled) { }

    private StartAppSDK() { }
}

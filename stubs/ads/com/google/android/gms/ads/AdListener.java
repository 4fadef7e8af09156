// Stand-in for AdMob's banner listener (the real SDK is not on this build's class path): an
// abstract class whose callbacks do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) { }
}

// Stand-in for Unity Ads' initialisation listener (the real SDK is not on this build's class path).
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}

// Stand-in for Unity Ads (the real SDK is not on this build's class path). Initialising and
// loading always succeed, and a show is watched to the end; every answer comes on the main
// thread, as the real SDK's callbacks do.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    // The stand-in never fails, so no failure is named in the error types.
    public enum UnityAdsInitializationError { }
    public enum UnityAdsLoadError { }
    public enum UnityAdsShowError { }
    public enum UnityAdsShowCompletionState { COMPLETED }

    public static void initialize(Context context, String gameId, boolean testMode,
            IUnityAdsInitializationListener l) {
        main().post(l::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener l) {
        main().post(() -> l.onUnityAdsAdLoaded(placementId));
    }

    public static void show(Activity a, String placementId, IUnityAdsShowListener l) {
        main().post(() -> {
            l.onUnityAdsShowStart(placementId);
            l.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }

    // A new handler per call: nothing static outlives a test's main looper.
    private static Handler main() { return new Handler(Looper.getMainLooper()); }

    private UnityAds() { }
}

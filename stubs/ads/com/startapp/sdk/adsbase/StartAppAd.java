// Stand-in for Start.io's full-screen advert (the real SDK is not on this build's class path).
// A load always succeeds and a show is watched to the end; both answer on the main thread, as
// the real SDK's callbacks do.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {

    /** AUTOMATIC is an interstitial; REWARDED_VIDEO pays out through the video listener. */
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdMode mode = AdMode.AUTOMATIC;
    private VideoListener video;

    public StartAppAd(Context context) { }

    public void setVideoListener(VideoListener l) { video = l; }

    public void loadAd(AdEventListener l) { loadAd(AdMode.AUTOMATIC, l); }

    public void loadAd(AdMode m, AdEventListener l) {
        mode = m;
        main.post(() -> l.onReceiveAd(this));
    }

    /** An interstitial shown with nobody listening. */
    public void showAd() { showAd(null); }

    public void showAd(AdDisplayListener l) {
        main.post(() -> {
            if (l != null) l.adDisplayed(this);
            // A rewarded video runs to its end before the advert closes.
            if (mode == AdMode.REWARDED_VIDEO && video != null) video.onVideoCompleted();
            if (l != null) l.adHidden(this);
        });
    }
}

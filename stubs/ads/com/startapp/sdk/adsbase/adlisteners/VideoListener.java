// Stand-in for Start.io's rewarded-video listener (the real SDK is not on this build's class
// path): it fires when the video has been watched to the end.
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}

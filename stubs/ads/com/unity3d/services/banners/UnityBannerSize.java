// Stand-in for Unity Ads' banner size (the real SDK is not on this build's class path), in dp.
package com.unity3d.services.banners;

public final class UnityBannerSize {
    final int width, height;

    public UnityBannerSize(int width, int height) { this.width = width; this.height = height; }
}

// Stand-in for AdMob's banner size (the real SDK is not on this build's class path), in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width, height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }
}

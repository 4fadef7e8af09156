// Stand-in for Unity Ads' banner error (the real SDK is not on this build's class path). The
// stand-in's banners never fail, so it carries nothing.
package com.unity3d.services.banners;

public final class BannerErrorInfo { }

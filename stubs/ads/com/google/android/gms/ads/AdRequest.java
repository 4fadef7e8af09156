// Stand-in for AdMob's ad request (the real SDK is not on this build's class path). The
// stand-in's requests carry no targeting, so a request is only a ticket to load.
package com.google.android.gms.ads;

public final class AdRequest {
    /** AdMob's code for a request it refuses, such as one with a malformed ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() { }

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}

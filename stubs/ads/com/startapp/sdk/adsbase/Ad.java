// Stand-in for Start.io's advert base class (the real SDK is not on this build's class path):
// the type the advert listeners are handed.
package com.startapp.sdk.adsbase;

public class Ad { }

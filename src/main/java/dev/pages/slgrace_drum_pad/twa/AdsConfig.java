package dev.pages.slgrace_drum_pad.twa;

/** AdMob's ids. These are AdMob's public test ids; a release puts the app's own here. */
public final class AdsConfig {

    /** The real SDK reads this from the manifest's com.google.android.gms.ads.APPLICATION_ID. */
    public static final String ADMOB_APP_ID = "ca-app-pub-3940256099942544~3347511713";
    /** The banner unit; left empty, AdMob stays out of the banner order. */
    public static String admobBannerId = "ca-app-pub-3940256099942544/6300978111";

    /** AdMob is live when its manifest switch is on and a banner unit is set. */
    public static boolean admobLive() {
        return AdsSwitches.admobOn() && !admobBannerId.isEmpty();
    }

    private AdsConfig() { }
}

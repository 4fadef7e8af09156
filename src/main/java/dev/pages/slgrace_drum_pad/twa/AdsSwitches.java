package dev.pages.slgrace_drum_pad.twa;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * One on/off switch per advert network, set in the manifest's application meta-data
 * ("ads.startio", "ads.unity", "ads.admob"), so a build can drop a network without a code
 * change. A missing entry means off.
 */
public final class AdsSwitches {

    private static boolean startio, unity, admob;

    public static void init(Activity a) throws PackageManager.NameNotFoundException {
        // The meta-data comes only with GET_META_DATA; the plain ApplicationInfo may lack it.
        Bundle md = a.getPackageManager()
                .getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA).metaData;
        startio = md.getBoolean("ads.startio");
        unity = md.getBoolean("ads.unity");
        admob = md.getBoolean("ads.admob");
    }

    public static boolean startioOn() { return startio; }
    public static boolean unityOn()   { return unity; }
    public static boolean admobOn()   { return admob; }

    private AdsSwitches() { }
}

package dev.pages.slgrace_drum_pad.twa;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

/** The AdMob wrapper HouseAds calls: AdMob is first in its banner order. */
public final class Ads {

    public static void init(Activity a) {
        // The application context keeps the SDK from holding on to this Activity.
        MobileAds.initialize(a.getApplicationContext());
    }

    /** Puts an AdMob banner over the branded strip; if it fails to load, fallback runs. */
    public static void bannerInto(Activity a, FrameLayout slot, Runnable fallback) {
        AdView v = new AdView(a);
        v.setAdSize(AdSize.BANNER);
        v.setAdUnitId(AdsConfig.admobBannerId);
        v.setAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(LoadAdError e) {
                // The slot drops back to the strip alone, so the next network finds it free.
                slot.removeView(v);
                fallback.run();
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        slot.addView(v, lp);
        v.loadAd(new AdRequest.Builder().build());
    }

    private Ads() { }
}

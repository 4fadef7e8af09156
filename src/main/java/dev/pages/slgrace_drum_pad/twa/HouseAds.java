/*
 * Puts the ad networks behind static calls that screens use for a banner slot, interstitials and
 * rewarded ads, and the AD_FREE flag short-circuits each public entry point. init sets up the
 * per-network switches. lazyInit then starts Start.io, Unity Ads and the AdMob side at most once,
 * and Unity's initialisation callback marks it ready and preloads full-screen ads. banner hands
 * back a slot holding a text strip and records it as the one live slot, which attachBanner later
 * upgrades by adding a network banner view. Network calls sit inside catches of Throwable.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/** Single facade the whole app uses. Each network has its own switch (AdsSwitches).
 *  Banner order: AdMob if live, else Unity once initialised, else Start.io; with nothing
 *  live the slot shows a branded strip. Full-screen ads try Unity first, then Start.io.
 *  Ad-Free purchasers never see any of it. Every call is guarded; an ad problem never
 *  becomes a crash. */
public final class HouseAds {

    /**
     * Read by entry points without locking; volatile makes a change on one thread visible to ad
     * callbacks and UI posts on others. Turning it on stops new ads but leaves a banner already
     * placed in a slot in place.
     */
    public static volatile boolean AD_FREE = false;

    /**
     * The switch is consulted on every call rather than stored, so a switch change applies to the
     * next banner or ad request.
     */
    public static boolean startioOn() {
        return AdsSwitches.startioOn() && !"YOUR_STARTIO_APP_ID".isEmpty();
    }
    public static boolean unityOn() {
        return AdsSwitches.unityOn() && !"YOUR_UNITY_GAME_ID".isEmpty();
    }
    /**
     * Reports false for ad-free users even when networks are switched on; AdMob is counted through
     * AdsConfig.admobLive().
     */
    public static boolean anyOn() {
        if (AD_FREE) return false;
        return unityOn() || startioOn() || AdsConfig.admobLive();
    }

    /** Initialises the per-network switches. */
    public static void init(Activity a) {
        // Any Throwable from switch setup is dropped so the calling screen keeps starting.
        try { AdsSwitches.init(a); } catch (Throwable ignored) { }
    }

    // ===== lazy one-shot init =====
    private static volatile boolean lazyStarted = false;
    /**
     * unityReady turns true only in Unity's initialisation callback. The two loaded flags record
     * whether an interstitial or rewarded ad is preloaded, and they are cleared before each show
     * so one load is used once.
     */
    private static volatile boolean unityReady = false;
    private static volatile boolean unityInterLoaded = false;
    private static volatile boolean unityRewardLoaded = false;

    public static void lazyInit(Activity a) {
        if (AD_FREE) return;
        // lazyStarted is set before any network starts, so later calls return even if a start
        // failed; banner also reads it to decide whether to upgrade a new slot.
        if (lazyStarted) return;
        lazyStarted = true;

        if (startioOn()) {
            // The application context is passed, not the activity, so the SDK is not handed the
            // screen itself.
            try { StartAppSDK.init(a.getApplicationContext(), "YOUR_STARTIO_APP_ID", false); }
            catch (Throwable ignored) { }
        }
        if (unityOn()) {
            try {
                // Unity initialises asynchronously. Success marks it ready, retries the banner and
                // preloads both full-screen ads. Failure keeps it unready and still retries the
                // banner, so attachFallbackBanner moves on to Start.io.
                UnityAds.initialize(a.getApplicationContext(), "YOUR_UNITY_GAME_ID", false,
                    new IUnityAdsInitializationListener() {
                        @Override public void onInitializationComplete() {
                            unityReady = true;
                            attachBanner();
                            preloadInterstitial();
                            preloadRewarded();
                        }
                        @Override public void onInitializationFailed(UnityAds.UnityAdsInitializationError e, String m) {
                            unityReady = false;
                            attachBanner();
                        }
                    });
            } catch (Throwable ignored) { }
        }
        if (AdsConfig.admobLive()) {
            try { Ads.init(a); } catch (Throwable ignored) { }
        }
        // Covers networks that need no callback; if no slot exists yet attachBanner returns, and
        // banner() attaches once a slot is made.
        attachBanner();
    }

    // ===== banner slot (one per screen) =====
    private static FrameLayout bannerSlot;
    /**
     * Only the latest slot and its activity are kept; each banner() call replaces them, so ads go
     * to the screen that asked last.
     */
    private static Activity slotActivity;
    /**
     * The Unity banner in the current slot, also used by attachFallbackBanner as the sign that a
     * Unity banner is already there.
     */
    private static BannerView bannerView;

    public static View banner(Activity a) {
        try {
            FrameLayout slot = new FrameLayout(a);
            slot.setBackgroundColor(Ui.PANEL);
            // nothing live: branded house strip
            TextView key = new TextView(a);
            key.setText("B E A T L O F T   D R U M   P A D");
            key.setTextColor(Ui.GOLD);
            key.setTextSize(12);
            key.setTypeface(Typeface.create("serif", Typeface.BOLD));
            key.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams klp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            klp.gravity = Gravity.CENTER;
            slot.addView(key, klp);
            // A Unity banner from the previous slot is destroyed and forgotten before the new slot
            // is registered, so attachFallbackBanner builds a fresh one here.
            if (bannerView != null) {
                try { bannerView.destroy(); } catch (Throwable ignored) { }
                bannerView = null;
            }
            bannerSlot = slot;
            slotActivity = a;
            // Before lazyInit runs, the slot stays a plain strip; lazyInit's own attachBanner call
            // upgrades it later.
            if (lazyStarted) attachBanner();
            return slot;
        } catch (Throwable t) {
            // On failure the caller still gets an empty View to place, so layouts never receive
            // null.
            return new View(a);
        }
    }

    private static void attachBanner() {
        // A buyer who turned ad-free after the networks started gets no advert in a new slot.
        if (AD_FREE) return;
        final FrameLayout slot = bannerSlot;
        final Activity a = slotActivity;
        if (slot == null || a == null) return;
        // Posting to the slot makes the view changes run on the UI thread, whichever thread called
        // attachBanner.
        slot.post(() -> {
            try {
                if (slot.getChildCount() > 1) return;     // already upgraded
                if (!AdsConfig.admobLive()) {
                    attachFallbackBanner();
                    return;
                }
                // When AdMob is live it gets the slot first, with attachFallbackBanner passed in
                // as the fallback for Ads to run.
                Ads.bannerInto(a, slot, HouseAds::attachFallbackBanner);
            } catch (Throwable ignored) { }
        });
    }

    /** Unity banner once Unity is ready; otherwise, or if it fails to load, Start.io. */
    private static void attachFallbackBanner() {
        final FrameLayout slot = bannerSlot;
        final Activity a = slotActivity;
        if (slot == null || a == null) return;
        slot.post(() -> {
            try {
                // Unlike the other two paths, this one guards on bannerView rather than on child
                // count.
                if (bannerView != null) return;
                if (unityOn() && unityReady) {
                    // Requests a 320 by 50 banner for the fixed placement id.
                    BannerView bv = new BannerView(a, "BP_Banner_Android", new UnityBannerSize(320, 50));
                    bv.setListener(new BannerView.IListener() {
                        @Override public void onBannerLoaded(BannerView b) { }
                        @Override public void onBannerShown(BannerView b) { }
                        @Override public void onBannerClick(BannerView b) { }
                        // A failed load takes the Unity view out so the child count drops back to
                        // one, letting attachStartioBanner's guard pass. bannerView is cleared
                        // only if it still refers to this banner, not to one from a newer slot.
                        @Override public void onBannerFailedToLoad(BannerView b, BannerErrorInfo e) {
                            try { slot.removeView(b); } catch (Throwable ignored) { }
                            if (bannerView == b) bannerView = null;
                            attachStartioBanner();
                        }
                        @Override public void onBannerLeftApplication(BannerView b) { }
                    });
                    FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    blp.gravity = Gravity.CENTER;
                    slot.addView(bv, blp);
                    // bannerView is set before load starts, so a second fallback pass during
                    // loading returns early.
                    bannerView = bv;
                    bv.load();
                } else {
                    attachStartioBanner();
                }
            } catch (Throwable ignored) { }
        });
    }

    private static void attachStartioBanner() {
        final FrameLayout slot = bannerSlot;
        final Activity a = slotActivity;
        // Start.io is the last option; with it off the slot keeps only the text strip.
        if (slot == null || a == null || !startioOn()) return;
        slot.post(() -> {
            try {
                // Skipped when an ad view is already in the slot.
                if (slot.getChildCount() > 1) return;
                Banner b = new Banner(a);
                FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                blp.gravity = Gravity.CENTER;
                slot.addView(b, blp);
            } catch (Throwable ignored) { }
        });
    }

    // ===== Unity full-screen ads (preload-on-load) =====
    private static IUnityAdsLoadListener loadListener(final boolean reward) {
        // One listener type serves both placements; the reward flag picks which loaded flag a
        // result updates, so a failure clears only that placement's flag.
        return new IUnityAdsLoadListener() {
            @Override public void onUnityAdsAdLoaded(String placementId) {
                if (reward) unityRewardLoaded = true; else unityInterLoaded = true;
            }
            @Override public void onUnityAdsFailedToLoad(String placementId,
                    UnityAds.UnityAdsLoadError e, String m) {
                if (reward) unityRewardLoaded = false; else unityInterLoaded = false;
            }
        };
    }
    public static void preloadInterstitial() {
        // Does nothing until Unity is ready, and nothing once an interstitial is already loaded.
        if (unityOn() && unityReady && !unityInterLoaded) {
            try { UnityAds.load("BP_Interstitial_Android", loadListener(false)); }
            catch (Throwable ignored) { }
        }
    }
    public static void preloadRewarded() {
        if (unityOn() && unityReady && !unityRewardLoaded) {
            try { UnityAds.load("BP_Rewarded_Android", loadListener(true)); }
            catch (Throwable ignored) { }
        }
    }

    // ===== public ad actions (Ad-Free + nothing-loaded safe) =====
    public static boolean showInterstitial(Activity a) {
        // Returns whether the request was handed to a network, not whether an ad was seen.
        if (AD_FREE) return false;
        if (unityOn() && unityReady && unityInterLoaded) {
            // Cleared before showing so a second call cannot show the same loaded ad; the listener
            // reloads after either completion or failure.
            unityInterLoaded = false;
            try {
                UnityAds.show(a, "BP_Interstitial_Android", new IUnityAdsShowListener() {
                    @Override public void onUnityAdsShowFailure(String p, UnityAds.UnityAdsShowError e, String m) {
                        preloadInterstitial();
                    }
                    @Override public void onUnityAdsShowStart(String p) { }
                    @Override public void onUnityAdsShowClick(String p) { }
                    @Override public void onUnityAdsShowComplete(String p, UnityAds.UnityAdsShowCompletionState st) {
                        preloadInterstitial();
                    }
                });
                // If show throws, control falls through to Start.io.
                return true;
            } catch (Throwable ignored) { }
        }
        if (startioOn()) {
            try {
                // Start.io loads on demand and shows from its receive callback; true is returned
                // once the load is requested, so a later load failure shows nothing.
                StartAppAd s = new StartAppAd(a);
                s.loadAd(new AdEventListener() {
                    @Override public void onReceiveAd(Ad ad) { s.showAd(); }
                    @Override public void onFailedToReceiveAd(Ad ad) { }
                });
                return true;
            } catch (Throwable ignored) { return false; }
        }
        return false;
    }

    /** Opt-in rewarded surface (Unity first, Start.io fallback). cb fires once. */
    public interface RewardCallback { void onReward(); void onClosed(); }

    /**
     * When false is returned no network took the request and cb is never called, so the caller
     * handles that case itself.
     */
    public static boolean showRewarded(Activity a, RewardCallback cb) {
        if (AD_FREE) return false;
        if (unityOn() && unityReady && unityRewardLoaded) {
            unityRewardLoaded = false;
            // A one-element array lets the anonymous listener change the flag; it makes cb fire
            // once even if both failure and completion callbacks arrive.
            final boolean[] done = { false };
            try {
                UnityAds.show(a, "BP_Rewarded_Android", new IUnityAdsShowListener() {
                    @Override public void onUnityAdsShowFailure(String p, UnityAds.UnityAdsShowError e, String m) {
                        if (!done[0]) { done[0] = true; preloadRewarded(); cb.onClosed(); }
                    }
                    @Override public void onUnityAdsShowStart(String p) { }
                    @Override public void onUnityAdsShowClick(String p) { }
                    @Override public void onUnityAdsShowComplete(String p, UnityAds.UnityAdsShowCompletionState st) {
                        if (done[0]) return;
                        done[0] = true;
                        preloadRewarded();
                        // Only a COMPLETED state earns the reward; any other completion state
                        // reaches onClosed.
                        if (st == UnityAds.UnityAdsShowCompletionState.COMPLETED) cb.onReward();
                        else cb.onClosed();
                    }
                });
                return true;
            } catch (Throwable ignored) { }
        }
        if (startioOn()) {
            try {
                StartAppAd v = new StartAppAd(a);
                final boolean[] earned = { false }, done = { false };
                // The video listener only records that the reward was earned; cb fires when the ad
                // is hidden, so the reward is delivered after the ad closes.
                v.setVideoListener(() -> earned[0] = true);
                v.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                    @Override public void onReceiveAd(Ad ad) {
                        v.showAd(new AdDisplayListener() {
                            @Override public void adDisplayed(Ad ad) { }
                            @Override public void adHidden(Ad ad) {
                                if (done[0]) return; done[0] = true;
                                if (earned[0]) cb.onReward(); else cb.onClosed();
                            }
                            @Override public void adNotDisplayed(Ad ad) {
                                // Failing to display, like failing to load below, ends with
                                // onClosed, guarded by done in the same way as the hide path.
                                if (!done[0]) { done[0] = true; cb.onClosed(); }
                            }
                            @Override public void adClicked(Ad ad) { }
                        });
                    }
                    @Override public void onFailedToReceiveAd(Ad ad) {
                        if (!done[0]) { done[0] = true; cb.onClosed(); }
                    }
                });
                return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    private HouseAds() { }
}

package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adverts as the screens show them: the banner order, the rewarded preview, ad-free silence. */
public class AdsTest extends RobolectricCase {

    private static final List<Class<? extends Activity>> MENUS = List.of(MainActivity.class,
            LibraryActivity.class, PremiumActivity.class, ProjectsActivity.class, SettingsActivity.class);
    private static final String PREVIEW = "Preview (watch an advert)";

    /** AdsConfig's banner id is static; a test that breaks it must not break the next test. */
    private final String bannerId = AdsConfig.admobBannerId;

    @After public void restoreBannerId() { AdsConfig.admobBannerId = bannerId; }

    @Test public void bannerOrderIsAdMobThenUnityOnceReadyThenStartioThenTheStrip() throws Exception {
        // As shipped, every menu screen's slot carries AdMob's banner; Live Performance has no slot.
        for (Class<? extends Activity> c : MENUS) assertEquals(c.getSimpleName(), "AdMob", advertOn(c));
        assertNull(slot(open(LiveActivity.class)));

        AdsConfig.admobBannerId = "not-an-ad-unit";   // AdMob refuses the request
        assertEquals("Unity Ads", advertOn(MainActivity.class));
        switchOff("ads.unity");
        assertEquals("Start.io", advertOn(MainActivity.class));
        switchOff("ads.startio");
        switchOff("ads.admob");
        assertEquals("strip only", advertOn(MainActivity.class));
    }

    @Test public void previewPlaysTheRewardedAdvertThenPlayPadsHasThePackNotOwned() {
        new Prefs(RuntimeEnvironment.getApplication()).setBankId("pack:starter");   // the kit chosen earlier
        Activity lib = open(LibraryActivity.class);
        // The first Preview button belongs to the first premium pack, as none is owned yet.
        PackData.Pack pack = null;
        for (PackData.Pack p : PackData.PACKS) if (pack == null && p.premium) pack = p;
        click(lib, PREVIEW);

        Intent next = shadowOf(lib).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(PlayActivity.class, next).setup();
        assertEquals(pack.id, Session.bank.packId);
        assertSame(Session.previewBank, Session.bank);
        assertFalse(new Prefs(lib).packOwned(pack.id));
        Session.previewBank = null;                           // the preview ends: the kit in hand is back
        assertEquals("Starter Kit", Session.ensureBank(lib).name);
    }

    @Test public void adFreeBuyerIsRefusedPreviewAndSeesNoAdvert() throws Exception {
        open(MainActivity.class);                             // the networks start before the purchase
        new Prefs(RuntimeEnvironment.getApplication()).setAdFree(true);
        Activity lib = open(LibraryActivity.class);
        assertEquals(1, slot(lib).getChildCount());
        click(lib, PREVIEW);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are Ad-Free"));
        assertNull(shadowOf(lib).getNextStartedActivity());
        for (Class<? extends Activity> c : MENUS) assertEquals(c.getSimpleName(), "strip only", advertOn(c));
    }

    /** Opens the screen in a fresh process (adverts not started) and names the advert on top. */
    private static String advertOn(Class<? extends Activity> c) throws Exception {
        clearStatics(HouseAds.class, BaseActivity.class);
        FrameLayout slot = slot(open(c));
        if (slot.getChildCount() == 1) return "strip only";
        return ((TextView) slot.getChildAt(slot.getChildCount() - 1)).getText().toString();
    }

    private static Activity open(Class<? extends Activity> c) {
        Activity a = Robolectric.buildActivity(c).setup().get();
        idle();
        return a;
    }

    private static void switchOff(String key) throws Exception {
        // What AdsSwitches reads: the application's manifest meta-data.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(key, false);
    }

    /** The banner slot: the frame whose first child is the branded strip. */
    private static FrameLayout slot(Activity a) {
        for (View v : views(a.getWindow().getDecorView(), View.class))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains("D R U M   P A D"))
                return (FrameLayout) v.getParent();
        return null;
    }

}

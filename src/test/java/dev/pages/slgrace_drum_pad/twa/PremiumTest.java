package dev.pages.slgrace_drum_pad.twa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import paydesk.PaymentDesk;

/**
 * Buying, confirming and restoring on the Premium screen, against the payment desk stand-in on
 * payments.base (fixed for the whole run, since PaystackClient reads it once) or, for a paid
 * answer, a responder of the test's own on the same address.
 */
public class PremiumTest extends RobolectricCase {

    private static final String VERIFY = "/api/payments/verify-public/";
    /**
     * The JSON a paid desk returns for an ad-free purchase.
     */
    private static final String PAID_ADFREE = "{\"paid\":true,\"state\":\"settled\",\"adfree\":true}";
    /**
     * The loopback base URL from payments.base; the desk and every responder bind its port.
     */
    private String base;
    private HttpServer server;
    /**
     * Kept so returnToScreen can pause and resume the same activity.
     */
    private ActivityController<PremiumActivity> screen;
    private PremiumActivity a;
    private Prefs prefs;

    @Before public void openDesk() throws Exception {
        base = System.getProperty("payments.base");
        assertNotNull("the run sets payments.base to a loopback address", base);
        server = PaymentDesk.start(URI.create(base).getPort());
        screen = Robolectric.buildActivity(PremiumActivity.class).setup();
        a = screen.get();
        prefs = new Prefs(a);
    }

    /**
     * stop(0) closes at once, freeing the port for the next test's server.
     */
    @After public void closeServer() { server.stop(0); }

    @Test public void buyingAdFreeOpensTheDesksCheckoutAndUnpaidUnlocksNothing() throws Exception {
        String ref = buy("BUY LIFETIME AD-FREE");
        assertEquals("adfree", prefs.pendingKind());
        press("I have paid");
        // The desk has no payment for a fresh reference, so the confirmation is refused.
        assertTrue(waitFor(() -> toast().startsWith("The server does not show this payment"), 5000));
        returnToScreen();
        assertFalse(prefs.adFree());
        // The pending reference survives a refused check, so it can still be confirmed later.
        assertEquals(ref, prefs.pendingRef());
        assertNotNull(find(text("Lifetime Ad-Free: not active")));
    }

    @Test public void buyingAPackOpensItsCheckoutAndUnpaidUnlocksNothing() throws Exception {
        PackData.Pack pack = firstPremium();
        String ref = buy("Buy this pack");
        assertEquals("pack:" + pack.id, prefs.pendingKind());
        returnToScreen();
        assertFalse(prefs.packOwned(pack.id));
        assertEquals(ref, prefs.pendingRef());
    }

    @Test public void restoreOfAnUnpaidReferenceDoesNotVerify() throws Exception {
        String ref = buy("BUY LIFETIME AD-FREE");
        restore("");
        assertEquals("Enter your email and the purchase reference.", toast());
        restore(ref);
        assertTrue(waitFor(() -> toast().startsWith("That reference did not verify"), 5000));
        assertFalse(prefs.adFree());
    }

    @Test public void paidAdFreeTurnsEveryAdvertOffAndClearsThePending() throws Exception {
        String ref = buy("BUY LIFETIME AD-FREE");
        paid(r -> PAID_ADFREE);
        press("I have paid");
        assertTrue(waitFor(() -> toast().equals("Confirmed - your purchase is active."), 5000));
        // A grant must set both the stored flag and HouseAds.AD_FREE.
        assertTrue(prefs.adFree() && HouseAds.AD_FREE);
        assertEquals(ref, prefs.adFreeRef());
        // An empty pending reference means nothing is awaiting confirmation.
        assertEquals("", prefs.pendingRef());
        assertNotNull(find(text("Lifetime Ad-Free: ACTIVE")));
        idle();
        // The banner slot comes last on the page; its branded strip is child 0, an advert adds one.
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup col = (ViewGroup) page.getChildAt(0);
        // A child count of 1 means the branded strip alone, with no advert.
        assertEquals(1, ((ViewGroup) col.getChildAt(col.getChildCount() - 1)).getChildCount());
    }

    @Test public void paidPackBecomesOwnedAndJoinsPlaysBankCycle() throws Exception {
        PackData.Pack pack = firstPremium();
        String ref = buy("Buy this pack");
        // The answer names no pack: the checkout's own kind says which.
        paid(r -> "{\"paid\":true,\"state\":\"settled\",\"pack\":true}");
        returnToScreen();
        assertTrue(prefs.packOwned(pack.id));
        assertEquals(ref, prefs.packRef(pack.id));
        assertEquals("", prefs.pendingRef());
        assertFalse(prefs.adFree());
        assertNotNull(find(text(pack.name + " - yours")));

        Activity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        Set<String> banks = new HashSet<>();
        // Pressing Bank > as many times as there are packs walks the whole cycle, collecting each
        // name seen.
        for (int i = 0; i < PackData.PACKS.length; i++) {
            find(play, text("Bank >")).performClick();
            banks.add(Session.bank.name);
        }
        // A pack must be in the cycle exactly when it is free or is the one just bought.
        for (PackData.Pack p : PackData.PACKS) assertEquals(p.name, !p.premium || p == pack, banks.contains(p.name));
    }

    /** Restore grants what the paid answer confirms for the typed reference, and nothing else. */
    @Test public void restoreGrantsOnlyWhatThePaidAnswerConfirms() throws Exception {
        PackData.Pack pack = firstPremium();
        // Answers by reference: slg_pack confirms that pack by id and slg_ad confirms ad-free. Any
        // other reference is paid but names no purchase, and must not verify.
        paid(r -> r.equals("slg_pack")
                ? "{\"paid\":true,\"state\":\"settled\",\"pack\":true,\"pack_id\":\"" + pack.id + "\"}"
                : r.equals("slg_ad") ? PAID_ADFREE : "{\"paid\":true,\"state\":\"settled\"}");
        field("you@example.com").setText("buyer@example.com");
        restore("slg_nothing");
        assertTrue(waitFor(() -> toast().startsWith("That reference did not verify"), 5000));
        restore("slg_pack");
        assertTrue(waitFor(() -> toast().equals("Restored. Welcome back."), 5000));
        assertTrue(prefs.packOwned(pack.id));
        assertFalse(prefs.adFree());
        restore("slg_ad");
        assertTrue(waitFor(prefs::adFree, 5000));
        assertEquals("buyer@example.com", prefs.adFreeEmail());
        assertEquals("slg_ad", prefs.adFreeRef());
    }

    /** A buy needs an email with an @; a desk that cannot be reached leaves things as they were. */
    @Test public void badEmailsAndAnUnreachableDeskAreReported() throws Exception {
        // Both an empty email and one with no @ must give the same refusal.
        for (String email : new String[] {"", "buyer.example.com"}) {
            field("you@example.com").setText(email);
            // Reset so that the toast checked comes from this press, not from the previous one.
            ShadowToast.reset();
            press("BUY LIFETIME AD-FREE");
            assertTrue(toast().startsWith("Enter the email for this purchase"));
        }
        String ref = buy("Buy this pack");
        // With the desk down, the check fails like an unpaid one, and the pending pack is kept.
        server.stop(0);
        press("I have paid");
        assertTrue(waitFor(() -> toast().startsWith("The server does not show"), 5000));
        assertEquals(ref, prefs.pendingRef());
        // A new buy cannot reach the desk, so no checkout opens and the earlier pending kind is
        // untouched.
        press("BUY LIFETIME AD-FREE");
        assertTrue(waitFor(() -> toast().startsWith("The payment desk could not be reached"), 5000));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("pack:" + firstPremium().id, prefs.pendingKind());
    }

    /** Types an email, buys, and checks the app opened the desk's checkout for the pending ref. */
    private String buy(String button) throws Exception {
        field("you@example.com").setText("buyer@example.com");
        press(button);
        // The checkout intent arrives asynchronously, so this polls for up to 5 s.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The checkout URL is base, then /checkout/, then the pending reference.
        assertEquals(base + "/checkout/" + prefs.pendingRef(), open.getDataString());
        return prefs.pendingRef();
    }

    /** Stops the desk; a server that has been paid answers verify on its address instead. */
    private void paid(Function<String, String> answer) throws Exception {
        server.stop(0);
        // Binds the same loopback port, so the app's fixed base reaches the new responder.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        server.createContext(VERIFY, ex -> {
            // The path after the verify prefix is the reference:
            // /api/payments/verify-public/slg_ad gives slg_ad.
            byte[] b = answer.apply(ex.getRequestURI().getPath().substring(VERIFY.length())).getBytes(UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
    }

    /** Leaves and comes back to Premium, then waits for its recheck to redraw the page. */
    private void returnToScreen() throws Exception {
        // The title is captured before the asynchronous recheck finishes, so its detachment, a
        // null parent, marks the redraw.
        screen.pause().resume();
        View title = find(text("PREMIUM"));
        assertTrue(waitFor(() -> title.getParent() == null, 5000));
    }

    private void restore(String ref) {
        field("Purchase reference (e.g. slg_...)").setText(ref);
        press("Restore my purchase");
    }

    private void press(String label) { find(text(label)).performClick(); }

    private EditText field(String hint) {
        // Fields are matched by hint, since their text can be anything.
        return (EditText) find(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    private static Predicate<View> text(String start) {
        // A prefix match, so "Lifetime Ad-Free" would match the label "Lifetime Ad-Free: not
        // active".
        return v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(start);
    }

    private View find(Predicate<View> p) { return find(a, p); }

    private static View find(Activity in, Predicate<View> p) { return find(in.getWindow().getDecorView(), p); }

    private static View find(View root, Predicate<View> p) {
        for (View v : views(root, View.class)) if (p.test(v)) return v;
        // The first match in the order views() yields, or null when nothing matches.
        return null;
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so the startsWith and equals
     * checks on the result do not throw.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    private static PackData.Pack firstPremium() {
        // The first premium pack in PACKS order, which is the pack the first Buy this pack button
        // stores as pending.
        for (PackData.Pack p : PackData.PACKS) if (p.premium) return p;
        throw new AssertionError("no premium pack");
    }
}

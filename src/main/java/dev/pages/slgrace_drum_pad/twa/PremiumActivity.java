/*
 * Builds the Premium screen in code as one scrolling column that render() clears and rebuilds from
 * Entitlement and Prefs whenever state may have changed. The buy buttons check the typed email,
 * ask PaystackClient to start a checkout, record the returned reference as pending through
 * Entitlement.beginPending, then hand the checkout URL to another app. When the buyer returns,
 * onResume asks Entitlement to recheck that pending purchase and re-renders; the manual confirm
 * button runs the same recheck, while the restore box verifies a typed reference and email
 * instead.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/** The Premium page: where the two offers are sold.
 *
 *  <p>Product doors:
 *  <ul>
 *   <li><b>Lifetime Ad-Free</b> — $7.49 once, removes every advert in the app, with no
 *       subscription.</li>
 *   <li><b>Premium sound packs</b> — $1.49 each, one-time. Packs do not remove adverts.</li>
 *  </ul>
 *
 *  The buyer enters their own email here; it is their purchase identity for this app.
 *  Checkout goes through Paystack in Naira.
 *
 *  Gating goes through {@link Entitlement}. Unlocks are confirmed with the server
 *  (in onResume, via the manual confirm button, and in the restore box). */
public class PremiumActivity extends BaseActivity {

    /**
     * Root column built once in onCreate; render() needs it set and empties it on every call.
     */
    private LinearLayout col;
    /**
     * Replaced by a new field on each render, so it points at the visible one; render reads the
     * old one first to carry its text over.
     */
    private EditText emailField;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col);
        setContentView(sv);
        // Must come after col is assigned, since render() uses it at once.
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // The buyer may have just paid in a browser and come back. Re-verify any
        // pending purchase against the server.
        Entitlement.recheckPending(this, granted -> render());
        // Renders at once from local state, and again from the callback whenever the server
        // answers, granted or not; on a fresh start this is the second render after the one in
        // onCreate.
        render();
    }

    private void render() {
        // Survive re-rendering: keep whatever email the buyer has typed so far.
        String keep = emailField != null ? emailField.getText().toString() : null;
        // Clearing discards the old email field, the restore reference field and every button,
        // which is why the typed email is captured before this.
        col.removeAllViews();
        boolean adFree = Entitlement.adFree(this);

        col.addView(Ui.text(this, "PREMIUM", 20, Ui.GOLD, true));

        // Status.
        LinearLayout status = Ui.col(this);
        status.setBackground(Ui.panelDrawable());
        status.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        status.addView(Ui.text(this, adFree
                ? "Lifetime Ad-Free: ACTIVE. Every advert is off, everywhere in this app. Thank you."
                : "Lifetime Ad-Free: not active on this phone yet.", 14, Ui.CREAM, true));
        // The identity line appears only when Ad-Free is active and an email is stored; the
        // reference is appended only when one is saved.
        if (adFree && prefs.adFreeEmail() != null && !prefs.adFreeEmail().isEmpty()) {
            status.addView(Ui.text(this,
                    "Purchase identity: " + prefs.adFreeEmail()
                            + (!prefs.adFreeRef().isEmpty() ? " - ref " + prefs.adFreeRef() : ""),
                    12, Ui.MUTED, false));
        }
        col.addView(status);

        // -------- Buyer email: purchase identity --------
        col.addView(Ui.text(this, "YOUR EMAIL (your purchase identity)", 13, Ui.GOLD, true));
        emailField = new EditText(this);
        emailField.setTextColor(Ui.INK);
        emailField.setHint("you@example.com");
        // Seed order: the text the buyer had typed, if non-empty, otherwise the stored purchase
        // email, which defaults to empty.
        String emailSeed = (keep != null && !keep.isEmpty()) ? keep : prefs.adFreeEmail();
        if (emailSeed != null) emailField.setText(emailSeed);
        emailField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        col.addView(emailField);
        col.addView(Ui.text(this, "Use the same email every time - it is how Restore finds your"
                + " purchases after a reinstall.", 11, Ui.MUTED, false));

        // -------- Door 1: Lifetime Ad-Free, $7.49 once --------
        if (!adFree) {
            // The whole Ad-Free offer, including the manual confirm button, is left out once
            // Ad-Free is active, so a pending pack purchase can then be confirmed only by the
            // recheck in onResume or by Restore.
            col.addView(Ui.text(this, "LIFETIME AD-FREE - ONE PAYMENT", 15, Ui.GOLD, true));
            col.addView(Ui.text(this, "Price: " + PricingConfig.ADFREE_USD_DISPLAY
                    + "  (" + PricingConfig.naira(PricingConfig.ADFREE_NGN)
                    + ") - pay once, adverts off forever. No subscription. The checkout charges"
                    + " in Naira through Paystack; the server confirms your payment before anything"
                    + " unlocks - a success screen alone never counts.", 13, Ui.CREAM, false));
            col.addView(Ui.goldButton(this, "BUY LIFETIME AD-FREE - "
                    + PricingConfig.naira(PricingConfig.ADFREE_NGN), v -> buyAdFree()));
            col.addView(Ui.button(this, "I have paid - confirm my payment", v -> confirmPending()));
        }

        // -------- Door 2: Premium sound packs, $1.49 each --------
        col.addView(Ui.text(this, "PREMIUM SOUND PACKS", 15, Ui.GOLD, true));
        col.addView(Ui.text(this, "One-time each: " + PricingConfig.PACK_USD_DISPLAY
                + " (" + PricingConfig.naira(PricingConfig.PACK_NGN) + "). Ad-Free does not"
                + " include packs, and packs do not remove adverts - each door is honest about"
                + " what it opens.", 12, Ui.MUTED, false));
        // Only packs flagged premium get a row, and ownership is read straight from Prefs; owned
        // packs get the "yours" suffix and no buy button. Each lambda captures its own p, so every
        // button buys its own pack.
        for (PackData.Pack p : PackData.PACKS) {
            if (!p.premium) continue;
            boolean owned = prefs.packOwned(p.id);
            LinearLayout row = Ui.col(this);
            row.setBackground(Ui.panelDrawable());
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Spaces each pack panel 8dp below the one above it.
            lp.topMargin = Ui.dp(this, 8);
            row.setLayoutParams(lp);
            row.addView(Ui.text(this, p.name + (owned ? " - yours" : ""), 15, Ui.CREAM, true));
            row.addView(Ui.text(this, p.genre, 12, Ui.MUTED, false));
            if (!owned) {
                row.addView(Ui.button(this, "Buy this pack - "
                        + PricingConfig.naira(PricingConfig.PACK_NGN), v -> buyPack(p)));
            }
            col.addView(row);
        }

        // -------- Restore a purchase --------
        col.addView(Ui.text(this, "RESTORE A PURCHASE", 15, Ui.GOLD, true));
        col.addView(Ui.text(this, "Reinstalled the app, or moved phones? Enter the email you paid"
                + " with and the purchase reference from your payment receipt. The server re-verifies"
                + " it - nothing is trusted from this phone alone.", 12, Ui.MUTED, false));
        // A local field recreated on every render, so a typed reference is not carried across a
        // re-render the way the email is.
        EditText refField = new EditText(this);
        refField.setTextColor(Ui.INK);
        refField.setHint("Purchase reference (e.g. slg_...)");
        col.addView(refField);
        col.addView(Ui.button(this, "Restore my purchase", v -> {
            String email = emailField.getText().toString().trim();
            String ref = refField.getText().toString().trim();
            // Both trimmed values must be non-empty; unlike the buy path, the email is not checked
            // for an "@" here.
            if (email.isEmpty() || ref.isEmpty()) {
                toast("Enter your email and the purchase reference."); return;
            }
            toast("Checking with the server...");
            Entitlement.verifyRestore(this, ref, email, granted -> {
                // Re-renders only on success, so the status panel and the pack rows pick up the
                // restored unlock.
                if (granted) { toast("Restored. Welcome back."); render(); }
                else toast("That reference did not verify as a completed purchase for this app."
                        + " Check the reference and email, or write to us from the About page.");
            });
        }));

        // -------- How payment works --------
        col.addView(Ui.text(this, "HOW PAYMENT WORKS HERE", 13, Ui.GOLD, true));
        col.addView(Ui.text(this, "Checkout opens securely with Paystack. The amount is fixed by"
                + " our server, never by this app. After payment, this app asks the server to verify"
                + " - only a verified payment activates anything. Cancelled or failed payments"
                + " activate nothing, and a pending payment can be confirmed here when it settles.",
                12, Ui.MUTED, false));

        // House ad banner.
        View ad = HouseAds.banner(this);
        // Full width at a fixed 56dp height with a 12dp gap above, added last so it sits at the
        // bottom of the page.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
        alp.topMargin = Ui.dp(this, 12);
        ad.setLayoutParams(alp);
        col.addView(ad);
    }

    /** Reads the purchase-identity email; null + a prompt when it is empty or has no "@". */
    private String email() {
        // Only emptiness and the presence of "@" are checked: "a@b" passes, while "buyer.example"
        // gets the prompt and a null result.
        String e = emailField.getText().toString().trim();
        if (e.isEmpty() || !e.contains("@")) {
            toast("Enter the email for this purchase - it is your purchase identity.");
            return null;
        }
        return e;
    }

    // ---- Lifetime Ad-Free ----
    private void buyAdFree() {
        String email = email();
        if (email == null) return;
        toast("Opening secure checkout...");
        // The visitor token goes along with the email. The pending purchase is recorded before the
        // checkout opens, so the recheck in onResume has a reference when the buyer comes back; on
        // error only the message is shown and nothing is recorded.
        PaystackClient.initAdFree(email, prefs.visitor(), new PaystackClient.InitCallback() {
            @Override public void onReady(String url, String reference) {
                Entitlement.beginPending(PremiumActivity.this, "adfree", reference);
                openCheckout(url);
            }
            @Override public void onError(String m) { toast(m); }
        });
    }

    // ---- A premium pack ----
    private void buyPack(PackData.Pack p) {
        String email = email();
        if (email == null) return;
        toast("Opening secure checkout...");
        PaystackClient.initPack(email, prefs.visitor(), p.id, new PaystackClient.InitCallback() {
            @Override public void onReady(String url, String reference) {
                // Pack purchases use the kind "pack:" plus the pack id, so a pack with id "x"
                // becomes "pack:x", while Ad-Free uses "adfree".
                Entitlement.beginPending(PremiumActivity.this, "pack:" + p.id, reference);
                openCheckout(url);
            }
            @Override public void onError(String m) { toast(m); }
        });
    }

    private void openCheckout(String url) {
        try {
            // Hands the URL to whatever app views it; if that throws, for instance when no app can
            // handle the link, the URL is shown in a dialog instead and the follow-up toast is
            // skipped.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            toast("Complete the payment, then return here - your purchase confirms itself"
                    + " with the server.");
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Checkout link")
                    .setMessage(url)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    // ---- Manual confirm of whatever is pending on this phone ----
    private void confirmPending() {
        // With no stored pending reference there is nothing to confirm, so the buyer is pointed to
        // Restore and the server is not called.
        if (prefs.pendingRef() == null || prefs.pendingRef().isEmpty()) {
            toast("No pending purchase on this phone. If you paid, use Restore with your"
                    + " receipt reference.");
            return;
        }
        toast("Confirming with the server...");
        // Same recheck as in onResume but with feedback either way; the page is re-rendered only
        // when the purchase is granted.
        Entitlement.recheckPending(this, granted -> {
            if (granted) { toast("Confirmed - your purchase is active."); render(); }
            else toast("The server does not show this payment as completed yet. If money left"
                    + " your account, give it a few minutes and confirm again - or Restore with"
                    + " the receipt reference.");
        });
    }

    /**
     * Every message on this page uses the long toast duration.
     */
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}

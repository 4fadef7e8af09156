package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;

/**
 * What this phone has bought: Lifetime Ad-Free and premium packs. Every unlock comes from the
 * payment server's paid answer for a reference; nothing stored on the phone grants one alone.
 */
public final class Entitlement {

    /** Told whether the server's answer unlocked something. */
    public interface Callback { void onResult(boolean granted); }

    private Entitlement() { }

    /** The ad-free state; HouseAds follows it so an ad-free buyer sees no advert anywhere. */
    public static boolean adFree(Context ctx) {
        boolean on = new Prefs(ctx).adFree();
        HouseAds.AD_FREE = on;
        return on;
    }

    /** Remembers the checkout in flight, so a return to the app can confirm it. */
    public static void beginPending(Context ctx, String kind, String ref) {
        Prefs p = new Prefs(ctx);
        p.setPendingKind(kind);
        p.setPendingRef(ref);
    }

    /** Asks the server about the pending checkout; unpaid or unreachable leaves it pending. */
    public static void recheckPending(Context ctx, Callback cb) {
        Prefs p = new Prefs(ctx);
        String ref = p.pendingRef();
        if (ref.isEmpty()) { cb.onResult(false); return; }
        String kind = p.pendingKind();
        PaystackClient.verifyDetailed(ref, (paid, adfree, packId, state, message) -> {
            // A paid pack answer that names no pack is for the pack this checkout was begun for.
            String pack = packId.isEmpty() && !adfree && kind.startsWith("pack:")
                    ? kind.substring(5) : packId;
            boolean granted = paid && grant(p, ref, adfree, pack);
            if (granted) { p.setPendingKind(""); p.setPendingRef(""); }
            cb.onResult(granted);
        });
    }

    /** Checks a reference typed in Restore; ad-free also keeps the email as purchase identity. */
    public static void verifyRestore(Context ctx, String ref, String email, Callback cb) {
        Prefs p = new Prefs(ctx);
        PaystackClient.verifyDetailed(ref, (paid, adfree, packId, state, message) -> {
            boolean granted = paid && grant(p, ref, adfree, packId);
            if (granted && adfree) p.setAdFreeEmail(email);
            cb.onResult(granted);
        });
    }

    /** Unlocks what a paid answer confirms; false when it names nothing to unlock. */
    private static boolean grant(Prefs p, String ref, boolean adfree, String packId) {
        if (adfree) { p.setAdFree(true); p.setAdFreeRef(ref); }
        if (!packId.isEmpty()) { p.setPackOwned(packId, true); p.setPackRef(packId, ref); }
        return adfree || !packId.isEmpty();
    }
}

package dev.pages.slgrace_drum_pad.twa;

/** Pricing, in one place.
 *
 *  <p>Dollar figures are display labels; the Naira figure is what the checkout shows
 *  alongside them. */
public final class PricingConfig {

    /** Fixed reference rate for naming Naira in dollar terms. */
    public static final int NGN_PER_USD = 1400;

    /** Lifetime Ad-Free: one payment, adverts off forever. */
    public static final String ADFREE_PRODUCT = "adfree_drumpad";
    public static final String ADFREE_USD_DISPLAY = "$7.49";
    /** The Naira amount for Lifetime Ad-Free. */
    public static final int ADFREE_NGN = 10500;

    /** A premium sound pack: one-time each. */
    public static final String PACK_USD_DISPLAY = "$1.49";
    /**
     * 1.49 × 1400 = 2086, while the stored figure is 2100. Likewise 7.49 × 1400 = 10486, against
     * 10500 for ad-free.
     */
    public static final int PACK_NGN = 2100;

    /** Formats a Naira amount with thousands separators, e.g. 10500 -> "₦10,500". */
    public static String naira(int amount) {
        // "%,d" uses the default locale's grouping separator. An English locale gives "₦10,500";
        // other locales may use another separator.
        return "\u20A6" + String.format("%,d", amount);
    }

    private PricingConfig() {}
}

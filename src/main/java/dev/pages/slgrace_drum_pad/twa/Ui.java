package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The look every screen shares: the navy and gold palette and the small view builders. */
public final class Ui {
    private Ui() {}

    public static final int BG = 0xFF101E3C;      // navy page
    public static final int PANEL = 0xFF0B1730;   // deep navy cards and strips
    public static final int GOLD = 0xFFD4AF37;
    public static final int CREAM = 0xFFF3E9D2;
    public static final int MUTED = 0xFF9AA8C7;
    /** Dark text for EditTexts and labels on the light dialogs. */
    public static final int INK = 0xFF1B1B24;

    /** Gold, Ember, Teal, Violet, Sky, Rose, Lime, Sand: unlit faces, then lit ones. */
    private static final int[] PAD = {0xFF8C6F12, 0xFF9A3A12, 0xFF136B66, 0xFF553387,
            0xFF1D5E9E, 0xFF93305A, 0xFF4F7A16, 0xFF7A6548};
    private static final int[] PAD_LIT = {0xFFFFD75E, 0xFFFF7A3D, 0xFF3FE0D4, 0xFFB58CFF,
            0xFF6CC4FF, 0xFFFF7AB0, 0xFFB4F05A, 0xFFF0D9B0};

    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    /** A centred panel for a screen's title block. */
    public static LinearLayout hero(Context c) {
        LinearLayout l = col(c);
        l.setGravity(Gravity.CENTER);
        l.setBackground(panelDrawable());
        l.setPadding(dp(c, 16), dp(c, 20), dp(c, 16), dp(c, 20));
        return l;
    }

    public static TextView text(Context c, String s, float sp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(c, 4), 0, dp(c, 4));
        return t;
    }

    /** A plain navy button with cream text; listener may be null. */
    public static Button button(Context c, String label, View.OnClickListener l) {
        return make(c, label, l, rounded(PANEL, GOLD), CREAM);
    }

    /** The gold call-to-action button with navy text; listener may be null. */
    public static Button goldButton(Context c, String label, View.OnClickListener l) {
        Button b = make(c, label, l, rounded(GOLD, GOLD), BG);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        return b;
    }

    private static Button make(Context c, String label, View.OnClickListener l,
                               GradientDrawable bg, int textColour) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(textColour);
        b.setBackground(bg);
        if (l != null) b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(c, 3), dp(c, 4), dp(c, 3), dp(c, 4));
        b.setLayoutParams(lp);
        return b;
    }

    /** A pad face in one of the eight pad colours; lit is clearly brighter than unlit. */
    public static GradientDrawable padDrawable(int colourIndex, boolean lit) {
        int i = Math.floorMod(colourIndex, PAD.length);
        GradientDrawable g = rounded(lit ? PAD_LIT[i] : PAD[i], lit ? 0xFFFFFFFF : PAD_LIT[i]);
        g.setCornerRadius(14f);
        return g;
    }

    /** The deep navy card behind panels and lists. */
    public static GradientDrawable panelDrawable() {
        return rounded(PANEL, 0xFF22355E);
    }

    private static GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(10f);
        g.setStroke(2, stroke);
        return g;
    }
}

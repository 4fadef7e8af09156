/*
 * Builds the home menu: a scrolling column with a title hero, one status line, one button per
 * screen (each starting its activity with an explicit Intent) and a fixed-height house ad banner.
 * The status line shows the Session bank, the Prefs pack and the beginner or professional mode. It
 * is filled one frame after layout by deferredInit and rewritten on every onResume, so changes
 * made in other screens show on return. Any failure while building that text leaves the line
 * unchanged.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Home screen: a button-menu that routes to every part of the app, each with a
 * clear one-line label.
 */
public class MainActivity extends BaseActivity {

    /**
     * Written only by deferredInit and onResume, never read back.
     */
    private TextView bankLine;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16),
                Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(col);
        setContentView(scroll);

        // ── hero: app name and slogan ──
        LinearLayout hero = Ui.hero(this);
        TextView title = Ui.text(this, "PULSE DRUM PAD", 27, Ui.GOLD, true);
        title.setGravity(Gravity.CENTER);
        hero.addView(title);
        TextView tag = Ui.text(this, "Pads. Grooves. Your sound.", 14, Ui.CREAM, false);
        tag.setGravity(Gravity.CENTER);
        hero.addView(tag);
        col.addView(hero);
        bankLine = Ui.text(this, "", 13, Ui.MUTED, false);   // blank on the first
        bankLine.setGravity(Gravity.CENTER);                 // paint, filled in by
        bankLine.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 2)); // deferredInit()
        col.addView(bankLine);

        col.addView(Ui.goldButton(this, "PLAY PADS",
                v -> startActivity(new Intent(this, PlayActivity.class))));
        col.addView(Ui.goldButton(this, "LIVE PERFORMANCE",
                v -> startActivity(new Intent(this, LiveActivity.class))));
        col.addView(Ui.button(this, "Beat Sequencer",
                v -> startActivity(new Intent(this, SequencerActivity.class))));
        col.addView(Ui.button(this, "African Groove Builder",
                v -> startActivity(new Intent(this, GrooveActivity.class))));
        col.addView(Ui.button(this, "Sound Library & My Samples",
                v -> startActivity(new Intent(this, LibraryActivity.class))));
        col.addView(Ui.button(this, "FX Rack",
                v -> startActivity(new Intent(this, FxActivity.class))));
        col.addView(Ui.button(this, "Mixer",
                v -> startActivity(new Intent(this, MixerActivity.class))));
        col.addView(Ui.button(this, "My Projects & Recordings",
                v -> startActivity(new Intent(this, ProjectsActivity.class))));
        col.addView(Ui.button(this, "Learning Academy",
                v -> startActivity(new Intent(this, LearnActivity.class))));
        col.addView(Ui.button(this, "MIDI Setup",
                v -> startActivity(new Intent(this, MidiActivity.class))));
        col.addView(Ui.button(this, "Premium - Lifetime Ad-Free",
                v -> startActivity(new Intent(this, PremiumActivity.class))));
        col.addView(Ui.button(this, "Settings",
                v -> startActivity(new Intent(this, SettingsActivity.class))));
        col.addView(Ui.button(this, "About & User Guide",
                v -> startActivity(new Intent(this, AboutActivity.class))));

        // Once the window is up, push the bank and pack lookup to the next
        // frame, so the first paint is not held up by it.
        getWindow().getDecorView().post(() -> deferredInit());

        // The banner, with explicit params so it keeps a fixed height.
        View ad = HouseAds.banner(this);
        // Fixed 56dp height with a 14dp top margin, set explicitly before adding so the banner
        // does not size itself.
        LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
        adLp.topMargin = Ui.dp(this, 14);
        ad.setLayoutParams(adLp);
        col.addView(ad);
    }

    /** Startup work, run one frame after the UI is already showing. */
    private void deferredInit() {
        // Session.ensureBank supplies the bank whose name is shown; any Throwable, including a
        // missing pack or bank, is swallowed so the menu still works.
        try {
            Store.Bank bank = Session.ensureBank(this);
            PackData.Pack p = PackData.pack(new Prefs(this).packId());
            bankLine.setText("In hand: " + bank.name + "  ·  " + p.name
                    + " family  ·  " + (prefs.proMode() ? "Professional" : "Beginner") + " mode");
        } catch (Throwable t) {
            // the line stays as it was -- it is status decoration, not nav
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Repeats deferredInit's text so a bank, pack or mode change made in another screen
        // appears when returning here; a failure keeps the previous line.
        try {
            Store.Bank bank = Session.ensureBank(this);
            PackData.Pack p = PackData.pack(new Prefs(this).packId());
            bankLine.setText("In hand: " + bank.name + "  ·  " + p.name + " family  ·  "
                    + (prefs.proMode() ? "Professional" : "Beginner") + " mode");
        } catch (Throwable t) { /* keep last line */ }
    }
}

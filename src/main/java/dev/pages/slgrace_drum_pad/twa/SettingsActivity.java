/*
 * Builds the whole settings screen in code as one scrolling column, reading every current value
 * from the inherited prefs field and writing changes back through it. Each button that changes a
 * preference calls recreate(), so the screen is rebuilt and its labels show the new state, while
 * the sensitivity slider saves continuously without a rebuild. The low-latency toggle also pushes
 * its new value to the inherited engine right away. Storage figures come from the Store folders
 * and are computed once per build, so they stay as they were until the screen is rebuilt.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;

/** Settings: beginner/professional mode, velocity input strategies (fixed /
 *  area / pressure / humanised with an extra sensitivity knob), performance
 *  options and storage usage. Switching mode never deletes data. */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The ScrollView holds exactly one child, the vertical root column, and every section
        // below is appended to that column in order.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.text(this, "SETTINGS", 20, Ui.GOLD, true));

        // Mode.
        root.addView(Ui.text(this, "MODE", 15, Ui.GOLD, true));
        root.addView(Ui.text(this,
                "Beginner keeps the doors simple. Professional opens the deep "
                        + "controls (per-step editing, choke groups, sends, mapping). "
                        + "Switching never deletes anything.", 12, Ui.MUTED, false));
        LinearLayout modeRow = Ui.row(this);
        // The label shows which mode is active, but both buttons stay clickable; pressing the
        // current one saves the same value again and still rebuilds the screen.
        modeRow.addView(Ui.button(this, prefs.proMode() ? "Beginner mode" : "Beginner (current)", v -> {
            prefs.setProMode(false); recreate();
        }));
        modeRow.addView(Ui.button(this, prefs.proMode() ? "Professional (current)" : "Professional mode", v -> {
            prefs.setProMode(true); recreate();
        }));
        root.addView(modeRow);

        // Velocity strategies.
        root.addView(Ui.text(this, "VELOCITY - HOW A TOUCH BECOMES A HIT", 15, Ui.GOLD, true));
        String[] labels = {
                "Fixed - every hit the same strength",
                "Touch Area - a bigger touch reads harder",
                "Device Pressure - only where the phone truly reports it",
                "Humanised - gentle natural variation"
        };
        // Index i is the stored velocity mode, so the label order must match the values 0 to 3;
        // the active mode gets a "* " prefix.
        for (int i = 0; i < 4; i++) {
            // The lambda needs its own effectively final copy of the loop index to capture.
            int idx = i;
            root.addView(Ui.button(this,
                    (prefs.velocityMode() == i ? "* " : "") + labels[i], v -> {
                prefs.setVelocityMode(idx);
                recreate();
            }));
        }
        root.addView(Ui.text(this, "Touch sensitivity (Touch Area mode)", 12, Ui.MUTED, true));
        SeekBar sens = new SeekBar(this);
        sens.setMax(100);
        // Sensitivity is stored as a fraction and shown on a 0 to 100 scale; the cast truncates,
        // so 0.375 shows as 37.
        sens.setProgress((int) (prefs.sensitivity() * 100));
        sens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Only user drags are saved, so the setProgress call during setup does not write
                // the rounded value back; progress 42 stores 0.42.
                if (fromUser) prefs.setSensitivity(p / 100f);
            }
            @Override
            public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sens);

        // Performance.
        root.addView(Ui.text(this, "PERFORMANCE", 15, Ui.GOLD, true));
        root.addView(Ui.button(this,
                prefs.lowLatency() ? "Low-Latency Profile: ON" : "Low-Latency Profile: off",
                v -> {
                    // The new value is saved, applied to the running engine at once, then the
                    // screen is rebuilt so the button label flips between ON and off.
                    boolean on = !prefs.lowLatency();
                    prefs.setLowLatency(on);
                    engine.setLowLatencyProfile(on);
                    toast(on ? "Low-Latency Profile on: smallest safe buffer, background work trimmed."
                            : "Low-Latency Profile off.");
                    recreate();
                }));
        root.addView(Ui.text(this,
                "The profile asks the phone for its fastest audio path and the smallest "
                        + "safe buffer. For the tightest timing, use wired headphones - "
                        + "Bluetooth adds delay no app can remove.", 12, Ui.MUTED, false));
        root.addView(Ui.button(this, prefs.lightweight()
                        ? "Lightweight mode: ON (calmer visuals)" : "Lightweight mode: off",
                v -> {
                // This only flips the stored flag; nothing here applies it, and the rebuild only
                // refreshes this screen's label.
                prefs.setLightweight(!prefs.lightweight());
                recreate();
        }));

        // Storage.
        root.addView(Ui.text(this, "STORAGE ON THIS PHONE", 15, Ui.GOLD, true));
        Store store = new Store(this);
        // Each total covers only the files directly inside that folder, not files in subfolders.
        long samples = dirSize(store.samplesDir());
        long recordings = dirSize(store.recordingsDir());
        long exports = dirSize(store.exportsDir());
        root.addView(Ui.text(this,
                "My samples: " + human(samples) + "\nRecordings: " + human(recordings)
                        + "\nExports: " + human(exports)
                        + "\nEverything lives on this phone. Nothing is uploaded anywhere.",
                13, Ui.CREAM, false));

        root.addView(Ui.text(this, "PURCHASES", 15, Ui.GOLD, true));
        root.addView(Ui.button(this, "Premium & Restore purchases", v ->
                startActivity(new Intent(this, PremiumActivity.class))));

        root.addView(Ui.text(this, "PRIVACY", 15, Ui.GOLD, true));
        root.addView(Ui.text(this,
                "No account is needed. Your sounds, patterns, projects and recordings "
                        + "stay on this phone unless you share them yourself. Purchases "
                        + "are verified with our server using your email and purchase "
                        + "reference - that is the only reason the app talks to the "
                        + "server, besides fetching advert configuration and any extra "
                        + "packs you choose to download.", 12, Ui.MUTED, false));

        // House ad banner.
        View banner = HouseAds.banner(this);
        // The banner is a fixed 56dp tall.
        LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
        // The top margin separates the fixed-height banner from the privacy text above it.
        adLp.topMargin = Ui.dp(this, 12);
        banner.setLayoutParams(adLp);
        root.addView(banner);
    }

    /**
     * listFiles returns null when the path is not a readable directory, and that case counts as 0
     * bytes.
     */
    private long dirSize(File dir) {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) if (f.isFile()) total += f.length();
        return total;
    }

    private String human(long bytes) {
        // Values below 1 MB use integer division, so 1536 bytes shows as "1 KB"; 5,242,880 bytes
        // shows as "5.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Uses the long duration so the two-sentence low-latency message stays up long enough to read.
     */
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}

/*
 * Builds one mixer card per pad and binds each control directly to the per-pad arrays of the
 * current session bank. Every change goes to the engine at once through Session.applyMixer, but
 * the bank is written to storage only when the save button is pressed. The master slider works
 * differently: it updates the synth and prefs immediately. While the screen is resumed, a Runnable
 * reposts itself every 90 ms on a main-thread Handler to copy the synth's peak levels into two
 * meters.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/** The mixer: gives every pad its own channel - volume, pan, mute, solo,
 * reverb and delay sends - plus a master volume and a live master meter. */
public class MixerActivity extends BaseActivity {

    /**
     * Created while the activity is constructed on the main thread, so the meter updates it posts
     * run on that thread.
     */
    private final Handler ui = new Handler();
    /**
     * Cleared in onPause so that the next tick returns without reposting, which ends the meter
     * loop.
     */
    private boolean alive;
    private ProgressBar meterL, meterR;

    /**
     * Peaks are clamped to 1 and scaled to 0..100, so 0.42 shows 42 and 1.3 shows 100; any
     * exception is swallowed so the loop keeps running.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!alive) return;
        try {
            meterL.setProgress((int) (Math.min(1f, engine.synth.peakL) * 100));
            meterR.setProgress((int) (Math.min(1f, engine.synth.peakR) * 100));
        } catch (Throwable ignored) {}
        ui.postDelayed(this, 90);
    }};

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Makes sure Session.bank is set before the title and cards read it.
        Session.ensureBank(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);

        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(col);
        setContentView(scroll);

        col.addView(Ui.text(this, "MIXER - " + Session.bank.name, 19, Ui.GOLD, true));
        col.addView(Ui.text(this,
                "Changes save with this bank. Solo silences everything else; the master meter should dance below the top - the limiter guards the peaks, but clean mixing is your craft.",
                12, Ui.MUTED, false));

        col.addView(Ui.text(this, "MASTER LEVEL", 13, Ui.GOLD, true));
        meterL = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        meterR = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        meterL.setMax(100); meterR.setMax(100);
        col.addView(meterL); col.addView(meterR);
        // Slider units 0..100 map to a gain of 0..1, which is stored in prefs straight away rather
        // than with the bank.
        col.addView(slider("Master volume %", 0, 100, (int) (engine.synth.masterGain * 100),
                val -> { engine.synth.masterGain = val / 100f; prefs.setMaster(engine.synth.masterGain); }));

        Store.Bank bank = Session.bank;
        // Builds a fixed 16 cards, so bank.pads and every m* array need at least 16 entries.
        for (int p = 0; p < 16; p++) {
            LinearLayout card = Ui.col(this);
            card.setBackground(Ui.panelDrawable());
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(this, 8); card.setLayoutParams(lp);

            LinearLayout head = Ui.row(this);
            head.addView(Ui.text(this, (p + 1) + ". " + bank.pads[p].label, 14, Ui.CREAM, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button mute = Ui.button(this, bank.mmute[p] ? "Muted" : "Mute", null);
            // Final copy of the loop index so that each card's lambdas keep their own pad.
            final int pi = p;
            mute.setOnClickListener(v -> { bank.mmute[pi] = !bank.mmute[pi]; mute.setText(bank.mmute[pi] ? "Muted" : "Mute"); push(); });
            Button solo = Ui.button(this, bank.msolo[pi] ? "Soloed" : "Solo", null);
            solo.setOnClickListener(v -> { bank.msolo[pi] = !bank.msolo[pi]; solo.setText(bank.msolo[pi] ? "Soloed" : "Solo"); push(); });
            head.addView(mute); head.addView(solo);
            card.addView(head);

            // Up to 130% lets a pad be boosted to a gain of 1.3.
            card.addView(slider("Volume %", 0, 130, (int) (bank.mgain[pi] * 100), v -> { bank.mgain[pi] = v / 100f; push(); }));
            // The unlabelled slider is pan: -50..50 maps to -1..1, so -25 gives -0.5.
            card.addView(slider("", -50, 50, (int) (bank.mpan[pi] * 50), v -> { bank.mpan[pi] = v / 50f; push(); }));
            card.addView(slider("Reverb send %", 0, 100, (int) (bank.mrev[pi] * 100), v -> { bank.mrev[pi] = v / 100f; push(); }));
            card.addView(slider("Delay send %", 0, 100, (int) (bank.mdly[pi] * 100), v -> { bank.mdly[pi] = v / 100f; push(); }));
            col.addView(card);
        }

        col.addView(Ui.goldButton(this, "SAVE MIX WITH THIS BANK", v -> {
            persistBank(bank); toast("Mix saved with " + bank.name + ".");
        }));
    }

    /** Re-apply the on-screen mixer state to the engine so sliders take effect instantly. */
    private void push() { Session.applyMixer(engine.synth); }

    /**
     * A bank that has a pack id, unless its id is "user", is saved as "pack_" plus that pack id. A
     * bank still left without an id receives a time-based "bank_" id.
     */
    private void persistBank(Store.Bank bank) {
        /* Banks from a pack are saved under an id derived from the pack. */
        if (bank.packId != null && !("user".equals(bank.id)))
            bank.id = "pack_" + bank.packId;
        if (bank.id == null || bank.id.isEmpty()) bank.id = "bank_" + System.currentTimeMillis();
        new Store(this).saveUserBank(bank);
    }

    private interface IntSink { void set(int v); }

    /**
     * SeekBar progress starts at 0, so values are offset by min and the initial value is clamped.
     * For pan, min -50 and value -25 give progress 25, and progress 100 reads back as 50.
     */
    private LinearLayout slider(String label, int min, int max, int value, IntSink sink) {
        LinearLayout row = Ui.row(this);
        TextView lbl = Ui.text(this, label, 12, Ui.MUTED, true);
        lbl.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 104), LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(lbl);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max - min);
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView num = Ui.text(this, String.valueOf(value), 12, Ui.CREAM, false);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags reach the sink, so progress set from code updates the number
                // without pushing to the engine.
                int v = p + min; num.setText(String.valueOf(v)); if (user) sink.set(v); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(bar); row.addView(num);
        return row;
    }

    /**
     * Each resume restarts the meter loop that the previous onPause stopped.
     */
    @Override protected void onResume() { super.onResume(); alive = true; ui.post(tick); }
    @Override protected void onPause()  { super.onPause();  alive = false; }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

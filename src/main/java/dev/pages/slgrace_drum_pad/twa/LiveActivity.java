/*
 * Builds the live performance screen: a 4x4 touch pad grid beside a scrolling control column, all
 * working against the bank held in Session and the shared engine. Pad touches read each pad's
 * config to strike, latch, or choke its group. Pattern buttons drive one lazily created Sequencer,
 * whose fired refs go back through Session.strikeRef. Every control except the lock button and
 * "Stop all sound" goes into lockables, so setLocked can disable them together. Tempo lives in
 * prefs. Recording pairs PERF hit capture with an engine audio tap, and onPause stops both the
 * sequencer and any running recording.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * LIVE PERFORMANCE screen.
 *
 * A tap-pad grid on the right and a control column on the left (bank + tempo,
 * pattern launcher, live FX, tap tempo, and performance recording). The
 * performance lock disables the controls so they can't be touched mid-set.
 */
public class LiveActivity extends BaseActivity {

    /**
     * Indices of mode 1 or 3 pads currently latched on; this decides whether the next touch
     * strikes or chokes, and whether the face is drawn lit.
     */
    private final Set<Integer> activeLoops = new HashSet<>();
    /**
     * Filled row-major by onCreate, so padViews[i] matches Session.bank.pads[i] in refreshFaces,
     * flash and onPadTouch.
     */
    private Button[] padViews = new Button[16];
    /**
     * Views that setLocked enables or disables together; the lock button and "Stop all sound" are
     * never added, so both stay usable while locked.
     */
    private final List<View> lockables = new ArrayList<>();
    private TextView bankLine, bpmLine, stateLine;

    /**
     * Null until the first pattern launch; togglePattern creates it then.
     */
    private Sequencer seq;
    /**
     * Pattern last launched, compared by identity so tapping the same button again stops it.
     */
    private Pattern playing;
    private boolean locked, recording;

    /**
     * Timestamps of the current tap-tempo attempt; tapTempo clears them after a pause longer than
     * two seconds.
     */
    private final List<Long> taps = new ArrayList<>();
    private long lastTapMs;

    /**
     * WAV target of the current or last recording; toggleRecord checks that it exists before
     * reporting saved audio.
     */
    private File tapFile;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Puts a bank into Session before refreshFaces and the pad handlers read
        // Session.bank.pads.
        Session.ensureBank(this);

        LinearLayout root = Ui.row(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        setContentView(root);

        // ── left control column ──
        ScrollView side = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        side.addView(col);
        // The side column has a fixed 196dp width; the pad grid takes all remaining width through
        // its weight of 1.
        root.addView(side, new LinearLayout.LayoutParams(Ui.dp(this, 196),
                LinearLayout.LayoutParams.MATCH_PARENT));

        // bank switching
        bankLine = Ui.text(this, "", 14, Ui.GOLD, true);
        col.addView(bankLine);
        LinearLayout bankRow = Ui.row(this);
        Button prev = Ui.button(this, "< Bank", v -> cycleBank(-1));
        Button nxt = Ui.button(this, "Bank >", v -> cycleBank(1));
        bankRow.addView(prev, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bankRow.addView(nxt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(bankRow);
        lockables.add(prev); lockables.add(nxt);

        // tempo
        bpmLine = Ui.text(this, "", 15, Ui.CREAM, true);
        col.addView(bpmLine);
        LinearLayout tempoRow = Ui.row(this);
        // Both buttons step by one BPM and go through setBpm, which clamps the result to 40-240.
        Button dn = Ui.button(this, "BPM -", v -> setBpm(prefs.bpm() - 1));
        Button up = Ui.button(this, "BPM +", v -> setBpm(prefs.bpm() + 1));
        tempoRow.addView(dn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tempoRow.addView(up, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(tempoRow);
        Button tap = Ui.button(this, "Tap tempo", v -> tapTempo());
        col.addView(tap);
        lockables.add(dn); lockables.add(up); lockables.add(tap);

        // pattern launcher
        col.addView(Ui.text(this, "PATTERNS - tap to fire", 12, Ui.MUTED, true));
        // User patterns come first, then the built-in LIBRARY; each button captures its own
        // Pattern instance for togglePattern's identity check.
        List<Pattern> pats = new ArrayList<>();
        pats.addAll(new Store(this).userPatterns());
        for (Pattern pp : PatternData.LIBRARY) pats.add(pp);
        for (Pattern pp : pats) {
            Button pb = Ui.button(this, pp.name, v -> togglePattern(pp));
            col.addView(pb);
            lockables.add(pb);
        }

        // live one-shot FX
        col.addView(Ui.text(this, "LIVE FX (hold tape stop)", 12, Ui.MUTED, true));
        // Each toggle moves one synth field between an active and a resting value, e.g. filter
        // cutoff 0.22 when on and 1.0 when off, or reverb wet 0.55 versus 0.22.
        col.addView(fxToggle("Filter sweep", on -> engine.synth.fxFilterCutoff =
                on ? 0.22f : 1.0f));
        col.addView(fxToggle("Big reverb", on -> engine.synth.fxReverbWet =
                on ? 0.55f : 0.22f));
        col.addView(fxToggle("Echo", on -> engine.synth.fxDelayWet = on ? 0.4f : 0f));
        col.addView(fxToggle("Distortion", on -> engine.synth.fxDrive = on ? 0.5f : 0f));
        col.addView(fxToggle("Stutter", on -> engine.synth.fxStutter = on ? 0.25f : 0f));
        Button tape = Ui.button(this, "TAPE STOP (hold)", null);
        // Tape stop engages on press and releases on lift or cancel; returning true claims the
        // gesture so the UP or CANCEL event reaches this listener.
        tape.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) engine.synth.tapeStop(true);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) engine.synth.tapeStop(false);
            return true;
        });
        col.addView(tape);
        lockables.add(tape);

        // performance recording + lock + exit
        Button rec = Ui.button(this, "Record performance", v -> toggleRecord());
        col.addView(rec);
        lockables.add(rec);
        // Not lockable, so sound can always be silenced: the pattern stops too, and clearing
        // activeLoops makes the next touch on a latching pad strike instead of choke.
        col.addView(Ui.button(this, "Stop all sound", v -> {
            if (seq != null) seq.stop();
            if (playing != null) { playing = null; stateLine.setText(""); }
            engine.chokeAll();
            activeLoops.clear();
            refreshFaces();
        }));
        stateLine = Ui.text(this, "", 12, Ui.MUTED, false);
        col.addView(stateLine);
        Button lockBtn = Ui.button(this, "Hold to lock", null);
        // A long press flips the lock both ways, and this button stays enabled, so the screen can
        // always be unlocked.
        lockBtn.setOnLongClickListener(v -> { setLocked(!locked); return true; });
        col.addView(lockBtn);
        Button exit = Ui.button(this, "Exit Live", v -> finish());
        col.addView(exit);
        lockables.add(exit);

        // ── pad grid ──
        LinearLayout grid = Ui.col(this);
        root.addView(grid, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        for (int r = 0; r < 4; r++) {
            LinearLayout row = Ui.row(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int c = 0; c < 4; c++) {
                // Row-major index, e.g. row 2, column 1 gives 2*4+1 = 9.
                final int idx = r * 4 + c;
                Button btn = new Button(this);
                btn.setAllCaps(false);
                btn.setTextSize(15);
                btn.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                int m = Ui.dp(this, 3);
                lp.setMargins(m, m, m, m);
                btn.setLayoutParams(lp);
                // onPadTouch always returns true, so the button keeps receiving the gesture
                // through its release, which mode 2 pads need.
                btn.setOnTouchListener((v, ev) -> onPadTouch(idx, ev));
                padViews[idx] = btn;
                row.addView(btn);
            }
            grid.addView(row);
        }
        refreshFaces();
        refreshLines();
    }

    /**
     * The on state lives in a one-element array because the click lambda cannot reassign a local;
     * each click flips it, pushes it to the setter and relabels the button. The setter is not
     * called at creation, only on clicks.
     */
    private Button fxToggle(String label, Consumer<Boolean> setter) {
        final boolean[] on = {false};
        Button b = Ui.button(this, label + ": off", null);
        b.setOnClickListener(v -> {
            on[0] = !on[0];
            setter.accept(on[0]);
            b.setText(label + (on[0] ? ": ON" : ": off"));
        });
        lockables.add(b);
        return b;
    }

    /**
     * Draws each pad's label and colour from the bank, lit if latched; does nothing while no bank
     * is loaded.
     */
    private void refreshFaces() {
        if (Session.bank == null) return;
        for (int i = 0; i < 16; i++) {
            Store.PadCfg cfg = Session.bank.pads[i];
            padViews[i].setText(cfg.label);
            padViews[i].setBackground(Ui.padDrawable(cfg.color, activeLoops.contains(i)));
        }
    }

    private void refreshLines() {
        bankLine.setText(Session.bank != null ? Session.bank.name : "");
        bpmLine.setText("Tempo " + Math.round(prefs.bpm()) + " BPM");
    }

    // ── pad input (finger is the choke / sustain gesture) ──
    private boolean onPadTouch(int idx, MotionEvent ev) {
        // Loop and Toggle pads latch: a touch on a latched pad chokes its group and unlatches it,
        // otherwise the pad strikes at velocity 0.9 and latches. Hold pads sound while held and
        // are choked on lift. Other modes only strike.
        int a = ev.getActionMasked();
        Store.PadCfg cfg = Session.bank.pads[idx];
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            if ((cfg.mode == Store.MODE_LOOP || cfg.mode == Store.MODE_TOGGLE) && activeLoops.contains(idx)) {
                engine.chokeGroup(PlayActivity.groupOf(cfg, idx));
                activeLoops.remove(idx);
            } else {
                strike(idx, 0.9f);
                if (cfg.mode == Store.MODE_LOOP || cfg.mode == Store.MODE_TOGGLE) activeLoops.add(idx);
            }
            flash(idx);
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            if (cfg.mode == Store.MODE_HOLD) engine.chokeGroup(PlayActivity.groupOf(cfg, idx));
        }
        return true;
    }

    /**
     * Shows the lit face, then after 110 ms redraws it from activeLoops as it is at that moment,
     * so a pad that latched stays lit.
     */
    private void flash(int idx) {
        Store.PadCfg cfg = Session.bank.pads[idx];
        padViews[idx].setBackground(Ui.padDrawable(cfg.color, true));
        padViews[idx].postDelayed(() ->
                padViews[idx].setBackground(Ui.padDrawable(cfg.color, activeLoops.contains(idx))), 110);
    }

    private void cycleBank(int dir) {
        // gather owned pack ids + user-saved banks into one cycle list
        List<String> order = new ArrayList<>();
        // The cycle list holds free packs and owned premium packs as "pack:" plus the id, then
        // user banks that have no packId.
        for (PackData.Pack p : PackData.PACKS)
            if (!p.premium || prefs.packOwned(p.id)) order.add("pack:" + p.id);
        for (Store.Bank ub : new Store(this).userBanks())
            if (ub.packId == null) order.add(ub.id);
        int cur = order.indexOf(Session.bankSource);
        // Adding order.size() keeps the index non-negative. Example: 5 entries, current source not
        // found (-1, treated as 0), dir -1 gives (0 - 1 + 5) % 5 = 4, the last entry.
        int next = ((cur < 0 ? 0 : cur) + dir + order.size()) % order.size();
        String pick = order.get(next);

        Store st = new Store(this);
        if (pick.startsWith("pack:")) {
            PackData.Pack pk = PackData.pack(pick.substring(5));
            Store.Bank found = null;
            // A saved user bank whose id is "pack_" plus the pack id takes precedence over a bank
            // freshly built from the pack.
            for (Store.Bank ub : st.userBanks())
                if (("pack_" + pk.id).equals(ub.id)) found = ub;
            Session.setBank(this, found != null ? found : Store.bankFromPack(pk), pick);
        } else {
            for (Store.Bank ub : st.userBanks())
                if (pick.equals(ub.id)) Session.setBank(this, ub, pick);
        }
        // Latched indices refer to the old bank's pads, so all sound is choked and the latch set
        // cleared before the faces are redrawn.
        engine.chokeAll();
        activeLoops.clear();
        refreshFaces();
        refreshLines();
    }

    // ── tempo + tap tempo ──
    private void setBpm(float v) {
        // Clamps to 40-240, e.g. 241 becomes 240. A running sequencer gets the new tempo at once;
        // otherwise it is applied at the next launch.
        prefs.setBpm(Math.max(40, Math.min(240, v)));
        if (seq != null && seq.isPlaying()) seq.setBpmOverride(prefs.bpm());
        refreshLines();
    }

    private void tapTempo() {
        long now = System.currentTimeMillis();
        if (now - lastTapMs > 2000) taps.clear();   // gap means a fresh attempt
        lastTapMs = now;
        taps.add(now);
        // Needs at least three taps and averages over every tap in the attempt. Example: 4 taps
        // spanning 1500 ms give 3 * 60000 / 1500 = 120 BPM.
        if (taps.size() >= 3) {
            long span = taps.get(taps.size() - 1) - taps.get(0);
            float bpm = (taps.size() - 1) * 60000f / span;
            setBpm(Math.round(bpm));
            toast("Tempo set: " + Math.round(prefs.bpm()) + " BPM");
        }
    }

    // ── pattern launcher ──
    private void togglePattern(Pattern p) {
        // Tapping the pattern that is playing stops it; tapping any other pattern replaces it.
        if (seq != null && seq.isPlaying() && playing == p) {
            seq.stop();
            playing = null;
            stateLine.setText("");
            return;
        }
        if (seq == null) {
            seq = new Sequencer();
            // The resolver sends each fired sound ref to Session.strikeRef; step and pattern-end
            // callbacks are ignored here.
            seq.setResolver(new Sequencer.Resolver() {
                @Override public void fire(String ref, float vel) {
                    Session.strikeRef(LiveActivity.this, ref, vel);
                }
                @Override public void onStep(int step, int bar) { }
                @Override public void onPatternEnd(int loop) { }
            });
        }
        // Stops whatever is running, then starts the new pattern at the current prefs tempo.
        seq.stop();
        playing = p;
        seq.setBpmOverride(prefs.bpm());
        seq.play(p);
        stateLine.setText("Playing: " + p.name);
    }

    // ── performance recording ──
    private void toggleRecord() {
        if (!recording) {
            // Starts two captures together: PERF logs hits and the engine taps audio into a
            // timestamped WAV in the recordings directory.
            PERF.start();
            tapFile = new File(new Store(this).recordingsDir(),
                    "performance-" + System.currentTimeMillis() + ".wav");
            engine.startTap(tapFile);
            recording = true;
            stateLine.setText("Recording your performance...");
        } else {
            // Collects the hit list and stores the current tempo in PerfRecorder.LAST_BPM before
            // closing the audio tap.
            List<PerfRecorder.Hit> hits = PERF.stop();
            PerfRecorder.LAST_BPM = prefs.bpm();
            engine.stopTap();
            recording = false;
            stateLine.setText("Recorded " + hits.size() + " hits"
                    + (tapFile != null && tapFile.exists() ? " - audio saved in My Projects & Recordings" : ""));
        }
    }

    /**
     * The locked field is what the lock button's long press inverts.
     */
    private void setLocked(boolean l) {
        locked = l;
        for (View v : lockables) v.setEnabled(!l);
        toast(l ? "Locked for performance. Long-press the lock again to open."
                : "Performance lock off.");
    }

    @Override protected void onPause() {
        super.onPause();
        if (seq != null) seq.stop();
        if (playing != null) { playing = null; stateLine.setText(""); }
        // Reuses toggleRecord's stop branch, so the hit log, BPM and audio tap close exactly as
        // with a manual stop.
        if (recording) toggleRecord();   // never leave a tap running on background
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

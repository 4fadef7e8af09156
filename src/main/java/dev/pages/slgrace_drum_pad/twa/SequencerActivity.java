/*
 * Edits one drum Pattern, held in `cur`, through a grid of step buttons, sliders and dialogs. It
 * plays that pattern, or a chain of pattern copies, through a Sequencer whose Resolver callbacks
 * strike sounds via Session and drive the step highlight. Grid taps, the lane menu, loading and
 * the performance tools call snapshot() before changing `cur`, which feeds a bounded undo/redo
 * history. Changes to lanes or step count then go through afterStructure(), which clears the
 * selection and rebuilds the title, grid and step editor from `cur`. The chain is kept as two
 * parallel lists of patterns and repeat counts that must stay the same length.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The step sequencer: a full grid editor, chain arranger, fills,
 * performance tools and pro-mode controls. Multi-lane so kick/snare/hats
 * (and other instruments) can each run their own length — polyrhythm.
 */
public class SequencerActivity extends BaseActivity {

    /**
     * The pattern under edit. Load, undo, redo, New and Variation replace it outright, so views
     * holding its old lanes or steps stay stale until afterStructure() or buildStepEditor()
     * rebuilds them.
     */
    private Pattern cur;
    private Sequencer seq;
    /**
     * Holds Pattern.copy() results with the newest at the head; snapshot() caps it at 60 entries.
     */
    private final Deque<Pattern> undoStack = new ArrayDeque<>();
    private final Deque<Pattern> redoStack = new ArrayDeque<>();

    // views
    private TextView titleLine, bpmLine, statusLine;
    private LinearLayout gridHost, stepEditor, chainHost;
    private Button stepsBtn;
    /**
     * Stays null until rebuildGrid() first runs, which is why highlight and paintCell check it
     * before use.
     */
    private Button[][] cells; // [lane][step]

    // selection (pro mode)
    private int selLane = -1, selStep = -1;

    // chain
    private final List<Pattern> chainPats = new ArrayList<>();
    /**
     * Repeat count for the chain section at the same index in chainPats; it starts at 2 and the
     * Repeats button keeps it in 1..8.
     */
    private final List<Integer> chainReps = new ArrayList<>();
    /**
     * Only chooses the status text shown at pattern end. Play chain sets it, and play() and Clear
     * chain reset it.
     */
    private boolean chainMode;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Session.ensureBank(this);

        // A "pattern_id" extra opens the saved user pattern with that id. The loop has no break,
        // so if ids repeat, the last match wins.
        String open = getIntent() != null ? getIntent().getStringExtra("pattern_id") : null;
        cur = null;
        if (open != null) {
            for (Pattern p : new Store(this).userPatterns())
                if (open.equals(p.id)) cur = p.copy();
        }
        // With no extra or no match, it falls back to the first saved pattern, or to a blank
        // pattern from the bank when nothing is saved.
        if (cur == null) {
            List<Pattern> saved = new Store(this).userPatterns();
            cur = saved.isEmpty() ? blankFromBank() : saved.get(0).copy();
        }

        seq = new Sequencer();
        // highlight and the status update go through runOnUiThread, so these callbacks need not
        // arrive on the UI thread; fire strikes the sound directly.
        seq.setResolver(new Sequencer.Resolver() {
            @Override public void fire(String ref, float vel) { Session.strikeRef(SequencerActivity.this, ref, vel); }
            @Override public void onStep(int step, int pos) { highlight(step); }
            @Override public void onPatternEnd(int pos) {
                runOnUiThread(() -> statusLine.setText(chainMode ? "Chain playing..." : "Looping: " + cur.name));
            }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 20));
        scroll.addView(root);
        setContentView(scroll);

        // title + status
        titleLine = Ui.text(this, "", 19, Ui.GOLD, true);
        root.addView(titleLine);
        statusLine = Ui.text(this, "Tap squares to place hits. Press play and listen.", 13, Ui.MUTED, false);
        root.addView(statusLine);

        // transport
        LinearLayout tr = Ui.row(this);
        tr.addView(Ui.goldButton(this, "Play", v -> play()));
        tr.addView(Ui.button(this, "Stop", v -> { seq.stop(); statusLine.setText("Stopped."); clearHighlight(); }));
        tr.addView(Ui.button(this, "Undo", v -> undo()));
        tr.addView(Ui.button(this, "Redo", v -> redo()));
        root.addView(tr);

        // file row
        LinearLayout fr = Ui.row(this);
        fr.addView(Ui.button(this, "Load", v -> loadDialog()));
        fr.addView(Ui.button(this, "Save", v -> saveDialog()));
        fr.addView(Ui.button(this, "New", v -> { snapshot(); cur = blankFromBank(); afterStructure();
            toast("New blank pattern from this bank."); }));
        fr.addView(Ui.button(this, "Add lane", v -> addLaneDialog()));
        root.addView(fr);

        // performance tools
        LinearLayout pt = Ui.row(this);
        pt.addView(Ui.button(this, "Variation", v -> {
            snapshot(); cur = PatternData.variation(cur, System.nanoTime());
            cur.name = cur.name + " (variation)"; afterStructure();
            toast("A variation - your original is untouched in its saved copy."); }));
        pt.addView(Ui.button(this, "Fill (last bar)", v -> { snapshot(); makeFill(); afterStructure(); }));
        pt.addView(Ui.button(this, "Arrange pads", v -> { snapshot(); arrange(); afterStructure();
            toast("Lanes arranged: kick, snare, hats, percussion, melodic."); }));
        // stepsBtn is kept so afterStructure() can relabel it after cycleSteps or a load changes
        // the step count.
        pt.addView(stepsBtn = Ui.button(this, "Steps: " + cur.steps, v -> cycleSteps()));
        root.addView(pt);

        // tempo
        bpmLine = Ui.text(this, "", 14, Ui.CREAM, true);
        root.addView(bpmLine);
        // The tempo also goes to prefs, and it is pushed to the running sequencer as an override
        // only while playing. play() resets the override to 0 before each start.
        root.addView(slider("Tempo BPM", 40, 240, Math.round(cur.bpm), val -> {
            cur.bpm = val; prefs.setBpm(val); refreshBpm(); if (seq.isPlaying()) seq.setBpmOverride(val); }));
        // Swing and humanise are stored as fractions, so a slider value of 25 becomes 0.25f.
        root.addView(slider("Swing %", 0, 60, Math.round(cur.swing * 100), val -> cur.swing = val / 100f));
        root.addView(slider("Humanise %", 0, 100, Math.round(cur.humanise * 100), val -> cur.humanise = val / 100f));
        refreshBpm();

        // grid (horizontally scrollable for 48/64 steps)
        HorizontalScrollView hs = new HorizontalScrollView(this);
        gridHost = Ui.col(this);
        hs.addView(gridHost);
        root.addView(hs);

        // pro step editor
        stepEditor = Ui.col(this);
        stepEditor.setPadding(0, Ui.dp(this, 10), 0, 0);
        root.addView(stepEditor);
        buildStepEditor();

        // song chain
        root.addView(Ui.text(this, "PATTERN CHAIN (song sections)", 13, Ui.GOLD, true));
        chainHost = Ui.col(this);
        root.addView(chainHost);
        root.addView(Ui.button(this, "Add current pattern to chain", v -> {
            // The section gets cur.copy() and a default of 2 repeats.
            chainPats.add(cur.copy()); chainReps.add(2); refreshChain(); }));
        LinearLayout cr = Ui.row(this);
        cr.addView(Ui.button(this, "Play chain", v -> {
            if (chainPats.isEmpty()) { toast("The chain is empty - add a pattern first."); return; }
            chainMode = true;
            // Unboxes the repeat list into an int array whose index i pairs with pats[i].
            Pattern[] pats = chainPats.toArray(new Pattern[0]);
            int[] reps = new int[chainReps.size()];
            for (int i = 0; i < reps.length; i++) reps[i] = chainReps.get(i);
            seq.playChain(pats, reps);
            statusLine.setText("Chain playing: " + chainPats.size() + " sections.");
        }));
        cr.addView(Ui.button(this, "Clear chain", v -> { chainPats.clear(); chainReps.clear(); chainMode = false; refreshChain(); }));
        root.addView(cr);
        refreshChain();

        // This runs last because it needs titleLine, stepsBtn, gridHost and stepEditor, which are
        // all created above.
        afterStructure();
    }

    // ---- playback ----
    private void play() {
        chainMode = false;
        seq.setBpmOverride(0f);
        seq.play(cur);
        statusLine.setText("Playing: " + cur.name);
    }

    /**
     * The step currently painted white. It is only read and written inside the runOnUiThread
     * block.
     */
    private int lastStep = -1;
    private void highlight(final int step) {
        runOnUiThread(() -> {
            if (cells == null) return;
            // In chain mode the step index can come from a longer chain pattern, and cycleSteps
            // can shrink cur.steps while lastStep still holds an old index. Both indices are
            // therefore checked against cur.steps before painting.
            if (lastStep >= 0 && lastStep < cur.steps) {
                for (int l = 0; l < cells.length; l++) paintCell(l, lastStep, false);
            }
            if (step >= 0 && step < cur.steps)
                for (int l = 0; l < cells.length; l++) paintCell(l, step, true);
            lastStep = step;
        });
    }
    /**
     * Repaints every cell as not live, but leaves lastStep as it is; the next highlight only
     * unpaints a stale lastStep when it is in range.
     */
    private void clearHighlight() {
        if (cells == null) return;
        for (int l = 0; l < cells.length; l++)
            for (int s = 0; s < cells[l].length; s++) paintCell(l, s, false);
    }

    // ---- grid ----
    /** Lanes and steps may have moved or gone, so the selection starts over. */
    private void afterStructure() {
        selLane = -1; selStep = -1;
        titleLine.setText(cur.name); stepsBtn.setText("Steps: " + cur.steps); refreshBpm(); rebuildGrid(); buildStepEditor();
    }
    private void rebuildGrid() {
        gridHost.removeAllViews();
        // Each lane gets cur.steps cells whatever its own length. paintCell reads lane.steps[step]
        // for every one, so each lane's steps array must hold at least cur.steps entries.
        cells = new Button[cur.lanes.length][cur.steps];
        for (int l = 0; l < cur.lanes.length; l++) {
            LinearLayout row = Ui.row(this);
            Button lbl = new Button(this);
            lbl.setAllCaps(false); lbl.setTextSize(11);
            // A lane whose length differs from the pattern shows it in the label. For example, a
            // 12-long lane in a 16-step pattern reads "Kick (12)".
            lbl.setText(cur.lanes[l].label + (cur.lanes[l].length != cur.steps ? " (" + cur.lanes[l].length + ")" : ""));
            lbl.setTextColor(Ui.CREAM); lbl.setBackground(Ui.panelDrawable());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 40));
            lbl.setLayoutParams(lp);
            final int lane = l;
            // A short tap auditions the lane's sound at 0.9 velocity; a long press opens laneMenu.
            lbl.setOnClickListener(v -> Session.strikeRef(SequencerActivity.this, cur.lanes[lane].ref, 0.9f));
            lbl.setOnLongClickListener(v -> { laneMenu(lane); return true; });
            row.addView(lbl);
            for (int s = 0; s < cur.steps; s++) {
                Button c = new Button(this);
                c.setText(""); 
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 40));
                cp.setMargins(Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1));
                c.setLayoutParams(cp);
                final int step = s;
                c.setOnClickListener(v -> onCellTap(lane, step));
                row.addView(c);
                cells[l][s] = c;
                paintCell(l, s, false);
            }
            gridHost.addView(row);
        }
        refreshChain();
    }

    private void paintCell(int lane, int step, boolean live) {
        // The guard covers calls made before the grid exists or while a row is still being filled.
        if (cells == null || cells[lane] == null || cells[lane][step] == null) return;
        Pattern.Step st = cur.lanes[lane].steps[step];
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(Ui.dp(this, 5));
        // beat shading so you can read bars at a glance
        boolean downbeat = (step % 4 == 0);
        // A live step is white. An on step is gold with alpha 0x78 + vel*0x87, so vel 1.0 gives
        // 0xFF and vel 0.9 gives 0x78+121 = 0xF1. An off step is lighter on downbeats, which fall
        // on steps 0, 4, 8 and so on.
        if (live) g.setColor(0xFFFFFFFF);
        else if (st.on) g.setColor((0x78 + (int)(st.vel * 0x87)) << 24 | 0xD4AF37);
        else g.setColor(downbeat ? 0xFF22355E : 0xFF1A2A4A);
        // A 2dp white outline marks the pro-mode selection; every other cell is painted without a
        // stroke.
        if (lane == selLane && step == selStep) g.setStroke(Ui.dp(this, 2), 0xFFFFFFFF);
        cells[lane][step].setBackground(g);
    }

    // ---- tap behaviour ----
    private void onCellTap(int lane, int step) {
        Pattern.Step st = cur.lanes[lane].steps[step];
        // In basic mode, tapping a placed hit clears it at once. In pro mode, the first tap on a
        // placed hit selects it and only a second tap on the selected step clears it.
        if (!prefs.proMode() && st.on) {
            snapshot(); st.on = false; paintCell(lane, step, false); return;
        }
        if (prefs.proMode() && st.on && selLane == lane && selStep == step) {
            snapshot(); st.on = false; selStep = -1; selLane = -1;
            paintCell(lane, step, false); buildStepEditor(); return;
        }
        // Turning a step on sets velocity 0.9 and auditions it. Whether or not it was off, the
        // tapped cell becomes the selection in both modes.
        if (!st.on) { snapshot(); st.on = true; st.vel = 0.9f; Session.strikeRef(this, cur.lanes[lane].ref, 0.9f); }
        selLane = lane; selStep = step;
        // repaint all so only this one selected
        for (int l = 0; l < cells.length; l++)
            for (int s = 0; s < cells[l].length; s++) paintCell(l, s, false);
        buildStepEditor();
    }

    /**
     * Rebuilt whenever the selection or `cur` changes. Its controls write straight into the Step
     * object captured below, so a stale editor would edit a step the grid no longer shows.
     */
    private void buildStepEditor() {
        stepEditor.removeAllViews();
        if (!prefs.proMode()) {
            stepEditor.addView(Ui.text(this,
                "Professional mode (Settings) opens per-step editing: velocity, probability, ratchets, flam and nudge.", 12, Ui.MUTED, false));
            return;
        }
        if (selLane < 0 || selStep < 0) {
            stepEditor.addView(Ui.text(this, "STEP EDITOR - tap a placed step to edit it. Tap it again to clear it.", 12, Ui.MUTED, true));
            return;
        }
        final Pattern.Step st = cur.lanes[selLane].steps[selStep];
        stepEditor.addView(Ui.text(this, "STEP EDITOR - " + cur.lanes[selLane].label + ", step " + (selStep + 1), 13, Ui.GOLD, true));
        // Velocity runs 5..100 %, stored as 0.05..1.0. The cell is repainted because its alpha
        // follows velocity.
        stepEditor.addView(slider("Velocity %", 5, 100, Math.round(st.vel * 100), v -> { st.vel = v / 100f; paintCell(selLane, selStep, false); }));
        // Probability and nudge are stored as the slider's integer percent, and ratchets as a
        // count of 1..4.
        stepEditor.addView(slider("Probability %", 5, 100, st.prob, v -> st.prob = v));
        stepEditor.addView(slider("Ratchets (repeats)", 1, 4, st.ratchet, v -> st.ratchet = v));
        stepEditor.addView(slider("Nudge % of step", -50, 50, st.nudge, v -> st.nudge = v));
        final Button flam = Ui.button(this, st.flam ? "Flam: ON (grace hit before)" : "Flam: off", null);
        flam.setOnClickListener(v -> { st.flam = !st.flam; flam.setText(st.flam ? "Flam: ON (grace hit before)" : "Flam: off"); });
        stepEditor.addView(flam);
        stepEditor.addView(Ui.button(this, "Hear this step", v -> Session.strikeRef(this, cur.lanes[selLane].ref, st.vel)));
    }

    private void laneMenu(final int lane) {
        String[] opts = {"Clear lane", "Duplicate lane", "Lane length +1 (polyrhythm)",
            "Lane length -1", "Lane length = pattern", "Delete lane"};
        new AlertDialog.Builder(this).setTitle(cur.lanes[lane].label)
            .setItems(opts, (d, w) -> {
                // A snapshot is taken before every option, so any lane-menu action can be undone.
                snapshot();
                switch (w) {
                    // The option index w follows the order of opts.
                    case 0: for (Pattern.Step st : cur.lanes[lane].steps) st.on = false; break;
                    case 1:
                        List<Pattern.Lane> nl = new ArrayList<>(Arrays.asList(cur.lanes));
                        // The duplicate is appended as the last lane, not placed next to the
                        // original.
                        nl.add(cur.lanes[lane].copy());
                        cur.lanes = nl.toArray(new Pattern.Lane[0]); break;
                    // Lane length may run past the pattern's step count, up to 64 (the largest
                    // step count cycleSteps offers), and down to 1. The grid still shows only
                    // cur.steps cells.
                    case 2: cur.lanes[lane].length = Math.min(64, cur.lanes[lane].length + 1); break;
                    case 3: cur.lanes[lane].length = Math.max(1, cur.lanes[lane].length - 1); break;
                    case 4: cur.lanes[lane].length = cur.steps; break;
                    case 5:
                        List<Pattern.Lane> dl = new ArrayList<>(Arrays.asList(cur.lanes));
                        // lane is an int, so this calls List.remove(int) and deletes by index.
                        dl.remove(lane);
                        cur.lanes = dl.toArray(new Pattern.Lane[0]); break;
                }
                afterStructure();
            }).show();
    }

    private void addLaneDialog() {
        final List<String> refs = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // refs and names are filled in step so the dialog index `which` picks the matching entry
        // in both lists. Samples get a "sample:" ref prefix.
        for (PadSynth.SoundDef d : PackData.allSounds()) { refs.add(d.id); names.add(d.name); }
        for (SampleStore.Sample s : new SampleStore(this).list()) {
            refs.add("sample:" + s.id); names.add(s.name + " (my sample)");
        }
        new AlertDialog.Builder(this).setTitle("Add a lane")
            .setItems(names.toArray(new String[0]), (d, which) -> {
                snapshot();
                Pattern.Lane l = new Pattern.Lane();
                l.ref = refs.get(which);
                // The display suffix is stripped from the lane label. A new lane always starts at
                // the pattern's step count.
                l.label = names.get(which).replace(" (my sample)", "");
                l.length = cur.steps;
                List<Pattern.Lane> nl = new ArrayList<>(Arrays.asList(cur.lanes));
                nl.add(l);
                cur.lanes = nl.toArray(new Pattern.Lane[0]);
                afterStructure();
            }).show();
    }

    private void arrange() {
        // Arrays.sort on objects is stable, so lanes with the same rank keep their current
        // relative order.
        Arrays.sort(cur.lanes, (a, b) -> Integer.compare(familyRank(a.ref), familyRank(b.ref)));
    }
    /**
     * Sort key for arranging lanes. A ref with no known sound ranks 5. Toms and percussion swap
     * places, so percussion sorts before toms, and sub, log drum and bass share one rank.
     */
    private int familyRank(String ref) {
        PadSynth.SoundDef d = PackData.sound(ref);
        // Rank 5 is shared with T_PERC, so a lane without a sound definition sorts in among the
        // percussion lanes.
        if (d == null) return 5;
        switch (d.type) {
            case PadSynth.T_KICK: return 0;
            case PadSynth.T_SNARE: return 1;
            case PadSynth.T_CLAP: return 2;
            case PadSynth.T_HAT: return 3;
            case PadSynth.T_CYMBAL: return 4;
            case PadSynth.T_TOM: return 6;
            case PadSynth.T_PERC: return 5;
            case PadSynth.T_SUB:
            case PadSynth.T_LOG:
            case PadSynth.T_BASS: return 7;
            default: return 8;
        }
    }

    private void makeFill() {
        // Writes into the last four steps. For 16 steps that is steps 12..15: tom_high at 0.7,
        // tom_mid 0.8, tom_floor 0.9 and snare_live 1.0. Fewer than four steps start at 0 and stop
        // at cur.steps.
        int from = Math.max(0, cur.steps - 4);
        String[] fillRefs = {"tom_high", "tom_mid", "tom_floor", "snare_live"};
        for (int i = 0; i < 4 && (from + i) < cur.steps; i++) {
            String ref = fillRefs[i];
            Pattern.Lane lane = null;
            // With no break, the last lane using the ref is taken. A missing lane is created,
            // which requires PackData.sound(ref) to know these four refs.
            for (Pattern.Lane l : cur.lanes) if (ref.equals(l.ref)) lane = l;
            if (lane == null) {
                lane = new Pattern.Lane();
                lane.ref = ref; lane.label = PackData.sound(ref).name; lane.length = cur.steps;
                List<Pattern.Lane> nl = new ArrayList<>(Arrays.asList(cur.lanes));
                nl.add(lane); cur.lanes = nl.toArray(new Pattern.Lane[0]);
            }
            Pattern.Step st = lane.steps[from + i];
            // Only turns hits on; other lanes and earlier hits in these steps are left as they
            // were.
            st.on = true; st.vel = 0.7f + i * 0.1f;
        }
        toast("Fill written into the last bar. Undo brings the original back.");
    }

    private void cycleSteps() {
        snapshot();
        int[] opts = {16, 32, 48, 64};
        int next = opts[0];
        // Cycles 16→32→48→64→16; any other count goes to 16.
        for (int i = 0; i < opts.length; i++) if (cur.steps == opts[i]) next = opts[(i + 1) % opts.length];
        cur.steps = next;
        // Only lanes longer than the new count are shortened; shorter polyrhythm lanes keep their
        // length.
        for (Pattern.Lane l : cur.lanes) if (l.length > next) l.length = next;
        afterStructure();
    }

    private Pattern blankFromBank() {
        Pattern p = new Pattern();
        // The tempo comes from prefs, not from the pattern being replaced.
        p.name = "My pattern"; p.genre = "Mine"; p.bpm = prefs.bpm();
        p.steps = 16;
        Store.Bank b = Session.bank;
        List<Pattern.Lane> lanes = new ArrayList<>();
        // One lane per pad 0..15, which needs the bank to have at least 16 pads. With no bank
        // loaded, the pattern has no lanes at all.
        if (b != null) {
            for (int i = 0; i < 16; i++) {
                Pattern.Lane l = new Pattern.Lane();
                l.ref = b.pads[i].ref; l.label = b.pads[i].label; l.length = 16;
                lanes.add(l);
            }
        }
        p.lanes = lanes.toArray(new Pattern.Lane[0]);
        return p;
    }

    // ---- save / load ----
    private void saveDialog() {
        final EditText in = new EditText(this);
        in.setText(cur.name); in.setTextColor(Ui.INK);
        new AlertDialog.Builder(this).setTitle("Save pattern").setView(in)
            .setPositiveButton("Save", (d, w) -> {
                String nm = in.getText().toString().trim();
                // A blank entry keeps the current name.
                if (!nm.isEmpty()) cur.name = nm;
                // A pattern with no id, or one from the library or grooves, gets a fresh "pat_" +
                // millis id. A pattern that already has a user id keeps it on later saves.
                if (cur.id == null || cur.id.startsWith("lib") || cur.id.startsWith("groove"))
                    cur.id = "pat_" + System.currentTimeMillis();
                new Store(this).saveUserPattern(cur);
                titleLine.setText(cur.name);
                toast("Saved: " + cur.name);
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void loadDialog() {
        final List<Pattern> list = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // User patterns come first, then LIBRARY, with list and names filled together so `which`
        // indexes both.
        for (Pattern p : new Store(this).userPatterns()) { list.add(p); names.add(p.name + " (mine)"); }
        for (Pattern p : PatternData.LIBRARY) { list.add(p); names.add(p.name + " - " + p.genre); }
        new AlertDialog.Builder(this).setTitle("Load a pattern")
            .setItems(names.toArray(new String[0]), (d, which) -> {
                // The snapshot lets Undo return to the pre-load pattern. Stopping first keeps the
                // sequencer from playing the replaced pattern.
                snapshot(); seq.stop();
                // The stored entry is not edited directly; `cur` becomes its copy().
                cur = list.get(which).copy();
                selStep = -1; selLane = -1;
                afterStructure(); buildStepEditor();
                statusLine.setText("Loaded: " + cur.name + " - edit freely; Save keeps your own copy.");
            }).show();
    }

    // ---- chain ----
    private void refreshChain() {
        // Returns early if this runs before the chain views exist.
        if (chainHost == null) return;
        chainHost.removeAllViews();
        if (chainPats.isEmpty()) {
            chainHost.addView(Ui.text(this, "No sections yet.", 12, Ui.MUTED, false));
            return;
        }
        for (int i = 0; i < chainPats.size(); i++) {
            LinearLayout row = Ui.row(this);
            row.addView(Ui.text(this, (i + 1) + ". " + chainPats.get(i).name + " x" + chainReps.get(i), 13, Ui.CREAM, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final int idx = i;
            // Cycles repeats 1..8: 2 becomes 3, and 8 wraps to 1. Each tap rebuilds the rows, so
            // idx always matches the current list.
            row.addView(Ui.button(this, "Repeats", v -> { chainReps.set(idx, (chainReps.get(idx) % 8) + 1); refreshChain(); }));
            // Removes by index from both lists so they stay parallel.
            row.addView(Ui.button(this, "Remove", v -> { chainPats.remove(idx); chainReps.remove(idx); refreshChain(); }));
            chainHost.addView(row);
        }
    }

    // ---- undo ----
    private void snapshot() {
        // Pushes at the head and drops the oldest entry past 60. The redo stack is cleared because
        // a new edit starts a new branch of history.
        undoStack.push(cur.copy());
        if (undoStack.size() > 60) undoStack.removeLast();
        redoStack.clear();
    }
    private void undo() {
        if (undoStack.isEmpty()) { toast("Nothing to undo."); return; }
        // The current state moves to redo, and the state saved by the last snapshot becomes `cur`.
        redoStack.push(cur.copy());
        cur = undoStack.pop();
        selStep = -1; selLane = -1;
        afterStructure(); buildStepEditor();
    }
    private void redo() {
        if (redoStack.isEmpty()) { toast("Nothing to redo."); return; }
        // Mirror of undo: the current state goes back on the undo stack before the redo state is
        // restored.
        undoStack.push(cur.copy());
        cur = redoStack.pop();
        selStep = -1; selLane = -1;
        afterStructure(); buildStepEditor();
    }

    // ---- sliders ----
    private interface IntSink { void set(int v); }
    /**
     * The SeekBar runs 0..max-min and is offset by min. For nudge (-50..50), progress 0 means -50
     * and progress 100 means 50.
     */
    private LinearLayout slider(final String label, final int min, final int max, final int init, final IntSink sink) {
        LinearLayout wrap = Ui.col(this);
        final TextView tv = Ui.text(this, label + ": " + init, 13, Ui.MUTED, true);
        wrap.addView(tv);
        SeekBar sb = new SeekBar(this);
        sb.setMax(max - min);
        // The starting value is clamped into range. For example, a 300 BPM pattern sets the tempo
        // bar to its end, 240.
        sb.setProgress(Math.max(0, Math.min(max - min, init - min)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                int v = p + min; tv.setText(label + ": " + v);
                // The label follows every change, but the sink runs only for user moves, so
                // setting the initial progress writes nothing back.
                if (f) sink.set(v);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        wrap.addView(sb);
        return wrap;
    }

    private void refreshBpm() {
        if (bpmLine != null) bpmLine.setText(cur.name + " - " + Math.round(cur.bpm) + " BPM - " + cur.steps + " steps");
    }

    @Override protected void onPause() {
        super.onPause();
        if (seq != null) seq.stop();
        // The screen says so, as the Stop button does, so a return shows nothing still playing.
        statusLine.setText("Stopped."); clearHighlight();
        // Stores the current pattern as JSON as the recovery project. Any failure is dropped so
        // pausing always completes.
        try { prefs.setRecoveryProject(cur.toJson().toString()); } catch (Throwable ignored) {}
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.pages.slgrace_drum_pad.twa.PackData.Pack;
import dev.pages.slgrace_drum_pad.twa.Store.Bank;
import dev.pages.slgrace_drum_pad.twa.Store.PadCfg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Play screen. A bank of pads arranged in a switchable grid (4×4, 4×3, 3×3, 2×4 or 4×2).
 * Tap any pad to play its sound. Pads honour their assigned mode:
 *   - One-shot: plays and rings out
 *   - Loop: tap to start/stop (the pad face shows it is live)
 *   - Hold: sounds only while the pad is held
 *   - Toggle: first tap on, second tap off
 * Pads in the same choke group cut each other off (open/closed hi-hat style); Loop, Hold and
 * Toggle pads without a choke group get a group of their own.
 *
 * Velocity comes from the settings: fixed, touch size, pad pressure, or humanize.
 * A performance lock disables the editor, layout and bank buttons so you cannot change
 * something mid-set.
 */
public class PlayActivity extends BaseActivity {

    // Switchable pad layouts (rows x columns).
    static final int[][] LAYOUTS = {{4, 4}, {4, 3}, {3, 3}, {2, 4}, {4, 2}};
    static final String[] LAYOUT_NAMES = {"4 x 4", "4 x 3", "3 x 3", "2 x 4", "4 x 2"};
    static final String[] MODE_NAMES = {"One-shot", "Loop", "Hold", "Toggle"};
    static final String[] COLOR_NAMES = {"Gold", "Ember", "Teal", "Violet", "Sky", "Rose", "Lime", "Sand"};

    private Button[] padViews = new Button[16];
    private TextView bankLabel;
    private LinearLayout gridHost;
    private Button layoutBtn, editBtn, lockBtn, prevBtn, nextBtn;
    private boolean editMode;
    private boolean locked;
    // track active loops for the visual indicator
    private final Set<Integer> activeLoops = new HashSet<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        setContentView(root);

        // top bar: bank prev / name / next
        LinearLayout top = Ui.row(this);
        prevBtn = Ui.button(this, "< Bank", v -> cycleBank(-1));
        bankLabel = Ui.text(this, "", 15, Ui.GOLD, true);
        bankLabel.setGravity(Gravity.CENTER);
        nextBtn = Ui.button(this, "Bank >", v -> cycleBank(1));
        top.addView(prevBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(bankLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        top.addView(nextBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        // control row: layout, edit, lock, stop-all
        LinearLayout ctl = Ui.row(this);
        layoutBtn = Ui.button(this, "Layout", v -> cycleLayout());
        editBtn = Ui.button(this, "Edit pads", v -> { editMode = !editMode; editBtn.setText(editMode ? "Done editing" : "Edit pads");
            Toast.makeText(this, editMode ? "Tap a pad to edit it." : "Editing done.", Toast.LENGTH_SHORT).show(); });
        lockBtn = Ui.button(this, "Lock", v -> setLocked(!locked));
        // Clearing the live set means the next tap on a Loop or Toggle pad starts it rather than
        // trying to stop it; the faces are redrawn unlit.
        Button stop = Ui.button(this, "Stop all", v -> { engine.chokeAll(); activeLoops.clear(); buildGrid(); });
        ctl.addView(layoutBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ctl.addView(editBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ctl.addView(lockBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ctl.addView(stop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(ctl);

        // pad grid host
        gridHost = Ui.col(this);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        gridHost.setLayoutParams(glp);
        root.addView(gridHost);

        buildGrid();
        refreshBankLabel();
    }

    /**
     * Rebuilds on every return, so faces and layout match the current Session.bank and layout
     * preference.
     */
    @Override protected void onResume() { super.onResume(); buildGrid(); refreshBankLabel(); }

    // ---------------- grid ----------------

    private int layoutIndex() {
        String pref = prefs.layout();
        // The preference is stored without spaces ("4x4"), so both sides are compared with spaces
        // removed. An unknown value falls back to 4 x 4.
        for (int i = 0; i < LAYOUTS.length; i++) if (pref.replace(" ", "").equals(LAYOUT_NAMES[i].replace(" ", ""))) return i;
        return 0;
    }

    private void buildGrid() {
        gridHost.removeAllViews();
        Session.ensureBank(this);
        int idx = layoutIndex();
        int rows = LAYOUTS[idx][0], cols = LAYOUTS[idx][1];
        layoutBtn.setText("Layout " + LAYOUT_NAMES[idx]);

        for (int r = 0; r < rows; r++) {
            LinearLayout row = Ui.row(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int c = 0; c < cols; c++) {
                // Pads are numbered row-major, so a 3 x 3 grid uses pads 0..8 and ignores the rest
                // of the bank.
                final int pad = r * cols + c;
                Button btn = new Button(this);
                btn.setAllCaps(false);
                btn.setTextSize(13);
                btn.setTextColor(Color.WHITE);
                refreshPadFace(btn, pad);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
                btn.setLayoutParams(lp);
                btn.setOnTouchListener((v, ev) -> onPadTouch(pad, ev));
                padViews[pad] = btn;
                row.addView(btn);
            }
            gridHost.addView(row);
        }
        // Slots beyond the grid are nulled so flash() skips pads that have no view.
        for (int i = rows * cols; i < 16; i++) padViews[i] = null;
    }

    private void refreshPadFace(Button btn, int pad) {
        PadCfg pc = Session.bank.pads[pad];
        btn.setText(pc.label);
        btn.setBackground(Ui.padDrawable(pc.color, activeLoops.contains(pad)));
    }

    private boolean onPadTouch(int pad, MotionEvent ev) {
        int action = ev.getActionMasked();
        // In edit mode a touch opens the editor once, on ACTION_DOWN, and never plays a sound.
        if (editMode) {
            if (action == MotionEvent.ACTION_DOWN) editPad(pad);
            return true;
        }
        PadCfg pc = Session.bank.pads[pad];
        // POINTER_DOWN is handled too, and velocity is read from the pointer that caused this
        // event, not from pointer 0.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int idx = ev.getActionIndex();
            float vel = velocityFor(ev, idx);
            // Loop and Toggle pads latch. A second tap on a live pad chokes its group
            // instead of striking again.
            if ((pc.mode == Store.MODE_LOOP || pc.mode == Store.MODE_TOGGLE) && activeLoops.contains(pad)) {
                // a live Loop/Toggle pad stops on tap
                engine.chokeGroup(groupOf(pc, pad));
                activeLoops.remove(pad);
            } else {
                strike(pad, vel);
                if (pc.mode == Store.MODE_LOOP || pc.mode == Store.MODE_TOGGLE) activeLoops.add(pad);
            }
            flash(pad);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Hold stops on release and also on cancel, so an interrupted gesture cannot
            // leave it sounding.
            if (pc.mode == Store.MODE_HOLD) engine.chokeGroup(groupOf(pc, pad)); // hold-to-play
        }
        // Always consuming the event keeps the later UP or CANCEL coming to this listener, which
        // Hold needs.
        return true;
    }

    /**
     * The choke group for a pad. A pad with an explicit choke group (1-8) uses it. A pad with
     * no choke group but a Loop / Hold / Toggle mode gets its *own* group, so stopping it
     * never silences other pads; One-shot pads with no choke group don't choke at all and layer.
     */
    static int groupOf(PadCfg pc, int pad) {
        if (pc.choke > 0) return pc.choke;
        // Offsetting by 100 keeps these private groups clear of the user's choke groups 1-8.
        if (pc.mode == Store.MODE_LOOP || pc.mode == Store.MODE_HOLD || pc.mode == Store.MODE_TOGGLE) return 100 + pad; // any single-slot pad: alone
        return 0; // plain one-shot: no choke
    }

    private float velocityFor(MotionEvent ev, int ptr) {
        switch (prefs.velocityMode()) {
            case 1: { // touch area (finger size)
                float size = 0;
                try { size = ev.getTouchMajor(ptr); } catch (Throwable ignored) {}
                if (size <= 0) return 0.80f;
                // larger touch area -> harder, scaled by the sensitivity setting
                return Math.max(0.3f, Math.min(1f, size / (380f - prefs.sensitivity() * 200f) + 0.3f));
            }
            case 2: { // pad pressure
                float p = 0;
                try { p = ev.getPressure(ptr); } catch (Throwable ignored) {}
                // Readings at or below 0.01, or at or above 0.99, fall back to 0.80. Otherwise 0.5
                // gives 0.6, with a floor of 0.2.
                if (p <= 0.01f || p >= 0.99f) return 0.80f;
                return Math.max(0.2f, Math.min(1f, p * 1.2f));
            }
            // Random velocity in [0.72, 1.0).
            case 3: return (float) Math.random() * 0.28f + 0.72f; // humanize
            default: return 0.85f; // fixed
        }
    }

    private void flash(int pad) {
        Button b = padViews[pad];
        if (b == null) return;
        PadCfg pc = Session.bank.pads[pad];
        b.setBackground(Ui.padDrawable(pc.color, true));
        b.postDelayed(() -> {
            // The grid may have been rebuilt within the 110 ms. In that case this button is gone
            // and must not be repainted. The restored face shows whether the pad is still live.
            if (padViews[pad] == b) b.setBackground(Ui.padDrawable(pc.color, activeLoops.contains(pad)));
        }, 110);
    }

    // ---------------- bank cycling ----------------

    private List<String[]> bankChoices() {
        // [id, label] : packs the user owns (or free ones), then user banks
        List<String[]> out = new ArrayList<>();
        for (Pack p : PackData.PACKS) {
            // Premium packs are listed only once owned.
            if (!p.premium || prefs.packOwned(p.id)) out.add(new String[]{"pack:" + p.id, p.name});
        }
        for (Bank u : new Store(this).userBanks()) {
            // skip the saved pack copies (they show in the pack list above)
            if (u.packId != null) continue;
            out.add(new String[]{u.id, u.name});
        }
        return out;
    }

    private void cycleBank(int dir) {
        List<String[]> choices = bankChoices();
        if (choices.isEmpty()) return;
        int idx = 0;
        // If the current source is not in the list, stepping starts from the first entry.
        for (int i = 0; i < choices.size(); i++) if (choices.get(i)[0].equals(Session.bankSource)) { idx = i; break; }
        // Adding the size keeps the index non-negative when stepping back from 0.
        idx = (idx + dir + choices.size()) % choices.size();
        String pick = choices.get(idx)[0];
        Store store = new Store(this);
        if (pick.startsWith("pack:")) {
            Pack p = PackData.pack(pick.substring(5));
            // prefer a saved user copy if it exists
            Bank saved = null;
            // Matches the "pack_" id that persistBank gives to edited pack banks, so saved edits
            // win over the stock pack.
            for (Bank u : store.userBanks()) if (("pack_" + p.id).equals(u.id)) saved = u;
            Session.setBank(this, saved != null ? saved : Store.bankFromPack(p), pick);
        } else {
            for (Bank u : store.userBanks()) if (pick.equals(u.id)) { Session.setBank(this, u, pick); break; }
        }
        // Pad indices now point at other sounds, so everything is silenced and the live set is
        // cleared.
        activeLoops.clear(); engine.chokeAll();
        buildGrid(); refreshBankLabel();
    }

    private void refreshBankLabel() { if (Session.bank != null) bankLabel.setText(Session.bank.name); }

    private void cycleLayout() {
        int idx = (layoutIndex() + 1) % LAYOUTS.length;
        prefs.setLayout(LAYOUT_NAMES[idx].replace(" ", ""));
        buildGrid();
    }

    private void setLocked(boolean v) {
        locked = v;
        lockBtn.setText(v ? "Unlock" : "Lock");
        // Locking ends editing too, so the pads play.
        if (v && editMode) { editMode = false; editBtn.setText("Edit pads"); }
        // when locked, disable the edit, layout and bank controls so nothing changes mid-set
        editBtn.setEnabled(!v); layoutBtn.setEnabled(!v); prevBtn.setEnabled(!v); nextBtn.setEnabled(!v);
        Toast.makeText(this, v ? "Performance lock ON - pads only." : "Unlocked.", Toast.LENGTH_SHORT).show();
    }

    // ---------------- quick pad editor ----------------

    private void editPad(int pad) {
        PadCfg pc = Session.bank.pads[pad];
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 6));

        EditText label = new EditText(this);
        label.setText(pc.label);
        label.setTextColor(Ui.INK);
        body.addView(Ui.text(this, "Pad name", 13, Ui.MUTED, true));
        body.addView(label);

        final TextView soundLbl = Ui.text(this, "Sound: " + soundName(pc.ref), 14, Ui.INK, false);
        body.addView(soundLbl);
        body.addView(Ui.button(this, "Choose sound", v -> pickSound(pc, soundLbl, label)));

        // The modulo keeps an out-of-range stored colour from indexing past the names.
        final TextView colorLbl = Ui.text(this, "Colour: " + COLOR_NAMES[pc.color % COLOR_NAMES.length], 14, Ui.INK, false);
        body.addView(colorLbl);
        body.addView(Ui.button(this, "Next colour", v -> {
            pc.color = (pc.color + 1) % COLOR_NAMES.length;
            colorLbl.setText("Colour: " + COLOR_NAMES[pc.color]);
        }));

        final TextView modeLbl = Ui.text(this, "Mode: " + MODE_NAMES[pc.mode], 14, Ui.INK, false);
        body.addView(modeLbl);
        body.addView(Ui.button(this, "Next mode", v -> { pc.mode = (pc.mode + 1) % MODE_NAMES.length;
            modeLbl.setText("Mode: " + MODE_NAMES[pc.mode]); }));

        // pitch (semitones)
        body.addView(sliderRow("Pitch (semitones)", -12, 12,
                (int) Math.round(Math.log(Math.max(0.25f, pc.pitch)) * 12 / Math.log(2)),
                val -> pc.pitch = (float) Math.pow(2, val / 12.0)));
        // volume
        body.addView(sliderRow("Volume", 0, 100, Math.round(pc.vol * 100),
                val -> pc.vol = val / 100f));
        // pan
        body.addView(sliderRow("Pan", -50, 50, Math.round(pc.pan * 50),
                val -> pc.pan = val / 50f));
        // reverb / delay sends
        body.addView(sliderRow("Reverb send", 0, 100, Math.round(pc.revSend * 100),
                val -> pc.revSend = val / 100f));
        // The sliders, mode, colour and sound buttons write to the pad straight away. Close does
        // not undo them; only Save persists the bank and rebuilds the grid.
        body.addView(sliderRow("Delay send", 0, 100, Math.round(pc.dlySend * 100),
                val -> pc.dlySend = val / 100f));
        // choke group
        final TextView chokeLbl = Ui.text(this, "Choke group: " + (pc.choke == 0 ? "none" : pc.choke), 14, Ui.INK, false);
        body.addView(chokeLbl);
        body.addView(Ui.button(this, "Next choke group (0-8)", v -> {
            // Cycles 0..8, where 0 means no choke group.
            pc.choke = (pc.choke + 1) % 9;
            chokeLbl.setText("Choke group: " + (pc.choke == 0 ? "none" : pc.choke));
        }));

        ScrollView sv = new ScrollView(this);
        sv.addView(body);

        // A blank name on Save keeps the previous label.
        new AlertDialog.Builder(this).setTitle("Pad " + (pad + 1)).setView(sv)
                .setPositiveButton("Save", (d, w) -> { pc.label = label.getText().toString().trim().isEmpty() ? pc.label
                        : label.getText().toString().trim(); persistBank(); buildGrid(); })
                .setNeutralButton("Test sound", (d, w) -> strike(pad, 0.9f))
                .setNegativeButton("Close", null).show();
    }

    private String soundName(String ref) {
        if (ref == null) return "?";
        if (ref.startsWith("sample:")) {
            SampleStore.Sample s = new SampleStore(this).byId(ref.substring(7));
            return s != null ? s.name + " (my sample)" : "Missing sample";
        }
        PadSynth.SoundDef d = PackData.sound(ref);
        return d != null ? d.name : ref;
    }

    private interface SliderSink { void set(int v); }

    private void pickSound(PadCfg pc, TextView lbl, EditText nameField) {
        // build a flat list of all synth sounds + user samples
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (PadSynth.SoundDef d : PackData.allSounds()) { ids.add(d.id); names.add(d.name); }
        for (SampleStore.Sample s : new SampleStore(this).list()) { ids.add("sample:" + s.id); names.add(s.name + " (my sample)"); }
        new AlertDialog.Builder(this).setTitle("Choose sound")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    // Choosing a sound also renames the pad, without the sample suffix, and the name
                    // field follows so that Save keeps it.
                    pc.ref = ids.get(which); pc.label = names.get(which).replace(" (my sample)", "");
                    lbl.setText("Sound: " + names.get(which)); nameField.setText(pc.label);
                }).show();
    }

    private LinearLayout sliderRow(String name, int min, int max, int cur, final SliderSink sink) {
        LinearLayout row = Ui.col(this);
        TextView t = Ui.text(this, name + ": " + cur, 13, Ui.MUTED, true);
        row.addView(t);
        SeekBar sb = new SeekBar(this);
        // SeekBar runs from 0, so the range is shifted by min. For pan, -50..50 maps to 0..100,
        // and progress 30 means -20.
        sb.setMax(max - min);
        sb.setProgress(cur - min);
        // The listener is attached after the initial setProgress, so opening the dialog does not
        // write the current value back.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                int v = p + min; t.setText(name + ": " + v); sink.set(v); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(sb);
        return row;
    }

    private void persistBank() {
        Store store = new Store(this);
        Bank b = Session.bank;
        // Edits to a pack bank are saved as "pack_<packId>", which cycleBank looks up before
        // falling back to the stock pack.
        if (b.packId != null && !"user".equals(b.id)) {
            // save edits of a pack bank under a stable id derived from the pack
            b.id = "pack_" + b.packId;
        }
        // A bank without an id gets a timestamp-based one.
        if (b.id == null || b.id.isEmpty()) b.id = "bank_" + System.currentTimeMillis();
        store.saveUserBank(b);
        Toast.makeText(this, "Bank saved: " + b.name, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Builds a scrolling screen of controls that write straight into the effect fields of the synth,
 * so each change is stored the moment it is made. Each slider maps its integer position to one
 * field, usually by dividing by 100. A custom X/Y view writes cutoff and resonance together from a
 * single touch. All effect fields can be copied into a JSON object and written back, which
 * supports named presets in a private SharedPreferences file and a reset to neutral values. After
 * a reset or a preset load the activity is recreated, so every control is rebuilt from the synth's
 * new values.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

/**
 * FX rack. Every control below sets an effect parameter on the PadSynth engine.
 * The X/Y pad drives filter cutoff (across) and resonance (up) with one finger.
 */
public class FxActivity extends BaseActivity {

  private PadSynth synth;
  private XYPad xy;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Every control and the X/Y pad below read and write this one synth object, so it must be set
    // before any view is built.
    synth = engine.synth;

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Ui.BG);
    LinearLayout root = Ui.col(this);
    root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
    scroll.addView(root);
    setContentView(scroll);

    root.addView(Ui.text(this, "FX RACK", 20, Ui.GOLD, true));
    root.addView(Ui.text(this, "Every knob here truly processes the sound - start a loop pad in Play, then come and bend it.", 12, Ui.MUTED, false));

    // --- X/Y FILTER PAD -------------------------------------------------
    root.addView(Ui.text(this, "X/Y FILTER PAD", 14, Ui.GOLD, true));
    xy = new XYPad(this);
    xy.synth = synth;
    // The pad keeps its own copy of both values in nx/ny, starting from the synth's current ones.
    // The cutoff and resonance sliders therefore push into it and call invalidate so the dot
    // follows them.
    xy.nx = synth.fxFilterCutoff;          // X = cutoff 0..1
    xy.ny = synth.fxFilterReso;            // Y = resonance bite 0..1
    xy.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 170)));
    root.addView(xy);
    root.addView(Ui.text(this, "Across: filter cutoff (dark to bright). Up: resonance bite.", 11, Ui.MUTED, false));

    // --- Filter + HP ----------------------------------------------------
    root.addView(slider("Filter cutoff %", 0, 100, (int)(synth.fxFilterCutoff * 100), v -> { synth.fxFilterCutoff = v / 100f; xy.nx = synth.fxFilterCutoff; xy.invalidate(); }));
    // Mirrors the cutoff slider: position 40 stores 0.4 in both synth.fxFilterReso and xy.ny.
    root.addView(slider("Filter resonance %", 0, 100, (int)(synth.fxFilterReso * 100), v -> { synth.fxFilterReso = v / 100f; xy.ny = synth.fxFilterReso; xy.invalidate(); }));
    root.addView(slider("High-pass %", 0, 100, (int)(synth.fxHpCutoff * 100), v -> synth.fxHpCutoff = v / 100f));

    // --- Reverb ---------------------------------------------------------
    root.addView(slider("Reverb amount %", 0, 95, (int)(synth.fxReverbWet * 100), v -> synth.fxReverbWet = v / 100f));
    root.addView(slider("Reverb size %", 0, 100, (int)(synth.fxReverbSize * 100), v -> synth.fxReverbSize = v / 100f));

    // --- Delay ----------------------------------------------------------
    root.addView(slider("Delay amount %", 0, 95, (int)(synth.fxDelayWet * 100), v -> synth.fxDelayWet = v / 100f));
    // Delay time is stored in raw milliseconds, not divided by 100. With a minimum of 40 the bar
    // runs 0..1160, so the default 280 ms sits at progress 240.
    root.addView(slider("Delay time (ms)", 40, 1200, (int)synth.fxDelayTimeMs, v -> synth.fxDelayTimeMs = v));
    root.addView(slider("Delay feedback %", 0, 85, (int)(synth.fxDelayFb * 100), v -> synth.fxDelayFb = v / 100f));

    // --- Distortion + crusher -------------------------------------------
    root.addView(slider("Distortion %", 0, 95, (int)(synth.fxDrive * 100), v -> synth.fxDrive = v / 100f));
    root.addView(slider("Bit crush %", 0, 100, (int)(synth.fxCrush * 100), v -> synth.fxCrush = v / 100f));

    // --- Modulation FX ---------------------------------------------------
    root.addView(Ui.text(this, "MODULATION - chorus / flanger / phaser", 13, Ui.GOLD, true));
    // Indexed by fxModMode, where 0 means no modulation effect.
    final String[] modNames = {"off", "CHORUS", "FLANGER", "PHASER"};
    // The mode is clamped to 0..3 only for the label, so an out-of-range stored mode still shows a
    // name instead of throwing.
    Button modMode = Ui.button(this, "Modulation: " + modNames[Math.max(0, Math.min(3, synth.fxModMode))], null);
    modMode.setOnClickListener(v -> {
      // Cycles 0, 1, 2, 3 and back to 0. For example, from PHASER (3), (3 + 1) % 4 gives 0, which
      // is off.
      synth.fxModMode = (synth.fxModMode + 1) % 4;
      modMode.setText("Modulation: " + modNames[synth.fxModMode]);
    });
    root.addView(modMode);
    root.addView(slider("Modulation amount %", 0, 100, (int)(synth.fxModAmt * 100), v -> synth.fxModAmt = v / 100f));

    // --- Compressor + stutter + tape stop + pitch ------------------------
    root.addView(slider("Compressor %", 0, 100, (int)(synth.fxComp * 100), v -> synth.fxComp = v / 100f));
    root.addView(slider("Stutter (0=off, else beat slice x100)", 0, 100, (int)(synth.fxStutter * 100), v -> synth.fxStutter = v / 100f));
    // Pitch is stored as a frequency ratio but shown in semitones: position = round(12 *
    // log2(ratio)). The ratio is floored at 0.25 so zero or a negative value never reaches log.
    // Ratio 2.0 shows as 12; moving to -7 stores 2^(-7/12), about 0.667.
    root.addView(slider("Pitch (semitones)", -12, 12, (int)Math.round((Math.log(Math.max(0.25f, synth.fxPitch)) * 12) / Math.log(2)),
      v -> synth.fxPitch = (float)Math.pow(2, v / 12.0)));
    LinearLayout fxTimeRow = Ui.row(this);
    Button tapeBtn = Ui.button(this, "TAPE STOP (hold)", null);
    // Tape stop lasts only while the finger is down. CANCEL must release it too, or a gesture
    // taken over by the scroll view would never send the release. Returning true keeps this button
    // receiving the events that follow DOWN.
    tapeBtn.setOnTouchListener((v, e) -> {
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN) synth.tapeStop(true);
      if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) synth.tapeStop(false);
      return true;
    });
    fxTimeRow.addView(tapeBtn);
    // Resets the fields first, then recreates the activity so sliders, pad and mode label are
    // rebuilt showing the neutral values.
    fxTimeRow.addView(Ui.button(this, "Reset rack", v -> { resetRack(); recreate(); }));
    root.addView(fxTimeRow);

    // --- Rack presets: whole FX rack saved/recalled (named, local) -------
    LinearLayout presetRow = Ui.row(this);
    presetRow.addView(Ui.button(this, "Save preset", v -> savePresetDialog()));
    presetRow.addView(Ui.button(this, "Load preset", v -> loadPresetDialog()));
    root.addView(presetRow);

  }

  // ===== X/Y pad view: drag = filter. =====
  static final class XYPad extends View {
    /**
     * May be null; the pad then only moves its dot.
     */
    PadSynth synth;
    /**
     * Normalized 0..1 position, with y measured upward. The defaults equal the reset values for
     * cutoff and resonance.
     */
    float nx = 1f, ny = 0.1f;
    private final Paint bg = new Paint(), grid = new Paint(), dot = new Paint();
    XYPad(Context c) {
      super(c);
      bg.setColor(Ui.BG); grid.setColor(0xFF2A3F6E); dot.setColor(Ui.GOLD);
    }
    @Override protected void onDraw(Canvas cv) {
      super.onDraw(cv);
      cv.drawRect(0, 0, getWidth(), getHeight(), bg);
      // Three lines in each direction split the pad into quarters.
      for (int i = 1; i < 4; i++) {
        cv.drawLine(getWidth() * i / 4f, 0, getWidth() * i / 4f, getHeight(), grid);
        cv.drawLine(0, getHeight() * i / 4f, getWidth(), getHeight() * i / 4f, grid);
      }
      // The y axis is flipped so ny = 1 is the top edge: ny 0.1 draws the dot at 90% of the
      // height.
      cv.drawCircle(nx * getWidth(), (1 - ny) * getHeight(), 14, dot);
    }
    @Override public boolean onTouchEvent(MotionEvent e) {
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN || e.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // The touch is scaled and clamped to 0..1, so a drag past an edge pins to it. For example,
        // x = 150 on a 300-px-wide view gives 0.5.
        nx = Math.max(0, Math.min(1, e.getX() / getWidth()));
        ny = Math.max(0, Math.min(1, 1 - e.getY() / getHeight()));
        // Both fields are written together on every DOWN and MOVE; the sliders are not touched
        // here.
        if (synth != null) { synth.fxFilterCutoff = nx; synth.fxFilterReso = ny; }
        invalidate(); return true;
      }
      // Other actions, such as UP, go to the default View handling.
      return super.onTouchEvent(e);
    }
  }

  /**
   * Receives the real value, already offset by the slider's minimum.
   */
  private interface IntSink { void set(int v); }

  /** Reset every FX knob to a neutral rack. */
  private void resetRack() {
    // These are the same fallbacks applyTo uses for missing keys, so a reset and loading an empty
    // object give the same rack.
    synth.fxFilterCutoff = 1f; synth.fxFilterReso = 0.1f; synth.fxHpCutoff = 0f;
    synth.fxReverbWet = 0.22f; synth.fxReverbSize = 0.55f;
    synth.fxDelayWet = 0f; synth.fxDelayTimeMs = 280f; synth.fxDelayFb = 0.35f;
    synth.fxDrive = 0f; synth.fxCrush = 0f;
    synth.fxModMode = 0; synth.fxModAmt = 0f;
    synth.fxComp = 0.35f; synth.fxStutter = 0f; synth.fxPitch = 1f;
  }

  /** Snapshot this Activity's rack. */
  public JSONObject snapshot() {
    return snapshotOf(synth);
  }

  /** Snapshot any PadSynth's rack as JSON. */
  public static JSONObject snapshotOf(PadSynth s) {
    // These short keys are the stored preset format. Renaming one makes older presets fall back to
    // the default for that field.
    JSONObject o = new JSONObject();
    try {
      o.put("cut", s.fxFilterCutoff); o.put("reso", s.fxFilterReso); o.put("hp", s.fxHpCutoff);
      o.put("revWet", s.fxReverbWet); o.put("revSize", s.fxReverbSize);
      o.put("dlyWet", s.fxDelayWet); o.put("dlyMs", s.fxDelayTimeMs); o.put("dlyFb", s.fxDelayFb);
      o.put("drive", s.fxDrive); o.put("crush", s.fxCrush);
      o.put("modMode", s.fxModMode); o.put("modAmt", s.fxModAmt);
      o.put("comp", s.fxComp); o.put("stutter", s.fxStutter);
      o.put("pitch", s.fxPitch);
    } catch (Exception ignored) {}
    return o;
  }

  /** Apply a snapshot onto this Activity's rack. */
  public void apply(JSONObject o) {
    applyTo(synth, o);
  }

  /** Apply a snapshot onto any PadSynth's rack. */
  public static void applyTo(PadSynth s, JSONObject o) {
    // A null snapshot or synth leaves everything unchanged.
    if (o == null || s == null) return;
    // optDouble returns the fallback both for a missing key and for a value that is not a number,
    // so each field lands on its neutral value in either case.
    s.fxFilterCutoff = (float)o.optDouble("cut", 1.0); s.fxFilterReso = (float)o.optDouble("reso", 0.1); s.fxHpCutoff = (float)o.optDouble("hp", 0.0);
    s.fxReverbWet = (float)o.optDouble("revWet", 0.22); s.fxReverbSize = (float)o.optDouble("revSize", 0.55);
    s.fxDelayWet = (float)o.optDouble("dlyWet", 0.0); s.fxDelayTimeMs = (float)o.optDouble("dlyMs", 280); s.fxDelayFb = (float)o.optDouble("dlyFb", 0.35);
    s.fxDrive = (float)o.optDouble("drive", 0.0); s.fxCrush = (float)o.optDouble("crush", 0.0);
    s.fxModMode = o.optInt("modMode", 0); s.fxModAmt = (float)o.optDouble("modAmt", 0.0);
    s.fxComp = (float)o.optDouble("comp", 0.35); s.fxStutter = (float)o.optDouble("stutter", 0.0);
    s.fxPitch = (float)o.optDouble("pitch", 1.0);
  }

  // ----- Named local presets in the "fx-presets" SharedPreferences. -----
  private SharedPreferences presetStore() {
    // One private file where each key is a preset name and each value is the snapshot's JSON text.
    return getSharedPreferences("fx-presets", MODE_PRIVATE);
  }

  private void savePresetDialog() {
    final EditText nameIn = new EditText(this);
    nameIn.setTextColor(Ui.INK); nameIn.setHint("Preset name");
    new AlertDialog.Builder(this).setTitle("Save FX preset").setView(nameIn)
      .setPositiveButton("Save", (d, w) -> {
        // Names are trimmed, and a blank name just closes the dialog without saving.
        String n = nameIn.getText().toString().trim();
        if (n.isEmpty()) return;
        // Saving under an existing name replaces that preset. apply() writes in the background
        // without blocking.
        presetStore().edit().putString(n, snapshot().toString()).apply();
        toast("Preset saved: " + n);
      }).setNegativeButton("Cancel", null).show();
  }

  private void loadPresetDialog() {
    Map<String, ?> all = presetStore().getAll();
    if (all.isEmpty()) { toast("No presets saved yet."); return; }
    // Names appear in the map's iteration order, not sorted.
    final String[] names = all.keySet().toArray(new String[0]);
    new AlertDialog.Builder(this).setTitle("Load FX preset").setItems(names, (d, which) -> {
      try {
        // A malformed JSON string makes the JSONObject constructor throw before apply runs, so the
        // rack stays as it was and only the toast appears.
        String json = presetStore().getString(names[which], "{}");
        apply(new JSONObject(json));
        // Rebuilds the screen so every control shows the loaded values.
        recreate();
      } catch (Exception e) { toast("That preset could not be read."); }
    }).show();
  }

  // ===== slider factory =====
  private LinearLayout slider(String label, int min, int max, int value, IntSink sink) {
    LinearLayout col = Ui.col(this);
    final TextView line = Ui.text(this, label + ": " + value, 13, Ui.MUTED, true);
    col.addView(line);
    SeekBar s = new SeekBar(this);
    // Progress is offset by min and clamped into range. On the pitch slider (-12..12) the value 0
    // becomes progress 12 of 24.
    s.setMax(max - min); s.setProgress(Math.max(0, Math.min(max - min, value - min)));
    s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
        // The label follows every change, but the sink runs only for user moves. That way
        // setProgress above never writes back into the synth.
        int real = p + min; line.setText(label + ": " + real);
        if (u) sink.set(real);
      }
      @Override public void onStartTrackingTouch(SeekBar b) {}
      @Override public void onStopTrackingTouch(SeekBar b) {}
    });
    col.addView(s);
    return col;
  }
  private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}

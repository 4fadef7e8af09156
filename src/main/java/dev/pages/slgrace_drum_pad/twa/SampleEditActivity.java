/*
 * Runs a sample editor screen that keeps the current sound in one float array, work. Each shaping
 * button replaces that array with a new one from SampleStore's static helpers, then calls sync to
 * redraw the waveform and the duration line. Sound arrives in one of three ways: from a sample id
 * in the launching intent, from a document picked in the system picker, or from a microphone take
 * whose callback is passed to the UI thread with runOnUiThread. Two sliders write a fractional
 * trim range onto WaveView, and selection reads that range to cut a copy. Saving writes work as a
 * shelf entry through savePcm and closes the screen.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

/**
 * Bring your own sound: import a file, or record the microphone, preview it,
 * trim it, normalise, fade, reverse, pitch shift (resample) and volume - then
 * save it to the sample shelf.
 */
public class SampleEditActivity extends BaseActivity {

  /**
   * Request codes that tell the picker result apart from the permission result; they only need to
   * differ from each other.
   */
  private static final int REQ_IMPORT = 41;
  private static final int REQ_MIC = 42;

  private SampleStore store;
  /** The working sound. */
  private float[] work;
  private String workName = "My sample";
  /**
   * True from the start of a take until onDone, onError or a second tap. toggleRecord reads it to
   * choose between start and stop, and onDestroy reads it to release the microphone.
   */
  private boolean recording;

  private WaveView wave;
  private SeekBar startBar;
  private SeekBar endBar;
  private TextView infoLine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    store = new SampleStore(this);

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Ui.BG);
    LinearLayout c = Ui.col(this);
    c.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
    scroll.addView(c);
    setContentView(scroll);

    c.addView(Ui.text(this, "SAMPLE EDITOR", 20, Ui.GOLD, true));

    // If a sample id was passed in, load that sample.
    String passId = getIntent() != null ? getIntent().getStringExtra("sample_id") : null;
    // An unknown id leaves work null, so the screen opens empty with the prompt text from sync.
    if (passId != null) {
      SampleStore.Sample existing = store.byId(passId);
      if (existing != null) {
        // Loaded at the engine's sample rate, which sync also divides by to show seconds.
        work = store.load(existing, engine.sampleRate());
        workName = existing.name;
      }
    }

    // Source buttons.
    LinearLayout src = Ui.row(this);
    src.addView(Ui.button(this, "Import a file", v -> {
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      i.setType("audio/*");
      i.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(i, REQ_IMPORT);
    }));
    src.addView(Ui.button(this, "Record microphone", v -> toggleRecord()));
    c.addView(src);

    // Waveform + selection.
    wave = new WaveView(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 130));
    wave.setLayoutParams(lp);
    c.addView(wave);

    infoLine = Ui.text(this, "", 12, Ui.MUTED, false);
    c.addView(infoLine);

    // Trim range, as two sliders.
    c.addView(Ui.text(this, "Trim start", 12, Ui.MUTED, true));
    // Progress 0 to 1000 maps to a fraction of the sound, so 250 puts the start a quarter of the
    // way in. The two sliders are independent, so the start may pass the end.
    startBar = seek(0, 1000, 0, p -> { wave.selStart = p / 1000f; wave.invalidate(); });
    c.addView(startBar);
    c.addView(Ui.text(this, "Trim end", 12, Ui.MUTED, true));
    endBar = seek(0, 1000, 1000, p -> { wave.selEnd = p / 1000f; wave.invalidate(); });
    c.addView(endBar);

    // Preview + trim.
    LinearLayout prev = Ui.row(this);
    prev.addView(Ui.button(this, "Hear all", v -> play(work)));
    prev.addView(Ui.button(this, "Hear selection", v -> play(selection())));
    // The old slider fractions referred to the untrimmed length, so after cutting, the range goes
    // back to the full new sound.
    prev.addView(Ui.button(this, "Trim to selection", v -> {
      if (work == null) return;
      work = selection();
      resetSelection();
    }));
    c.addView(prev);

    // Effects.
    c.addView(Ui.text(this, "SHAPE THE SOUND", 14, Ui.GOLD, true));
    LinearLayout eff = Ui.row(this);
    eff.addView(Ui.button(this, "Normalise", v -> {
      if (work != null) { work = SampleStore.normalise(work); sync(); }
    }));
    eff.addView(Ui.button(this, "Reverse", v -> {
      if (work != null) { work = SampleStore.reverse(work); sync(); }
    }));
    eff.addView(Ui.button(this, "Fade in + out", v -> {
      if (work != null) {
        work = SampleStore.fade(work, engine.sampleRate(), 25, 90);
        sync();
      }
    }));
    c.addView(eff);

    LinearLayout pitch = Ui.row(this);
    pitch.addView(Ui.button(this, "Pitch -1", v -> pitch(-1)));
    pitch.addView(Ui.button(this, "Pitch +1", v -> pitch(1)));
    pitch.addView(Ui.button(this, "Louder x1.5", v -> {
      if (work != null) { work = SampleStore.gain(work, 1.5f); sync(); }
    }));
    pitch.addView(Ui.button(this, "Softer x0.7", v -> {
      if (work != null) { work = SampleStore.gain(work, 0.7f); sync(); }
    }));
    c.addView(pitch);
    c.addView(Ui.text(this,
        "Pitch shift resamples the sound: pitch and speed move together, exactly like classic samplers.",
        11, Ui.MUTED, false));

    c.addView(Ui.goldButton(this, "SAVE TO MY SAMPLES", v -> saveDialog()));

    sync();
  }

  // ----------------------------------------------------------------- editing

  private float[] selection() {
    if (work == null) return null;
    // With 48000 samples, start 0.25 and end 0.5, this gives s = 12000 and e = 24000. The end
    // passed to trim is never below s + 64, so a crossed or collapsed range still asks for a short
    // piece instead of an empty one.
    int s = (int) (work.length * wave.selStart);
    int e = (int) (work.length * wave.selEnd);
    return SampleStore.trim(work, s, Math.max(s + 64, e));
  }

  private void resetSelection() {
    // The view fields are also set directly, so the drawn range matches the sliders whether or not
    // the listeners fire. sync then redraws.
    startBar.setProgress(0);
    endBar.setProgress(1000);
    wave.selStart = 0f;
    wave.selEnd = 1f;
    sync();
  }

  private void sync() {
    wave.data = work;
    wave.invalidate();
    if (work == null) {
      infoLine.setText("No sound loaded yet. Import a file or record the microphone.");
    } else {
      // For example, 66150 samples at 44100 per second shows as 1.50 seconds.
      infoLine.setText(workName + " - "
          + String.format("%.2f", work.length / (double) engine.sampleRate()) + " seconds");
    }
  }

  private void play(float[] data) {
    // Null or empty input only shows a toast and never reaches the engine.
    if (data == null || data.length == 0) { toast("Nothing to hear yet."); return; }
    engine.hitBuffer(data, -1, 0.95f, 1f, false, 0);
  }

  private void pitch(int semitones) {
    if (work == null) return;
    // One semitone is a ratio of 2^(1/12), about 1.0595 up or 0.9439 down. Each press resamples
    // the already shifted sound, so repeated presses compound.
    float ratio = (float) Math.pow(2, semitones / 12.0);
    work = SampleStore.pitchShift(work, ratio);
    sync();
  }

  // --------------------------------------------------------------- recording

  private void toggleRecord() {
    if (recording) {
      store.stopRecording();
      recording = false;
      return;
    }
    // Without the permission this only asks and returns; onRequestPermissionsResult calls back in
    // here once it is granted.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
      return;
    }
    recording = true;
    toast("Recording... tap Record again to stop. Up to 2 minutes.");
    store.startRecording(new SampleStore.RecordCallback() {
      @Override public void onDone(float[] recorded) {
        runOnUiThread(() -> {
          // A take cut short by leaving the editor has nowhere to go.
          if (isDestroyed()) return;
          // The take has ended, so the next tap starts a new one. The fresh sound replaces any
          // earlier work, and the selection resets to cover all of it.
          recording = false;
          work = recorded;
          workName = "Microphone recording";
          resetSelection();
          toast("Recorded. Shape it, then save.");
        });
      }
      @Override public void onError(final String why) {
        runOnUiThread(() -> { recording = false; toast(why); });
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    super.onRequestPermissionsResult(code, perms, res);
    // recording is still false at this point, so calling toggleRecord again starts a take rather
    // than stopping one.
    if (code == REQ_MIC && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
      toggleRecord();
    } else if (code == REQ_MIC) {
      toast("Microphone permission is needed to record. You can allow it in Settings > Apps.");
    }
  }

  /** Leaving the editor mid-take lets the microphone go. */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the microphone if a take is running; the isDestroyed check in onDone then drops
    // whatever it delivers.
    if (recording) store.stopRecording();
  }

  // ---------------------------------------------------------------- importing

  @Override
  protected void onActivityResult(int req, int result, Intent intent) {
    super.onActivityResult(req, result, intent);
    if (req != REQ_IMPORT || result != RESULT_OK || intent == null || intent.getData() == null) return;
    Uri uri = intent.getData();
    String name = "Imported sample";
    try (Cursor cur = getContentResolver()
        .query(uri, null, null, null, null)) {
      // Reads the picked document's display name. A missing column, an empty cursor or any
      // exception keeps the default name.
      if (cur != null && cur.moveToFirst()) {
        int col = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (col >= 0) name = cur.getString(col);
      }
    } catch (Exception ignored) {}

    // Import it as a sample (this also saves it), then edit the working copy.
    String[] err = new String[]{""};
    // The one-element array lets importUri hand back an error message, shown when it returns null.
    SampleStore.Sample s = store.importUri(uri, name, "My Samples", err);
    if (s == null) { toast(err[0]); return; }
    // The imported sample is reloaded at the engine rate and becomes the working copy, with a full
    // selection.
    work = store.load(s, engine.sampleRate());
    workName = s.name;
    resetSelection();
    toast("Imported: " + s.name + ". It is already saved on your shelf - edits save as new versions.");
  }

  // ------------------------------------------------------------------- saving

  private void saveDialog() {
    if (work == null || work.length == 0) { toast("Load or record a sound first."); return; }
    final EditText nm = new EditText(this);
    nm.setText(workName);
    nm.setTextColor(Ui.INK);
    new AlertDialog.Builder(this)
        .setTitle("Save sample")
        .setView(nm)
        .setPositiveButton("Save", (d, w) -> {
          String name = nm.getText().toString().trim();
          String[] err = new String[]{""};
          // A blank name falls back to workName. On failure the dialog's error message is shown
          // and the screen stays open.
          SampleStore.Sample s = store.savePcm(work, name.isEmpty() ? workName : name, "My Samples", err);
          if (s == null) { toast(err[0]); return; }
          toast("Saved: " + s.name + ". Put it on a pad from the Sound Library.");
          finish();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  // ----------------------------------------------------------------- helpers

  private SeekBar seek(int min, int max, int val, IntConsumer sink) {
    // The bar itself runs from 0 to max - min, and the listener adds min back. With min 0, as used
    // here, progress equals the value.
    SeekBar sb = new SeekBar(this);
    sb.setMax(max - min);
    sb.setProgress(val - min);
    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int p, boolean u) { sink.accept(p + min); }
      public void onStartTrackingTouch(SeekBar s) {}
      public void onStopTrackingTouch(SeekBar s) {}
    });
    return sb;
  }

  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

  /** Draws the waveform and the selected trim range. */
  static final class WaveView extends View {
    /**
     * Written by sync; selStart and selEnd are fractions of the width, set by the sliders and by
     * resetSelection.
     */
    float[] data;
    float selStart;
    float selEnd = 1f;
    private final Paint bg = new Paint();
    private final Paint fg = new Paint();
    private final Paint sel = new Paint();
    private final Paint dim = new Paint();

    WaveView(Context c) {
      super(c);
      bg.setColor(Ui.BG);
      fg.setColor(Ui.GOLD);
      sel.setColor(0x55FFFFFF);
      dim.setColor(0xFF3A4E78);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int w = getWidth(), h = getHeight();
      canvas.drawRect(0, 0, w, h, bg);
      if (data == null || data.length == 0) return;

      int mid = h / 2;
      // One vertical line per two-pixel column, drawn from that column's peak.
      int cols = Math.max(1, w / 2);
      for (int i = 0; i < cols; i++) {
        // Splits the sound into equal buckets, one per column. At 48000 samples and 300 columns,
        // each covers 160 samples. The long cast keeps i * length from overflowing int.
        int a = (int) ((long) i * data.length / cols);
        int b = (int) ((long) (i + 1) * data.length / cols);
        // When there are fewer samples than columns, a bucket can come out empty, so this forces
        // at least one sample. With 100 samples and 300 columns, column 0 gets a = 0, b = 0, which
        // becomes 1.
        b = Math.max(a + 1, b);
        float mx = 0f;
        for (int j = a; j < Math.min(b, data.length); j++) {
          float v = Math.abs(data[j]);
          if (v > mx) mx = v;
        }
        float pos = i / (float) cols;
        // Columns whose position falls inside the trim range draw in gold; the rest are dimmed.
        Paint p = (pos >= selStart && pos <= selEnd) ? fg : dim;
        // Scales the peak to half the height minus two pixels, so a peak of 1.0 stops two pixels
        // short of each edge.
        float amp = mx * (mid - 2);
        canvas.drawLine(i * 2, mid - amp, i * 2, mid + amp, p);
      }
      // Selection edges.
      canvas.drawLine(selStart * w, 0, selStart * w, h, sel);
      canvas.drawLine(selEnd * w, 0, selEnd * w, h, sel);
    }
  }
}

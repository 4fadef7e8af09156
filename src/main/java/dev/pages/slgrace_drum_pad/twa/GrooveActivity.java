/*
 * Lets the user pick a genre, tempo and energy, then asks PatternData either to build one drum
 * pattern or to rank suggested ones. Patterns play through a private Sequencer whose resolver
 * passes each triggered sound reference and velocity to Session.strikeRef. The last pattern played
 * is kept in previewing. Open in Sequencer saves a copy of it, or of a library entry, as a user
 * pattern through Store, then starts SequencerActivity with the copy's id. Playback stops before
 * each new preview and when the activity pauses.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * GROOVE - the African Groove Builder and Smart Rhythm Assistant.
 *
 * Pick a genre + tempo + energy and the Builder writes a starting groove. Then:
 *  - PREVIEW it with the Sequencer engine;
 *  - OPEN IN SEQUENCER to edit it (a local copy in your patterns);
 *  - SUGGEST grooves for the chosen genre, tempo and energy.
 *
 * A beat library of factory grooves can be previewed and opened the same way.
 */
public class GrooveActivity extends BaseActivity {

  /**
   * The dialog shows names in this order and its chosen index picks the name back from this array.
   */
  private static final String[] GENRES = {
    "Amapiano", "Afrobeat", "Afropop", "Gospel", "Highlife",
    "Hip-hop", "Trap", "House", "Dancehall", "Reggae", "Funk", "Pop"
  };

  private Sequencer seq;
  private String genre = "Amapiano";
  private int bpm = 112;
  /**
   * Passed to PatternData scaled by /10f, so 1..10 becomes 0.1..1.0.
   */
  private int energy = 6;          // 1..10 in the UI
  private TextView genreLine, bpmLine, energyLine, suggestLine;
  /**
   * Null until something is built, suggested or previewed; Open in Sequencer then only shows a
   * toast.
   */
  private Pattern previewing;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    seq = new Sequencer();
    // Only sound triggering is used; the step and pattern-end callbacks do nothing.
    seq.setResolver(new Sequencer.Resolver() {
      @Override public void fire(String soundRef, float vel) {
        Session.strikeRef(GrooveActivity.this, soundRef, vel);
      }
      @Override public void onStep(int step, int total) {}
      @Override public void onPatternEnd(int loops) {}
    });

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Ui.BG);
    LinearLayout root = Ui.col(this);
    root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
    scroll.addView(root);
    setContentView(scroll);

    root.addView(Ui.text(this, "AFRICAN GROOVE BUILDER", 20, Ui.GOLD, true));
    root.addView(Ui.text(this,
      "Pick a genre, a tempo and an energy. The Builder writes a real starting groove - shekere " +
      "that never stops, a talking kick and snare, and for Amapiano a log-drum line on true scale " +
      "notes. Then make it yours in the Sequencer.", 13, Ui.MUTED, false));

    // ---- Genre / BPM / Energy pickers ----
    genreLine = Ui.text(this, "", 15, Ui.CREAM, true);
    root.addView(genreLine);
    root.addView(Ui.button(this, "Choose genre", v ->
      new AlertDialog.Builder(this).setTitle("Genre").setItems(GENRES, (d, w) -> {
        genre = GENRES[w];
        // Only these three genres set a tempo; any other choice keeps the current bpm.
        if (genre.equals("Amapiano")) bpm = 112;
        if (genre.equals("Afrobeat")) bpm = 102;
        if (genre.equals("Gospel")) bpm = 118;
        refreshLines();
      }).show()));

    bpmLine = Ui.text(this, "", 13, Ui.MUTED, true);
    root.addView(bpmLine);
    root.addView(seek(40, 200, bpm, v -> { bpm = v; refreshLines(); }));

    energyLine = Ui.text(this, "", 13, Ui.MUTED, true);
    root.addView(energyLine);
    root.addView(seek(1, 10, energy, v -> { energy = v; refreshLines(); }));
    // Fills all three labels once before the user changes anything.
    refreshLines();

    // ---- Build / transport ----
    root.addView(Ui.goldButton(this, "BUILD MY GROOVE", v -> buildAndPreview()));
    LinearLayout bts = Ui.row(this);
    bts.addView(Ui.button(this, "Stop preview", v -> seq.stop()));
    bts.addView(Ui.button(this, "Open in Sequencer", v -> openInSequencer(previewing)));
    root.addView(bts);

    // ---- Smart Rhythm Assistant ----
    root.addView(Ui.text(this, "SMART RHYTHM ASSISTANT", 16, Ui.GOLD, true));
    root.addView(Ui.text(this,
      "Suggestions for the genre, tempo and energy above - always editable drafts, never finished recordings.", 12, Ui.MUTED, false));
    suggestLine = Ui.text(this, "", 13, Ui.CREAM, false);
    root.addView(suggestLine);
    root.addView(Ui.button(this, "Suggest grooves for me", v -> suggest()));

    // ---- Library of factory grooves (preview + open) ----
    root.addView(Ui.text(this, "BEAT LIBRARY", 16, Ui.GOLD, true));
    // Each button lambda captures its own p, so every row previews and opens its own pattern.
    for (Pattern p : PatternData.LIBRARY) {
      LinearLayout row = Ui.col(this);
      row.setBackground(Ui.panelDrawable());
      row.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
      row.addView(Ui.text(this, p.name, 15, Ui.CREAM, true));
      row.addView(Ui.text(this, p.genre + " - " + Math.round(p.bpm) + " BPM - " + p.steps + " steps", 12, Ui.MUTED, false));
      LinearLayout btn = Ui.row(this);
      // Setting previewing lets the upper Open in Sequencer button act on this library pattern as
      // well.
      btn.addView(Ui.button(this, "Preview", v -> { previewing = p; seq.stop(); seq.play(p); }));
      btn.addView(Ui.button(this, "Open in Sequencer", v -> openInSequencer(p)));
      row.addView(btn);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.topMargin = Ui.dp(this, 8);
      row.setLayoutParams(lp);
      root.addView(row);
    }
  }

  private void refreshLines() {
    genreLine.setText("Genre: " + genre);
    bpmLine.setText("Tempo: " + bpm + " BPM");
    energyLine.setText("Energy: " + energy + " / 10");
  }

  private void buildAndPreview() {
    // The last argument changes on every press.
    Pattern built = PatternData.buildGroove(genre, bpm, energy / 10f, System.nanoTime());
    previewing = built;
    seq.stop();
    seq.play(built);
    toast("Built: " + built.name + " - previewing. Open it in the Sequencer to make it yours.");
  }

  private void suggest() {
    List<PatternData.Suggestion> ranked = PatternData.recommend(genre, bpm, energy / 10f);
    StringBuilder sb = new StringBuilder();
    for (PatternData.Suggestion s : ranked) {
      sb.append("\u2022 ").append(s.why).append("\n");
    }
    // trim drops the final newline. An empty ranking leaves the line blank and does not stop the
    // current preview.
    suggestLine.setText(sb.toString().trim());
    if (!ranked.isEmpty()) {  // preview the top suggestion
      previewing = ranked.get(0).pattern;
      seq.stop();
      seq.play(ranked.get(0).pattern);
    }
  }

  private void openInSequencer(Pattern p) {
    if (p == null) { toast("Build or preview a groove first."); return; }
    seq.stop();
    // Save a copy under a new id as a user pattern.
    Pattern copy = p.copy();
    // The copy gets a new id from the clock, so the source pattern is left untouched and earlier
    // saved copies are not replaced.
    copy.id = "pat_" + System.currentTimeMillis();
    new Store(this).saveUserPattern(copy);
    Intent i = new Intent(this, SequencerActivity.class);
    // SequencerActivity receives the saved copy's id under the "pattern_id" extra.
    i.putExtra("pattern_id", copy.id);
    startActivity(i);
  }

  private interface IntSink { void set(int v); }
  private SeekBar seek(int min, int max, int init, final IntSink sink) {
    SeekBar s = new SeekBar(this);
    s.setMax(max - min);
    // Progress is offset by min: tempo 112 on the 40..200 bar sits at progress 72 of 160.
    s.setProgress(init - min);
    s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Only user moves reach the sink; the initial setProgress does not.
      @Override public void onProgressChanged(SeekBar b, int p, boolean u) { if (u) sink.set(p + min); }
      @Override public void onStartTrackingTouch(SeekBar b) {}
      @Override public void onStopTrackingTouch(SeekBar b) {}
    });
    return s;
  }

  /**
   * Stops the preview whenever the screen leaves the foreground.
   */
  @Override protected void onPause() { super.onPause(); if (seq != null) seq.stop(); }
  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}

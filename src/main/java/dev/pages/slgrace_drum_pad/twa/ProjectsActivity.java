/*
 * Builds one scrolling screen that lists saved projects, WAV recordings and the last captured
 * performance, and rebuilds the whole view from storage each time render runs: on create, on every
 * resume, and after each edit. Projects are JSON objects kept as a list through Store. Saving one
 * snapshots the session bank source, the first user pattern's id, the tempo and the FX state.
 * Opening one restores the bank, then FX, then tempo, and then launches the sequencer. A
 * crash-recovery JSON held in prefs can be restored as a new user pattern or discarded, and the
 * hits in PerfRecorder.LAST can be shared as a MIDI file or turned into a pattern.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * MY PROJECTS.
 *
 *   Projects     named snapshots of everything that matters: the bank in hand,
 *                the most recent pattern you made, the tempo and the FX rack.
 *                Reopening one puts everything back where you left it.
 *                Crash recovery shows up here too.
 *   Recordings   the actual WAV masters captured in Live Performance mode.
 *   MIDI export  the notes of your playing as a standard MIDI file.
 *   Formats      an explanation, including why there is no MP3 export.
 */
public class ProjectsActivity extends BaseActivity {

    /**
     * The vertical container that render empties and refills, with every section appended to it in
     * screen order.
     */
    private LinearLayout col;
    /**
     * At most one player exists at a time: playFile releases the previous one before creating
     * another, and onPause releases it.
     */
    private MediaPlayer player;
    private Store store;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new Store(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col);
        setContentView(sv);
        render();
    }

    /**
     * Rebuilding on resume picks up projects, patterns or recordings that other screens changed,
     * such as a new WAV from Live Performance mode.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    /**
     * Clears the column and rebuilds every section from current storage, so each handler that
     * changes data calls this again to keep the screen matching what was saved.
     */
    private void render() {
        col.removeAllViews();
        col.addView(Ui.text(this, "MY PROJECTS & RECORDINGS", 19, Ui.GOLD, true));

        // ---- crash recovery ----
        JSONObject recovery = null;
        // A failed read or malformed JSON leaves recovery null, so the recovered-work card is
        // simply not shown.
        try {
            String raw = prefs.recoveryProject();
            if (raw != null && !raw.isEmpty()) recovery = new JSONObject(raw);
        } catch (Exception ignored) {}
        if (recovery != null) {
            LinearLayout rec = card();
            rec.addView(Ui.text(this, "Recovered work", 15, Ui.CREAM, true));
            rec.addView(Ui.text(this,
                "The app closed with unsaved sequencer work. It is kept safe here - " +
                "restore it or let it go.", 12, Ui.MUTED, false));
            LinearLayout rr = Ui.row(this);
            // Effectively final copy so the button lambda can capture it.
            JSONObject rcv = recovery;
            rr.addView(Ui.button(this, "Restore as a pattern", v -> {
                try {
                    Pattern p = Pattern.fromJson(rcv);
                    // A fresh timestamp id keeps the restored pattern from clashing with an
                    // existing one. The recovery is cleared only after the save returns, so an
                    // exception leaves it in place for another try.
                    p.id = "pat_" + System.currentTimeMillis();
                    store.saveUserPattern(p);
                    prefs.setRecoveryProject("");
                    Intent i = new Intent(this, SequencerActivity.class);
                    i.putExtra("pattern_id", p.id);
                    startActivity(i);
                } catch (Exception e) { toast("That recovery could not be read."); }
            }));
            rr.addView(Ui.button(this, "Discard", v -> { prefs.setRecoveryProject(""); render(); }));
            rec.addView(rr);
            col.addView(rec);
        }

        // ---- save a project ----
        col.addView(Ui.goldButton(this, "NEW PROJECT FROM WHAT IS IN HAND", v -> newProjectDialog()));
        col.addView(Ui.text(this,
            "A project keeps the bank in hand, your most recent pattern, the tempo and the FX rack - " +
            "reopen it and everything is where you left it.", 12, Ui.MUTED, false));

        // ---- project list ----
        List<JSONObject> projects = store.projects();
        // Null entries are skipped here, and again in the delete and rename rewrites below.
        for (int pi = 0; pi < projects.size(); pi++) {
            JSONObject proj = projects.get(pi);
            if (proj == null) continue;
            LinearLayout row = card();
            row.addView(Ui.text(this, proj.optString("name", "Project"), 15, Ui.CREAM, true));
            // ts is read as epoch milliseconds, so a project without ts falls back to 0 and shows
            // the epoch start.
            String when = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK)
                .format(new Date(proj.optLong("ts")));
            // Tempo is rounded for display, so 97.6 shows as 98, and a missing bpm shows 100.
            row.addView(Ui.text(this, when + " - " + Math.round(proj.optDouble("bpm", 100)) + " BPM",
                12, Ui.MUTED, false));
            LinearLayout r = Ui.row(this);
            r.addView(Ui.button(this, "Open", v -> openProject(proj)));
            r.addView(Ui.button(this, "Rename", v -> renameProject(proj)));
            // Deletes by id rather than by object: it reloads the stored list, keeps each entry
            // whose id differs, and writes the result back. Every entry sharing that id is
            // removed, and null entries are dropped.
            r.addView(Ui.button(this, "Delete", v -> {
                List<JSONObject> all = store.projects(), keep = new ArrayList<>();
                for (JSONObject o : all) {
                    if (o == null) continue;
                    if (!proj.optString("id").equals(o.optString("id"))) keep.add(o);
                }
                store.saveProjects(keep);
                render();
            }));
            row.addView(r);
            col.addView(row);
        }

        // ---- recordings ----
        col.addView(Ui.text(this, "RECORDINGS", 15, Ui.GOLD, true));
        col.addView(Ui.text(this,
            "Record performances in Live Performance mode (Record button) - " +
            "the actual audio, saved as WAV masters on this phone.", 12, Ui.MUTED, false));
        // listFiles returns null when the directory is missing or unreadable; the next check
        // treats that the same as an empty list.
        File[] wavs = store.recordingsDir().listFiles((d, n) -> n.endsWith(".wav"));
        if (wavs == null || wavs.length == 0) {
            col.addView(Ui.text(this, "No recordings yet.", 13, Ui.MUTED, false));
        } else {
            // newest first
            Arrays.sort(wavs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : wavs) {
                LinearLayout row = card();
                row.addView(Ui.text(this, f.getName(), 14, Ui.CREAM, true));
                // Integer division truncates the size, so a 1500-byte file shows as 1 KB.
                row.addView(Ui.text(this, (f.length() / 1024) + " KB - "
                    + new SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(new Date(f.lastModified())),
                    12, Ui.MUTED, false));
                LinearLayout r = Ui.row(this);
                r.addView(Ui.button(this, "Play", v -> playFile(f)));
                r.addView(Ui.button(this, "Share", v -> shareFile(f, "audio/wav")));
                // Re-rendering removes the deleted file's card from the screen.
                r.addView(Ui.button(this, "Delete", v -> { f.delete(); render(); }));
                row.addView(r);
                col.addView(row);
            }
        }

        // ---- performance capture export ----
        List<?> perf = PerfRecorder.LAST;
        col.addView(Ui.text(this, "LAST PERFORMANCE", 15, Ui.GOLD, true));
        if (perf == null || perf.isEmpty()) {
            col.addView(Ui.text(this,
                "Play with Record on (Play or Live) and your performance lands here - " +
                "export it as MIDI, or turn it into an editable pattern.", 12, Ui.MUTED, false));
        } else {
            col.addView(Ui.text(this, perf.size() + " hits captured.", 13, Ui.CREAM, false));
            LinearLayout r = Ui.row(this);
            r.addView(Ui.button(this, "Export as MIDI", v -> exportMidi()));
            r.addView(Ui.button(this, "Turn into a pattern", v -> perfToPattern()));
            col.addView(r);
        }

        // ---- formats ----
        col.addView(Ui.text(this, "ABOUT EXPORT QUALITY", 15, Ui.GOLD, true));
        col.addView(Ui.text(this,
            "WAV is the full-quality master - what producers and studios want. " +
            "MIDI carries the notes, not the sound, so any music app can replay your pattern " +
            "with its own sounds. MP3 export is not offered: Android has no built-in MP3 encoder " +
            "and we will not ship a fake one - share the WAV; it is better anyway.",
            12, Ui.MUTED, false));

        // A banner of fixed 56dp height, full width, placed last with a 12dp gap above it.
        View ad = HouseAds.banner(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
        lp.topMargin = Ui.dp(this, 12);
        ad.setLayoutParams(lp);
        col.addView(ad);
    }

    /**
     * Panel-backed vertical group at full width with an 8dp gap above it, used for the recovery
     * card and for every project and recording entry.
     */
    private LinearLayout card() {
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.panelDrawable());
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        c.setLayoutParams(lp);
        return c;
    }

    private void newProjectDialog() {
        EditText input = new EditText(this);
        input.setTextColor(Ui.INK);
        input.setHint("Project name");
        new AlertDialog.Builder(this)
            .setTitle("New project")
            .setView(input)
            .setPositiveButton("Save project", (d, w) -> {
                // A blank name falls back to "Project " followed by the day, month and time.
                String name = input.getText().toString().trim();
                if (name.isEmpty()) name = "Project " +
                    new SimpleDateFormat("d MMM HH:mm", Locale.UK).format(new Date());
                try {
                    JSONObject p = new JSONObject();
                    // The id is the key that rename and delete match on.
                    p.put("id", "proj_" + System.currentTimeMillis());
                    p.put("name", name);
                    p.put("ts", System.currentTimeMillis());
                    p.put("bankSource", Session.bankSource);
                    List<Pattern> pats = store.userPatterns();
                    // Stores the id of whatever pattern the store returns first; with no patterns
                    // it stores "", which openProject treats as no pattern to open.
                    p.put("patternId", pats.isEmpty() ? "" : pats.get(0).id);
                    p.put("bpm", prefs.bpm());
                    p.put("fx", FxActivity.snapshotOf(engine.synth));
                    // Appends to a freshly loaded list and writes the whole list back.
                    List<JSONObject> all = store.projects();
                    all.add(p);
                    store.saveProjects(all);
                    render();
                    toast("Project saved: " + name);
                } catch (Exception e) { toast("The project could not be saved."); }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The bank is restored before FX and tempo, and the sequencer launches last. Any exception
     * skips the remaining steps and shows the toast.
     */
    private void openProject(JSONObject proj) {
        try {
            // bank first
            String src = proj.optString("bankSource", "");
            // The text after the five-character "pack:" prefix is the pack id. A user bank with id
            // "pack_" plus that id is preferred over a bank built from the pack, so "pack:abc"
            // looks first for user bank "pack_abc".
            if (src.startsWith("pack:")) {
                PackData.Pack pk = PackData.pack(src.substring(5));
                Store.Bank mine = null;
                // The loop keeps the last matching bank if several match.
                for (Store.Bank b : store.userBanks())
                    if (("pack_" + pk.id).equals(b.id)) mine = b;
                Session.setBank(this, mine != null ? mine : Store.bankFromPack(pk), src);
            } else if (!src.isEmpty()) {
                for (Store.Bank b : store.userBanks())
                    if (src.equals(b.id)) Session.setBank(this, b, src);
            }
            FxActivity.applyTo(engine.synth, proj.optJSONObject("fx"));
            // A project without bpm keeps the current tempo.
            prefs.setBpm((float) proj.optDouble("bpm", prefs.bpm()));
            String pid = proj.optString("patternId", "");
            Intent i = new Intent(this, SequencerActivity.class);
            // Without a pattern id, the sequencer starts without the pattern_id extra.
            if (!pid.isEmpty()) i.putExtra("pattern_id", pid);
            startActivity(i);
        } catch (Exception e) {
            toast("That project could not be opened.");
        }
    }

    private void renameProject(JSONObject proj) {
        EditText input = new EditText(this);
        input.setText(proj.optString("name"));
        input.setTextColor(Ui.INK);
        new AlertDialog.Builder(this)
            .setTitle("Rename project")
            .setView(input)
            .setPositiveButton("Save", (d, w) -> {
                // An empty name closes the dialog and changes nothing.
                String n = input.getText().toString().trim();
                if (n.isEmpty()) return;
                try {
                    // Renames by id in a freshly loaded list rather than through the proj object,
                    // then writes the whole list back. Any failure is silently ignored.
                    List<JSONObject> all = store.projects();
                    for (JSONObject o : all) {
                        if (o == null) continue;
                        if (proj.optString("id").equals(o.optString("id"))) o.put("name", n);
                    }
                    store.saveProjects(all);
                    render();
                } catch (Exception ignored) {}
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void playFile(File f) {
        try {
            // Releasing first stops a recording that is still playing before the next one starts.
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setDataSource(f.getAbsolutePath());
            // Synchronous prepare blocks until the local file is ready, and start follows
            // immediately.
            player.prepare();
            player.start();
        } catch (Exception e) { toast("That recording could not play."); }
    }

    private void shareFile(File f, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            // FileProvider requires this authority, the package name plus ".fileprovider", to
            // match a provider declared in the manifest. The read-permission flag below lets the
            // receiving app open the content URI.
            Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            i.putExtra(Intent.EXTRA_STREAM, u);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Share"));
        } catch (Exception e) { toast("Sharing is not available for this file."); }
    }

    private void exportMidi() {
        try {
            // A zero or negative captured tempo falls back to the tempo in prefs; the same rule
            // appears in perfToPattern.
            float bpm = PerfRecorder.LAST_BPM > 0 ? PerfRecorder.LAST_BPM : prefs.bpm();
            // The timestamp in the file name keeps each export distinct.
            File out = new File(store.exportsDir(), "performance-" + System.currentTimeMillis() + ".mid");
            MidiFile.write(out, PerfRecorder.toMidi(PerfRecorder.LAST, bpm), bpm);
            shareFile(out, "audio/midi");
        } catch (Exception e) { toast("MIDI export failed on this phone."); }
    }

    private void perfToPattern() {
        // The hits are mapped onto the bank that ensureBank returns, so a bank is in place before
        // the conversion.
        Store.Bank b = Session.ensureBank(this);
        float bpm = PerfRecorder.LAST_BPM > 0 ? PerfRecorder.LAST_BPM : prefs.bpm();
        Pattern p = PerfRecorder.toPattern(PerfRecorder.LAST, b, bpm, "From my playing");
        p.id = "pat_" + System.currentTimeMillis();
        // The pattern is saved before the sequencer starts, so the sequencer receives a pattern_id
        // that is already stored.
        store.saveUserPattern(p);
        Intent i = new Intent(this, SequencerActivity.class);
        i.putExtra("pattern_id", p.id);
        startActivity(i);
        toast("Your playing is now a pattern - edit it freely.");
    }

    @Override protected void onPause() {
        super.onPause();
        // Releasing on pause stops playback when the screen is left. Nulling the field keeps
        // playFile from releasing the same player a second time.
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}

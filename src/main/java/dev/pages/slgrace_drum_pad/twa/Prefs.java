/*
 * Wraps one private SharedPreferences file as typed getters and setters, each bound to a fixed key
 * with a default returned when the key is absent. Every setter writes a single key through
 * apply(), so the in-memory value changes at once and the disk write follows in the background.
 * Per-item values use a prefix plus an id as the key, such as "lesson_" + id or "pack_owned_" +
 * packId. The MIDI map is one comma-separated string holding only the notes whose pad differs from
 * their position in MidiFile.PAD_NOTES; midiPadFor reads it and setMidiPad rewrites it.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Local store: identity, rig settings, unlocks, lessons, and the MIDI map. */
public final class Prefs {
    private static final String FILE = "slgrace_drum_pad";
    private final SharedPreferences sp;

    /**
     * getSharedPreferences returns the same shared instance for the same name within the process,
     * so separate Prefs objects see each other's writes.
     */
    public Prefs(Context c) { sp = c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    /** Stable anonymous visitor token for the payments backend. */
    public String visitor() {
        // Created on first call: a random UUID with its dashes removed is 32 hex characters, and
        // the first 24 are kept. Later calls read back the same stored token.
        String v = sp.getString("visitor", null);
        if (v == null) {
            v = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            sp.edit().putString("visitor", v).apply();
        }
        return v;
    }

    // ---- Rig settings ----
    public boolean proMode()                   { return sp.getBoolean("pro_mode", false); }
    public void setProMode(boolean v)          { sp.edit().putBoolean("pro_mode", v).apply(); }
    /**
     * The default is the first pack's id, so PackData.PACKS must have at least one entry or this
     * read throws.
     */
    public String packId()                     { return sp.getString("pack", PackData.PACKS[0].id); }
    public void setPackId(String v)            { sp.edit().putString("pack", v).apply(); }
    public String bankId()                     { return sp.getString("bank", ""); }
    public void setBankId(String v)            { sp.edit().putString("bank", v).apply(); }
    public String layout()                     { return sp.getString("layout", "4x4"); }
    public void setLayout(String v)            { sp.edit().putString("layout", v).apply(); }
    public float bpm()                         { return sp.getFloat("bpm", 100f); }
    public void setBpm(float v)                { sp.edit().putFloat("bpm", v).apply(); }
    public float swing()                       { return sp.getFloat("swing", 0f); }
    public void setSwing(float v)              { sp.edit().putFloat("swing", v).apply(); }
    public int velocityMode()                  { return sp.getInt("vel_mode", 1); }
    public void setVelocityMode(int v)         { sp.edit().putInt("vel_mode", v).apply(); }
    public float sensitivity()                 { return sp.getFloat("sensitivity", 1f); }
    public void setSensitivity(float v)        { sp.edit().putFloat("sensitivity", v).apply(); }
    public boolean lowLatency()                { return sp.getBoolean("low_latency", false); }
    public void setLowLatency(boolean v)       { sp.edit().putBoolean("low_latency", v).apply(); }
    public boolean lightweight()               { return sp.getBoolean("lightweight", false); }
    public void setLightweight(boolean v)      { sp.edit().putBoolean("lightweight", v).apply(); }
    public float master()                      { return sp.getFloat("master", 0.9f); }
    public void setMaster(float v)             { sp.edit().putFloat("master", v).apply(); }

    // ---- Lessons / coach ----
    public boolean lessonDone(String id)       { return sp.getBoolean("lesson_" + id, false); }
    public void setLessonDone(String id, boolean v) { sp.edit().putBoolean("lesson_" + id, v).apply(); }
    public long practiceSeconds()              { return sp.getLong("practice_sec", 0L); }
    /**
     * Reads the current total and writes the sum; because apply() updates memory at once,
     * back-to-back calls accumulate, e.g. 30 then 45 seconds from 0 gives 75.
     */
    public void addPracticeSeconds(long s)     { sp.edit().putLong("practice_sec", practiceSeconds() + s).apply(); }
    public int coachBest(String plan)          { return sp.getInt("coach_" + plan, 0); }
    public void setCoachBest(String plan, int v) { sp.edit().putInt("coach_" + plan, v).apply(); }

    // ---- Unlocks ----
    public boolean adFree()                    { return sp.getBoolean("adfree", false); }
    public void setAdFree(boolean v)           { sp.edit().putBoolean("adfree", v).apply(); }
    public String adFreeRef()                  { return sp.getString("adfree_ref", ""); }
    public void setAdFreeRef(String v)         { sp.edit().putString("adfree_ref", v).apply(); }
    public String adFreeEmail()                { return sp.getString("adfree_email", ""); }
    public void setAdFreeEmail(String v)       { sp.edit().putString("adfree_email", v).apply(); }

    /** The checkout currently in flight: its reference and what kind of purchase it is. */
    public String pendingRef()                 { return sp.getString("pending_ref", ""); }
    public void setPendingRef(String v)        { sp.edit().putString("pending_ref", v).apply(); }
    public String pendingKind()                { return sp.getString("pending_kind", ""); }
    public void setPendingKind(String v)       { sp.edit().putString("pending_kind", v).apply(); }
    public boolean packOwned(String packId)    { return sp.getBoolean("pack_owned_" + packId, false); }
    public void setPackOwned(String packId, boolean v) { sp.edit().putBoolean("pack_owned_" + packId, v).apply(); }
    public String packRef(String packId)       { return sp.getString("pack_ref_" + packId, ""); }
    public void setPackRef(String packId, String v) { sp.edit().putString("pack_ref_" + packId, v).apply(); }

    public String recoveryProject()            { return sp.getString("recovery_project", ""); }
    public void setRecoveryProject(String v)   { sp.edit().putString("recovery_project", v).apply(); }

    public String lastProject()                { return sp.getString("last_project", ""); }
    public void setLastProject(String v)       { sp.edit().putString("last_project", v).apply(); }

    // ---- MIDI note -> pad map: "note:pad,note:pad" ----
    public int midiPadFor(int note) {
        // An explicit entry in the saved map wins, and if a note appears twice the first entry is
        // used. Parts that do not split into exactly two fields, or whose fields are not integers,
        // are skipped rather than failing the lookup.
        String raw = sp.getString("midi_map", "");
        if (!raw.isEmpty()) {
            for (String part : raw.split(",")) {
                String[] kv = part.split(":");
                if (kv.length == 2) {
                    try {
                        if (Integer.parseInt(kv[0]) == note) return Integer.parseInt(kv[1]);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        // With no override, the pad is the note's first index in PAD_NOTES, and -1 when the note
        // is not listed there.
        for (int i = 0; i < MidiFile.PAD_NOTES.length; i++) {
            if (MidiFile.PAD_NOTES[i] == note) return i;
        }
        return -1;
    }

    public void setMidiPad(int note, int pad) {
        // Rebuilds the whole map instead of patching it: for every note 0 to 127 the target is the
        // new pad for the given note and the currently resolved pad for the rest. Only targets
        // that differ from the default are written, so mapping a note back to its default pad
        // drops its entry. For example, if note 36 sits at PAD_NOTES index 2, setting it to pad 5
        // stores "36:5", and setting it to 2 again removes that entry.
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < 128; n++) {
            // midiPadFor re-reads and re-parses the saved string on each of the 128 passes. A note
            // outside 0 to 127 never gets an entry, and any saved entries for such notes are
            // dropped.
            int target = (n == note) ? pad : midiPadFor(n);
            // Default for note n from a scan of all of PAD_NOTES, -1 if absent; so mapping an
            // unlisted note to -1 writes nothing, while mapping a listed note to -1 stores "n:-1".
            int natural = -1;
            for (int i = 0; i < MidiFile.PAD_NOTES.length; i++) {
                if (MidiFile.PAD_NOTES[i] == n) natural = i;
            }
            if (target != natural) {
                if (sb.length() > 0) sb.append(',');
                sb.append(n).append(':').append(target);
            }
        }
        // An empty result clears all overrides, since midiPadFor treats an empty string as having
        // no map.
        sp.edit().putString("midi_map", sb.toString()).apply();
    }
}

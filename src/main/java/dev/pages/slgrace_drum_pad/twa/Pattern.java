/*
 * Holds a sequencer pattern as lanes of fixed 64-slot step arrays and converts it to and from
 * JSON. The copy methods deep-copy every lane and step, so a copy can be edited without touching
 * the source. toJson writes only each lane's first length steps and shortens default steps to 0.
 * fromJson fills defaults for missing keys and clamps lane length to 1..64. Both swallow
 * exceptions: toJson then returns an empty object, and fromJson returns whatever it had filled in
 * so far.
 */
package dev.pages.slgrace_drum_pad.twa;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pattern: the sequence model. A pattern is a list of {@link Lane}s, each a horizontal
 * track of {@link Step}s (on + velocity + probability + ratchet + flam + nudge) bound to
 * a sound id. Each lane holds up to 64 steps and plays its first {@code length} of them.
 */
public final class Pattern {

    /** One step micro-state. */
    public static final class Step {
        public boolean on;
        public float vel = 0.9f;
        public int prob = 100;
        public int ratchet = 1;
        public boolean flam;
        public int nudge;
        Step copy() { Step n = new Step(); n.on = on; n.vel = vel; n.prob = prob;
                      n.ratchet = ratchet; n.flam = flam; n.nudge = nudge; return n; }
    }

    /** One horizontal track: a sound id + its bar (first {@code length} steps). */
    public static final class Lane {
        public String ref;          // sound id, e.g. "kick_acoustic"
        public String label;        // display name
        public int length = 16;
        /**
         * Always 64 slots regardless of length; length only decides how many are written to JSON.
         */
        public Step[] steps = new Step[64];
        /**
         * Every slot is filled, so indexes 0..63 never hold null.
         */
        Lane() { for (int i = 0; i < steps.length; i++) steps[i] = new Step(); }
        Lane copy() {
            Lane n = new Lane(); n.ref = ref; n.label = label; n.length = length;
            for (int i = 0; i < steps.length; i++) n.steps[i] = steps[i].copy();
            return n;
        }
    }

    public String id;
    public String name = "New Pattern";
    public String genre = "Custom";
    public float bpm = 100f;
    public float swing = 0f;
    public float humanise = 0.2f;
    public int steps = 16;          // global bar length
    public int timeSig = 4;
    /**
     * Stays empty when the JSON has no "lanes" array.
     */
    public Lane[] lanes = new Lane[0];

    public Pattern copy() {
        Pattern p = new Pattern();
        p.id = id; p.name = name; p.genre = genre; p.bpm = bpm; p.swing = swing;
        p.humanise = humanise; p.steps = steps; p.timeSig = timeSig;
        p.lanes = new Lane[lanes.length];
        for (int i = 0; i < lanes.length; i++) p.lanes[i] = lanes[i].copy();
        return p;
    }

    /** Serialise to a JSON object; default-off steps are written as 0. */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            if (id != null) o.put("id", id);
            o.put("name", name); o.put("genre", genre);
            o.put("bpm", bpm); o.put("swing", swing); o.put("humanise", humanise);
            o.put("steps", steps); o.put("timeSig", timeSig);
            JSONArray ls = new JSONArray();
            for (Lane ln : lanes) {
                JSONObject l = new JSONObject();
                l.put("ref", ln.ref); l.put("label", ln.label); l.put("length", ln.length);
                JSONArray sts = new JSONArray();
                // Steps past length are not written, so after a round trip they come back as
                // default steps.
                for (int i = 0; i < ln.length; i++) {
                    Step s = ln.steps[i];
                    // Matches exactly the field values a new Step starts with; an off step with
                    // vel 0.5 fails the test and is written as a full object so its velocity
                    // survives.
                    boolean basic = !s.on && s.vel == 0.9f && s.prob == 100 && s.ratchet == 1 && !s.flam && s.nudge == 0;
                    if (basic) { sts.put(0); continue; }
                    JSONObject so = new JSONObject();
                    so.put("on", s.on); so.put("v", s.vel); so.put("p", s.prob);
                    so.put("r", s.ratchet); so.put("f", s.flam); so.put("n", s.nudge);
                    sts.put(so);
                }
                l.put("steps", sts);
                ls.put(l);
            }
            o.put("lanes", ls);
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }

    public static Pattern fromJson(JSONObject o) {
        Pattern p = new Pattern();
        try {
            // A null default keeps id null when absent, mirroring toJson, which omits a null id.
            p.id = o.optString("id", null); p.name = o.optString("name", "Pattern");
            p.genre = o.optString("genre", "Custom"); p.bpm = (float) o.optDouble("bpm", 100);
            p.swing = (float) o.optDouble("swing", 0); p.humanise = (float) o.optDouble("humanise", 0.2);
            p.steps = o.optInt("steps", 16); p.timeSig = o.optInt("timeSig", 4);
            JSONArray ls = o.optJSONArray("lanes");
            if (ls != null) {
                p.lanes = new Lane[ls.length()];
                for (int i = 0; i < ls.length(); i++) {
                    JSONObject l = ls.optJSONObject(i);
                    Lane ln = new Lane();
                    if (l != null) {
                        // Label falls back to the ref, which itself falls back to "kick_acoustic".
                        ln.ref = l.optString("ref", "kick_acoustic"); ln.label = l.optString("label", ln.ref);
                        // Clamped to the 64-slot array, for example 100 becomes 64 and 0 becomes
                        // 1.
                        ln.length = Math.max(1, Math.min(64, l.optInt("length", 16)));
                        JSONArray sts = l.optJSONArray("steps");
                        // Entries past index 63 are ignored because the array has only 64 slots.
                        if (sts != null) for (int k = 0; k < Math.min(64, sts.length()); k++) {
                            JSONObject so = sts.optJSONObject(k);
                            // The 0 written for a default step is not an object, so that slot
                            // keeps its default Step.
                            if (so == null) continue;
                            Step s = ln.steps[k];
                            s.on = so.optBoolean("on", false); s.vel = (float) so.optDouble("v", 0.9);
                            s.prob = so.optInt("p", 100); s.ratchet = so.optInt("r", 1);
                            s.flam = so.optBoolean("f", false); s.nudge = so.optInt("n", 0);
                        }
                    }
                    // A lane entry that is not an object still yields a default Lane, whose ref
                    // and label stay null.
                    p.lanes[i] = ln;
                }
            }
        } catch (Exception ignored) {}
        return p;
    }
}

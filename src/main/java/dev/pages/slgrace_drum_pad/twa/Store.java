/*
 * Keeps app data as whole-file JSON documents in a "drumpad" folder under private storage; each
 * list (banks, patterns, projects, sample index) is read in full, changed in memory and written
 * back in full. read and write catch every exception, so a missing or unparsable file reads as an
 * empty list and a failed write leaves no error. Bank and PadCfg convert to and from JSON, filling
 * in defaults for any missing key, and bankFromPack builds an in-memory bank from a built-in pack.
 * An instance holds only the folder path, so separate instances work on the same files.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-disk persistence under the app's private storage: banks, patterns,
 *  projects and sample metadata as JSON files, plus folders for samples,
 *  recordings and exports. Nothing here touches the network. */
public final class Store {

    private final File dir;

    public Store(Context ctx) {
        dir = new File(ctx.getFilesDir(), "drumpad");
        // The folder is created up front; if that fails, reads find no file and return null, and
        // writes throw inside their catch block and are dropped.
        dir.mkdirs();
    }

    /**
     * Each accessor creates its subfolder on every call, so callers get a usable directory even if
     * it was removed since the last call.
     */
    public File samplesDir() { File d = new File(dir, "samples"); d.mkdirs(); return d; }
    public File recordingsDir() { File d = new File(dir, "recordings"); d.mkdirs(); return d; }
    public File exportsDir() { File d = new File(dir, "exports"); d.mkdirs(); return d; }

    // -------------------------------------------------------------------
    // Low-level JSON files.

    private String read(String name) {
        // The buffer is sized from the file length, and the loop repeats because one read may
        // return fewer bytes than asked. It stops at end of stream, and only the bytes actually
        // read are decoded. Any exception returns null, the same as a missing file.
        try {
            File f = new File(dir, name);
            if (!f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            in.close();
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    /** Writes to a temporary file first, then replaces the target. */
    private void write(String name, String content) {
        // The whole content goes to name.tmp before the target is touched, so an exception while
        // writing leaves the existing file as it was.
        try {
            File f = new File(dir, name);
            File tmp = new File(dir, name + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            if (f.exists()) f.delete();
            tmp.renameTo(f);
        } catch (Exception ignored) {}
    }

    // -------------------------------------------------------------------
    // Banks.

    public List<Bank> userBanks() {
        // A missing or unparsable file gives an empty list, and array entries that are not objects
        // are skipped.
        List<Bank> out = new ArrayList<>();
        String s = read("banks.json");
        if (s == null) return out;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(Bank.fromJson(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public void saveUserBanks(List<Bank> banks) {
        JSONArray a = new JSONArray();
        for (Bank b : banks) a.put(b.toJson());
        write("banks.json", a.toString());
    }

    /** Save or update a single user bank (matched by id). */
    public void saveUserBank(Bank b) {
        List<Bank> all = userBanks();
        boolean found = false;
        // The loop does not stop at the first match, so every entry with the same id is replaced.
        // A bank with a null id never matches and is always appended.
        for (int i = 0; i < all.size(); i++) if (b.id != null && b.id.equals(all.get(i).id)) { all.set(i, b); found = true; }
        if (!found) all.add(b);
        saveUserBanks(all);
    }

    public void deleteUserBank(String id) {
        List<Bank> all = userBanks();
        List<Bank> kept = new ArrayList<>();
        // A null id keeps every bank. Otherwise, all entries with that id are removed.
        for (Bank b : all) if (id == null || !id.equals(b.id)) kept.add(b);
        saveUserBanks(kept);
    }

    public void saveUserPattern(Pattern p) {
        List<Pattern> all = userPatterns();
        boolean found = false;
        for (int i = 0; i < all.size(); i++) if (p.id != null && p.id.equals(all.get(i).id)) { all.set(i, p); found = true; }
        // New patterns go to the front of the list, while new banks in saveUserBank go to the end.
        if (!found) all.add(0, p);
        saveUserPatterns(all);
    }

    // -------------------------------------------------------------------
    // Patterns.

    public List<Pattern> userPatterns() {
        List<Pattern> out = new ArrayList<>();
        String s = read("patterns.json");
        if (s == null) return out;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(Pattern.fromJson(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public void saveUserPatterns(List<Pattern> pats) {
        JSONArray a = new JSONArray();
        for (Pattern p : pats) a.put(p.toJson());
        write("patterns.json", a.toString());
    }

    // -------------------------------------------------------------------
    // Projects.

    public List<JSONObject> projects() {
        // Projects stay as raw JSON objects with no schema applied here, and entries that are not
        // objects are skipped.
        List<JSONObject> out = new ArrayList<>();
        String s = read("projects.json");
        if (s == null) return out;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public void saveProjects(List<JSONObject> projects) {
        JSONArray a = new JSONArray();
        for (JSONObject p : projects) a.put(p);
        write("projects.json", a.toString());
    }

    // -------------------------------------------------------------------
    // Samples index.

    public JSONArray samplesMeta() {
        String s = read("samples.json");
        // A missing or corrupt index gives an empty array, so callers never receive null.
        if (s == null) return new JSONArray();
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    public void saveSamplesMeta(JSONArray a) { write("samples.json", a.toString()); }

    // -------------------------------------------------------------------
    // Data types.

    public static final int MODE_ONESHOT = 0;
    /**
     * Session.strike sustains LOOP, HOLD and TOGGLE pads and, when their choke is 0, gives them
     * the choke group pad + 100.
     */
    public static final int MODE_LOOP = 1;
    public static final int MODE_HOLD = 2;
    public static final int MODE_TOGGLE = 3;

    /** One pad's assignment: a sound reference (built-in id or "sample:&lt;key&gt;"),
     *  a label, a colour and the per-pad controls. */
    public static final class PadCfg {
        public String ref;
        public String label;
        public int color;
        /**
         * These defaults match the fallbacks used in fromJson, so a freshly built pad and one read
         * with missing keys look alike.
         */
        public float pitch = 1f;
        public float vol = 1f;
        public float pan = 0f;
        public int mode = MODE_ONESHOT;
        /**
         * Session.strike treats 0 as no choke group.
         */
        public int choke = 0;
        public float revSend = 0.25f;
        public float dlySend = 0f;

        /**
         * Every field is a primitive or an immutable String, so copying each field gives a fully
         * independent pad.
         */
        PadCfg copy() {
            PadCfg c = new PadCfg();
            c.ref = ref; c.label = label; c.color = color; c.pitch = pitch; c.vol = vol;
            c.pan = pan; c.mode = mode; c.choke = choke; c.revSend = revSend; c.dlySend = dlySend;
            return c;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                // The sends are stored under "rev" and "dly", and fromJson must read the same
                // keys. A null ref or label is not written, because org.json's put removes the key
                // for a null value.
                o.put("ref", ref); o.put("label", label); o.put("color", color);
                o.put("pitch", pitch); o.put("vol", vol); o.put("pan", pan);
                o.put("mode", mode); o.put("choke", choke); o.put("rev", revSend); o.put("dly", dlySend);
            } catch (Exception ignored) {}
            return o;
        }

        static PadCfg fromJson(JSONObject o) {
            PadCfg c = new PadCfg();
            // A missing ref falls back to "kick_acoustic", and a missing label falls back to the
            // ref.
            c.ref = o.optString("ref", "kick_acoustic");
            c.label = o.optString("label", c.ref);
            c.color = o.optInt("color", 0);
            c.pitch = (float) o.optDouble("pitch", 1);
            c.vol = (float) o.optDouble("vol", 1);
            c.pan = (float) o.optDouble("pan", 0);
            c.mode = o.optInt("mode", MODE_ONESHOT);
            c.choke = o.optInt("choke", 0);
            c.revSend = (float) o.optDouble("rev", 0.25);
            c.dlySend = (float) o.optDouble("dly", 0);
            return c;
        }
    }

    /** A drum kit: 16 pad assignments and a per-channel mixer (gain, pan,
     *  reverb and delay sends, mute, solo). */
    public static final class Bank {
        public String id;
        public String name;
        /** Built-in pack the bank derives from. */
        public String packId;
        /**
         * All seven arrays have a fixed length of 16 and are indexed by pad or channel;
         * Session.applyMixer copies the mixer arrays into the synth one to one.
         */
        public PadCfg[] pads = new PadCfg[16];
        public float[] mgain = new float[16];
        public float[] mpan = new float[16];
        public float[] mrev = new float[16];
        public float[] mdly = new float[16];
        public boolean[] mmute = new boolean[16];
        public boolean[] msolo = new boolean[16];

        /**
         * Every pad starts as a labelled "kick_acoustic", with mixer gain 1 and reverb send 0.25;
         * pan, delay, mute and solo are left at zero or false.
         */
        Bank() {
            for (int i = 0; i < 16; i++) {
                pads[i] = new PadCfg();
                pads[i].ref = "kick_acoustic";
                pads[i].label = "Pad " + (i + 1);
                mgain[i] = 1f;
                mrev[i] = 0.25f;
            }
        }

        /**
         * This is a deep copy with new pad objects and new arrays, so edits to the copy never
         * reach the original.
         */
        Bank copy() {
            Bank b = new Bank();
            b.id = id; b.name = name; b.packId = packId;
            for (int i = 0; i < 16; i++) {
                b.pads[i] = pads[i].copy();
                b.mgain[i] = mgain[i]; b.mpan[i] = mpan[i];
                b.mrev[i] = mrev[i]; b.mdly[i] = mdly[i];
                b.mmute[i] = mmute[i]; b.msolo[i] = msolo[i];
            }
            return b;
        }

        /**
         * The mixer is saved as six parallel 16-element arrays under "mix" with one-letter keys
         * that fromJson reads back.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id); o.put("name", name); o.put("packId", packId);
                JSONArray pads = new JSONArray();
                for (PadCfg p : this.pads) pads.put(p.toJson());
                o.put("pads", pads);
                JSONObject mix = new JSONObject();
                JSONArray g = new JSONArray(), pa = new JSONArray(), r = new JSONArray(),
                        d = new JSONArray(), m = new JSONArray(), s = new JSONArray();
                for (int i = 0; i < 16; i++) {
                    g.put(mgain[i]); pa.put(mpan[i]); r.put(mrev[i]); d.put(mdly[i]);
                    m.put(mmute[i]); s.put(msolo[i]);
                }
                mix.put("g", g); mix.put("p", pa); mix.put("r", r); mix.put("d", d);
                mix.put("m", m); mix.put("s", s);
                o.put("mix", mix);
            } catch (Exception ignored) {}
            return o;
        }

        static Bank fromJson(JSONObject o) {
            Bank b = new Bank();
            b.id = o.optString("id", "");
            b.name = o.optString("name", "Bank");
            b.packId = o.optString("packId", null);
            JSONArray pads = o.optJSONArray("pads");
            // At most 16 pads are read and any extra are ignored. Missing or non-object slots keep
            // the constructor's default pad.
            if (pads != null) for (int i = 0; i < Math.min(16, pads.length()); i++) {
                JSONObject po = pads.optJSONObject(i);
                if (po != null) b.pads[i] = PadCfg.fromJson(po);
            }
            JSONObject mix = o.optJSONObject("mix");
            if (mix != null) {
                JSONArray g = mix.optJSONArray("g"), pa = mix.optJSONArray("p"),
                        r = mix.optJSONArray("r"), d = mix.optJSONArray("d"),
                        m = mix.optJSONArray("m"), s = mix.optJSONArray("s");
                // A short array fills only its first entries. For example, a gain array with 8
                // values sets channels 0 to 7, and channels 8 to 15 keep gain 1.
                for (int i = 0; i < 16; i++) {
                    if (g != null && i < g.length()) b.mgain[i] = (float) g.optDouble(i, 1);
                    if (pa != null && i < pa.length()) b.mpan[i] = (float) pa.optDouble(i, 0);
                    if (r != null && i < r.length()) b.mrev[i] = (float) r.optDouble(i, 0.25);
                    if (d != null && i < d.length()) b.mdly[i] = (float) d.optDouble(i, 0);
                    if (m != null && i < m.length()) b.mmute[i] = m.optBoolean(i, false);
                    if (s != null && i < s.length()) b.msolo[i] = s.optBoolean(i, false);
                }
            }
            return b;
        }
    }

    /** A bank derived from a built-in pack (not stored as a file). */
    public static Bank bankFromPack(PackData.Pack p) {
        Bank b = new Bank();
        // The "pack_" id matches the lookup in Session.ensureBank, so a saved user bank with this
        // id takes priority over the built-in one.
        b.id = "pack_" + p.id;
        b.name = p.name;
        b.packId = p.id;
        // The pack must supply at least 16 pad definitions. The mixer is not taken from the pack
        // and keeps the constructor defaults.
        for (int i = 0; i < 16; i++) {
            PackData.PadDef pd = p.pads[i];
            PadCfg c = b.pads[i];
            c.ref = pd.soundId;
            c.label = pd.label;
            c.color = pd.color;
            c.pitch = pd.pitch;
            // Open, closed and pedal hats all share choke group 9, which Session.strike passes to
            // the engine as the hit's group. No other pad gets a choke group here.
            if ("hat_open".equals(pd.soundId)) c.choke = 9;
            if ("hat_closed".equals(pd.soundId) || "hat_pedal".equals(pd.soundId)) c.choke = 9;
        }
        return b;
    }
}

package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;

/** The active bank, used by every pad strike. Follows the Prefs bank id when it
 *  changes, falling back to the selected built-in pack. */
public final class Session {
    private Session() {}

    public static Store.Bank bank;
    public static String bankSource = "";
    /** An in-memory bank that has not been saved yet; while set, it is played
     *  on the pads instead of the saved selection. */
    public static Store.Bank previewBank;
    /** The last preview handed out as bank, which the cache never returns once it is cleared. */
    private static Store.Bank shownPreview;

    public static Store.Bank ensureBank(Context ctx) {
        // A pending preview always wins and is copied into bank so strike() plays it. bankSource
        // is left as it was, so once the preview is cleared the next call reloads the saved
        // selection.
        if (previewBank != null) { bank = shownPreview = previewBank; return bank; }
        Prefs pr = new Prefs(ctx);
        String id = pr.bankId();
        // Reuse the cached bank only while the Prefs id still matches the id it was loaded for.
        if (bank != null && bank != shownPreview && id.equals(bankSource)) return bank;
        Store store = new Store(ctx);
        // Any non-empty id without the "pack:" prefix names a user bank.
        if (id != null && !id.isEmpty() && !id.startsWith("pack:")) {
            for (Store.Bank b : store.userBanks()) {
                if (id.equals(b.id)) { bank = b; bankSource = id; return bank; }
            }
            // Saved bank no longer exists: fall back to the selected pack.
            bank = Store.bankFromPack(PackData.pack(pr.packId()));
            bankSource = "pack:" + pr.packId();
            return bank;
        }
        // "pack:" is 5 characters, so "pack:rock" gives "rock". An empty id uses the pack chosen
        // in Prefs.
        PackData.Pack p = PackData.pack(id != null && id.startsWith("pack:") ? id.substring(5) : pr.packId());
        // A saved user copy of the pack, stored under "pack_<id>", takes priority over the
        // built-in layout.
        for (Store.Bank b : store.userBanks()) {
            if (("pack_" + p.id).equals(b.id)) { bank = b; bankSource = id; return bank; }
        }
        bank = Store.bankFromPack(p);
        bankSource = "pack:" + p.id;
        return bank;
    }

    /** Make a bank the active kit, remember it in Prefs and push its mix to
     *  the engine. */
    public static void setBank(Context ctx, Store.Bank b, String id) {
        previewBank = null;
        bank = b;
        bankSource = id;
        new Prefs(ctx).setBankId(id);
        if (id != null && id.startsWith("pack:")) new Prefs(ctx).setPackId(id.substring(5));
        // Engine errors are swallowed. Prefs and the active bank are already updated by this
        // point.
        try { applyMixer(PadEngine.get(ctx).synth); } catch (Throwable ignored) {}
    }

    public static void applyMixer(PadSynth s) {
        if (bank == null || s == null) return;
        // The mixer has 16 channels, one per pad, matching the Bank arrays.
        for (int i = 0; i < 16; i++) {
            s.chanGain[i] = bank.mgain[i];
            s.chanPan[i] = bank.mpan[i];
            s.chanMute[i] = bank.mmute[i];
            s.chanSolo[i] = bank.msolo[i];
            s.chanRevSend[i] = bank.mrev[i];
            s.chanDlySend[i] = bank.mdly[i];
        }
    }

    /** Strike a pad of the active bank. Routes to the engine's synth or plays the
     *  pad's own sample, applying the bank's per-pad volume/pitch/choke. */
    public static void strike(Context ctx, int pad, float vel) {
        if (bank == null) ensureBank(ctx);
        if (bank == null || pad < 0 || pad >= 16) return;
        PadEngine pe = PadEngine.get(ctx);
        Store.PadCfg c = bank.pads[pad];
        float volume = c.vol;
        // An explicit choke group wins. Sustained modes otherwise get a private group of pad + 100
        // (pad 3 gives 103). One-shots with no choke use 0.
        int groupNow = c.choke > 0 ? c.choke
                : (c.mode == Store.MODE_LOOP || c.mode == Store.MODE_TOGGLE || c.mode == Store.MODE_HOLD)
                ? pad + 100 : 0;
        boolean sustain = c.mode == Store.MODE_LOOP || c.mode == Store.MODE_TOGGLE || c.mode == Store.MODE_HOLD;
        if (c.ref != null && c.ref.startsWith("sample:")) {
            SampleStore store = new SampleStore(ctx);
            SampleStore.Sample s = store.byId(c.ref.substring(7));
            // A missing or unloadable sample plays nothing, with no fallback sound.
            if (s == null) return;
            float[] buf = store.load(s, pe.sampleRate());
            if (buf == null || buf.length == 0) return;
            pe.hitBuffer(buf, pad, vel * volume, c.pitch, sustain, groupNow);
        } else {
            PadSynth.SoundDef d = PackData.sound(c.ref);
            if (d == null) return;
            pe.hit(d, pad, vel * volume, c.pitch, sustain, groupNow);
        }
    }

    /** Trigger a sound by reference. If the ref belongs to the active bank, that
     *  pad is struck (inheriting choke/volume); otherwise the sound / sample is
     *  played directly. */
    public static void strikeRef(Context ctx, String ref, float vel) {
        if (bank == null) ensureBank(ctx);
        int pad = -1;
        if (bank != null) {
            for (int i = 0; i < 16; i++) {
                // ref must be non-null. The first pad carrying the ref wins.
                if (ref.equals(bank.pads[i].ref)) { pad = i; break; }
            }
        }
        if (pad >= 0) { strike(ctx, pad, vel); return; }
        PadEngine pe = PadEngine.get(ctx);
        if (ref.startsWith("sample:")) {
            SampleStore store = new SampleStore(ctx);
            SampleStore.Sample s = store.byId(ref.substring(7));
            if (s == null) return;
            float[] buf = store.load(s, pe.sampleRate());
            if (buf == null || buf.length == 0) return;
            // A direct play has no pad (-1), full pitch 1, no sustain and choke group 0.
            pe.hitBuffer(buf, -1, vel, 1f, false, 0);
        } else {
            PadSynth.SoundDef d = PackData.sound(ref);
            if (d == null) return;
            pe.hit(d, -1, vel, 1f, false, 0);
        }
    }
}

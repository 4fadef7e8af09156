/*
 * Builds, at class load, a static library of synthesized sound definitions keyed by id, then a
 * fixed array of packs whose pads refer to those sounds by id string only. The static block fills
 * SOUNDS through registerSound before PACKS is built. Pads keep just the id, so turning a pad into
 * a playable definition happens later through sound(). pack() picks a pack by id and falls back to
 * the first entry, and allSounds() exposes the whole library. Nothing in the class checks that a
 * pad's soundId was ever registered.
 */
package dev.pages.slgrace_drum_pad.twa;

import java.util.Collection;
import java.util.HashMap;

/**
 * Pack catalogue: the library of synthesized sound definitions and the packs
 * that wire those sounds onto a pad grid.
 */
public final class PackData {

    /** One pad: which synthesized sound it plays, its label, colour and pitch. */
    public static final class PadDef {
        /**
         * Key into SOUNDS, resolved later through sound(). A HashMap get returns null for an id
         * that was never registered, and makePad does not check the id, so a misspelt id here only
         * shows up when the pad is looked up.
         */
        public final String soundId;
        /**
         * Pad label, independent of the sound's own name. The same sound appears as "Bell" in one
         * pack and "Cowbell" in another, and several packs label different kicks simply "Kick".
         */
        public final String label;
        /**
         * A small index rather than a packed ARGB value: every pad in PACKS passes a number from 0
         * to 7. Sounds of one family mostly share an index across packs, such as 4 for toms and
         * log drums and 7 for bass, subs and 808s.
         */
        public final int color;
        /**
         * Pack entries override this between 0.7 and 1.45. For example, the drill pack's cowbell
         * uses 1.45 and the worship pack's impact uses 0.7.
         */
        public final float pitch;   // pitch multiplier, 1.0 by default

        /**
         * Package-private, so pads are only created inside this package. In this class they are
         * made through the two makePad helpers.
         */
        PadDef(String soundId, String label, int color, float pitch) {
            this.soundId = soundId; this.label = label; this.color = color; this.pitch = pitch;
        }
        /**
         * Delegates with 1.0f, so a pad built without a pitch is indistinguishable from one given
         * 1.0f explicitly.
         */
        PadDef(String soundId, String label, int color) { this(soundId, label, color, 1.0f); }
    }

    /**
     * A named set of pads. Every pack in PACKS holds exactly sixteen pads, and a pack's position
     * in PACKS sets its order in the catalogue.
     */
    public static final class Pack {
        /**
         * Matched exactly and case-sensitively by pack(). The ids in PACKS are all distinct, so
         * the first match is the only match.
         */
        public final String id;
        public final String name;
        /**
         * Free text that is not tied to the id. Two packs can share a genre: "trap" and
         * "trap_vault" are both "Trap", and "amapiano" and "amapiano_deep" are both "Amapiano".
         */
        public final String genre;
        /**
         * The premium packs' descriptions start with the text "PREMIUM:". That prefix is only
         * wording and is separate from the premium flag.
         */
        public final String desc;
        /**
         * True for the last five entries of PACKS and false for the first nineteen. The flag is
         * set per entry and is not derived from the description.
         */
        public final boolean premium;
        /**
         * Array order is pad order. The constructor stores the array it is given as is.
         */
        public final PadDef[] pads;
        /**
         * Package-private; the only calls in this class are the PACKS entries.
         */
        Pack(String id, String name, String genre, String desc, boolean premium, PadDef[] pads) {
            this.id = id; this.name = name; this.genre = genre; this.desc = desc;
            this.premium = premium; this.pads = pads;
        }
    }

    /**
     * Keyed by sound id. Because this is a HashMap, allSounds() yields sounds in no set order, not
     * in registration order. The field sits above the static block, and static initializers run in
     * textual order, so the map already exists when the first registerSound call runs.
     */
    private static final HashMap<String, PadSynth.SoundDef> SOUNDS = new HashMap<>();

    /**
     * Varargs packs the synth parameters into a float[], and int literals such as 120 or 1200
     * widen to float. Each kind is always given the same count in this library: T_KICK takes five
     * values, T_SNARE and T_SUB four, T_CYMBAL, T_RISER and T_TEXTURE two, T_IMPACT one, the rest
     * three. Nothing here checks the count against the kind.
     */
    private static PadSynth.SoundDef registerSound(String id, String name, String category, int kind, float... prm) {
        // The definition is built first, so the same object is both stored in the map and
        // returned.
        PadSynth.SoundDef d = new PadSynth.SoundDef(id, name, category, kind, prm);
        // put replaces silently. If an id is registered twice, only the later definition survives,
        // and no error is raised.
        SOUNDS.put(id, d);
        // Every call in the static block ignores this return value; later lookups go through
        // SOUNDS by id.
        return d;
    }

    /** Look up a synthesized sound definition by id. */
    public static PadSynth.SoundDef sound(String id) { return SOUNDS.get(id); }
    /** Every sound in the library. */
    public static Collection<PadSynth.SoundDef> allSounds() { return SOUNDS.values(); }

    /** Pad with the default pitch. */
    private static PadDef makePad(String soundId, String label, int color) {
        // Goes through the three-argument PadDef constructor, which supplies the 1.0f default
        // pitch.
        return new PadDef(soundId, label, color);
    }

    /**
     * Pad with a pitch multiplier.
     */
    private static PadDef makePad(String soundId, String label, int color, float pitch) {
        // Used for the few pads that retune a shared sound, such as a cowbell at 1.2f in trap and
        // 0.8f in techno, without registering a new sound id.
        return new PadDef(soundId, label, color, pitch);
    }

    static {
        // Arguments: id, name, category, synth kind, synth parameters.
        // ── Drum & percussion synthesis library ───────────────────────────
        registerSound("kick_acoustic", "Acoustic Kick", "Kick", PadSynth.T_KICK, 120, 43, 0.42f, 0.8f, 0.4f);
        // Compared with kick_acoustic (120, 43, 0.42, 0.8, 0.4), this raises the first two values
        // to 150 and 46, shortens the third to 0.30 and raises the last two to 1.0 and 0.7.
        registerSound("kick_punch", "Punch Kick", "Kick", PadSynth.T_KICK, 150, 46, 0.30f, 1.0f, 0.7f);
        // Has the lowest first value among the T_KICK sounds (95) and the largest third value
        // (0.55).
        registerSound("kick_deep", "Deep Kick", "Kick", PadSynth.T_KICK, 95, 38, 0.55f, 0.4f, 0.3f);
        // Has the highest first value (170) and the smallest third value (0.20) of the T_KICK
        // sounds.
        registerSound("kick_tight", "Tight Kick", "Kick", PadSynth.T_KICK, 170, 52, 0.20f, 1.2f, 0.5f);
        // Filed under "Kick" but built with T_SUB, so it takes four values rather than five.
        // Category and synth kind are independent fields, and a sound's category does not decide
        // how its parameters are read.
        registerSound("kick_808", "808 Kick", "Kick", PadSynth.T_SUB, 130, 40, 0.90f, 0.7f);
        // Shares T_SUB with kick_808 while using its own "Sub" category.
        registerSound("sub_deep", "Deep Sub", "Sub", PadSynth.T_SUB, 100, 34, 1.10f, 0.9f);
        
        // Snares take four values, one fewer than kicks.
        registerSound("snare_live", "Live Snare", "Snare", PadSynth.T_SNARE, 190, 0.34f, 0.85f, 0.5f);
        // Compared with snare_live, this raises the first value from 190 to 215 and shortens the
        // second from 0.34 to 0.20.
        registerSound("snare_tight", "Tight Snare", "Snare", PadSynth.T_SNARE, 215, 0.20f, 0.7f, 0.6f);
        // Across all six snares, the second value rises as the first falls. 240 (snare_elec) pairs
        // with 0.16, and 175 here pairs with 0.55, the largest second value.
        registerSound("snare_big", "Big Room Snare", "Snare", PadSynth.T_SNARE, 175, 0.55f, 1.0f, 0.4f);
        // Has the highest first value and the smallest second and third values of the snares,
        // while its last value (0.9) is the highest.
        registerSound("snare_elec", "Electro Snare", "Snare", PadSynth.T_SNARE, 240, 0.16f, 0.55f, 0.9f);
        
        // Claps take three values. The middle value here is an integer (1200) widened to
        // float.
        registerSound("clap_classic", "Classic Clap", "Clap", PadSynth.T_CLAP, 0.5f, 1200, 0.6f);
        // Differs from clap_classic in all three values: 0.7 against 0.5, 1000 against 1200, and
        // 1.0 against 0.6.
        registerSound("clap_wide", "Wide Clap", "Clap", PadSynth.T_CLAP, 0.7f, 1000, 1.0f);
        
        // Open, closed and pedal hats share T_HAT and differ only in their parameters. The first
        // value spans 0.06 to 0.7 across the three.
        registerSound("hat_closed", "Closed Hat", "Hat", PadSynth.T_HAT, 0.06f, 0.6f, 0.5f);
        // Only the first value separates this from hat_closed (0.7 against 0.06); the other two
        // values are equal.
        registerSound("hat_open", "Open Hat", "Hat", PadSynth.T_HAT, 0.7f, 0.6f, 0.5f);
        // The first value of 0.12 falls between closed and open. This is also the only hat that
        // lowers the other two values, to 0.4.
        registerSound("hat_pedal", "Pedal Hat", "Hat", PadSynth.T_HAT, 0.12f, 0.4f, 0.4f);
        
        // Cymbals take only two values.
        registerSound("crash", "Crash", "Cymbal", PadSynth.T_CYMBAL, 1.6f, 0.7f);
        // Both values are lower than crash's: 1.1 and 0.4 against 1.6 and 0.7.
        registerSound("ride", "Ride Wash", "Cymbal", PadSynth.T_CYMBAL, 1.1f, 0.4f);
        
        // Toms take three values. Only the first two change between high, mid and floor.
        registerSound("tom_high", "High Tom", "Tom", PadSynth.T_TOM, 165, 0.35f, 0.5f);
        // Sits between the high and floor toms in both of its changing values.
        registerSound("tom_mid", "Mid Tom", "Tom", PadSynth.T_TOM, 120, 0.40f, 0.5f);
        // Across the three toms, the first value steps 165, 120, 88 while the second rises 0.35,
        // 0.40, 0.50.
        registerSound("tom_floor", "Floor Tom", "Tom", PadSynth.T_TOM, 88, 0.50f, 0.5f);
        
        // All percussion takes three values, the kind of percussion first, and several sounds pass
        // 0f in the second position. These are literal zeros, not missing values.
        registerSound("rimshot", "Rimshot", "Percussion", PadSynth.T_PERC, PadSynth.P_RIM, 0f, 0.07f);
        // The percussion-kind constant goes in the first slot. Cowbell and woodblock are the only
        // percussion sounds with a nonzero second value (540 and 880); every other one passes 0f.
        registerSound("cowbell", "Cowbell", "Percussion", PadSynth.T_PERC, PadSynth.P_COWBELL, 540, 0.30f);
        // Shares P_SHAKER with shaker_soft and shekere; the three differ only in the last value,
        // 0.22, 0.34 and 0.40.
        registerSound("shaker", "Shaker", "Percussion", PadSynth.T_PERC, PadSynth.P_SHAKER, 0f, 0.22f);
        // Same kind and second value as shaker; only the last value rises, from 0.22 to 0.34.
        registerSound("shaker_soft", "Soft Shaker", "Percussion", PadSynth.T_PERC, PadSynth.P_SHAKER, 0f, 0.34f);
        // Uses P_TAMB like praise_tamb further down, which lengthens the last value from 0.30 to
        // 0.42.
        registerSound("tambourine", "Tambourine", "Percussion", PadSynth.T_PERC, PadSynth.P_TAMB, 0f, 0.30f);
        // The second value (880) is the largest in the percussion group.
        registerSound("woodblock", "Woodblock", "Percussion", PadSynth.T_PERC, PadSynth.P_BLOCK, 880, 0.09f);
        // Has the smallest last value of the percussion sounds (0.06), just under rimshot's 0.07.
        registerSound("snap", "Snap", "Percussion", PadSynth.T_PERC, PadSynth.P_SNAP, 0f, 0.06f);

        // Each of its five values falls between kick_acoustic's and kick_punch's: 132 between 120
        // and 150, 45 between 43 and 46, 0.34 between 0.42 and 0.30, 0.9 between 0.8 and 1.0, and
        // 0.55 between 0.4 and 0.7.
        registerSound("kick_afro", "Afrobeat Kick", "Kick", PadSynth.T_KICK, 132, 45, 0.34f, 0.9f, 0.55f);
        // Fits the snare pattern above: a first value of 198 sits between 190 and 215, and its
        // second value of 0.28 sits between their 0.34 and 0.20.
        registerSound("snare_afro", "Afro Snare", "Snare", PadSynth.T_SNARE, 198, 0.28f, 0.8f, 0.55f);
        // Reuses P_SHAKER with the largest last value of the three shakers (0.40) rather than
        // adding a percussion kind.
        registerSound("shekere", "Shekere", "Percussion", PadSynth.T_PERC, PadSynth.P_SHAKER, 0f, 0.40f);

        // ── Log-drum keyboard (tonal bass, amapiano) ──────────────────────
        registerSound("log_c", "Log Drum C2", "Log Drum", PadSynth.T_LOG, 65.41f, 1.15f, 0.80f);
        // The first value of each log drum equals the standard equal-tempered frequency in hertz
        // of the note in its name, for example 73.42 for D2 and 110.00 for A2. The set covers C,
        // D, Eb, F, G, A, Bb and the C an octave up.
        registerSound("log_d", "Log Drum D2", "Log Drum", PadSynth.T_LOG, 73.42f, 1.10f, 0.80f);
        // The second value stays at 1.10, the same as log_d, so neighbouring notes can share a
        // value before it steps down again at F.
        registerSound("log_eb", "Log Drum Eb2", "Log Drum", PadSynth.T_LOG, 77.78f, 1.10f, 0.80f);
        registerSound("log_f", "Log Drum F2", "Log Drum", PadSynth.T_LOG, 87.31f, 1.05f, 0.80f);
        registerSound("log_g", "Log Drum G2", "Log Drum", PadSynth.T_LOG, 98.00f, 1.00f, 0.80f);
        registerSound("log_a", "Log Drum A2", "Log Drum", PadSynth.T_LOG, 110.00f, 0.95f, 0.80f);
        registerSound("log_bb", "Log Drum Bb2", "Log Drum", PadSynth.T_LOG, 116.54f, 0.95f, 0.80f);
        // Across the eight notes, the second value steps down from 1.15 at C2 to 0.90 at C3 as the
        // note rises, while the third stays 0.80 for every one.
        registerSound("log_c3", "Log Drum C3", "Log Drum", PadSynth.T_LOG, 130.81f, 0.90f, 0.80f);

        // ── Piano & stabs ─────────────────────────────────────────────────
        registerSound("piano_stab", "Piano Stab", "Stab", PadSynth.T_STAB, 261.63f, 0f, 0.5f);
        // The second value is 1f here against 0f for piano_stab. Among stab and chord sounds, this
        // value also takes 2f, 3f and 4f.
        registerSound("piano_stab_min", "Piano Stab Minor", "Stab", PadSynth.T_STAB, 220.00f, 1f, 0.5f);

        // Has the same five-value shape as the other T_KICK sounds. A first value of 118 sits just
        // under kick_acoustic's 120, and a third value of 0.46 sits just over its 0.42.
        registerSound("gospel_kick", "Gospel Kick", "Kick", PadSynth.T_KICK, 118, 44, 0.46f, 0.7f, 0.45f);
        // Has the second-largest second value among the snares (0.48), between snare_live and
        // snare_big, consistent with the falling-first-value pattern.
        registerSound("gospel_snare", "Gospel Snare", "Snare", PadSynth.T_SNARE, 182, 0.48f, 0.95f, 0.45f);
        // Same kind and second value as tambourine, with the last value raised from 0.30 to 0.42.
        registerSound("praise_tamb", "Praise Tambourine", "Percussion", PadSynth.T_PERC, PadSynth.P_TAMB, 0f, 0.42f);

        // ── Melodic: chords & bass ────────────────────────────────────────
        registerSound("bass_hit", "Bass Hit", "Bass", PadSynth.T_BASS, 55.0f, 0.5f, 0.5f);
        // Compared with bass_hit, the first value drops from 55.0 to 41.2, the second lengthens
        // from 0.5 to 0.8 and the third falls from 0.5 to 0.35.
        registerSound("bass_deep", "Deep Bass", "Bass", PadSynth.T_BASS, 41.2f, 0.8f, 0.35f);
        // Shares the first two values with piano_stab (261.63 and 0f) and the "Stab" category.
        // Only the last value differs, 0.4 against 0.5, so the two ids are near-duplicates that
        // packs pick between separately.
        registerSound("stab_maj", "Stab Major", "Stab", PadSynth.T_STAB, 261.63f, 0f, 0.4f);
        // The second value of 1f matches piano_stab_min and chord_min, the other entries whose
        // names say minor.
        registerSound("stab_min", "Stab Minor", "Stab", PadSynth.T_STAB, 233.08f, 1f, 0.4f);
        // The second value is 2f, the same as chop_ee. The first value of 196.0 is the lowest of
        // the T_STAB sounds.
        registerSound("stab_dom", "Stab Dominant", "Stab", PadSynth.T_STAB, 196.0f, 2f, 0.45f);
        // Takes the same first two values as stab_maj, but under T_CHORD, and with a last value of
        // 1.4 against the stabs' 0.4 to 0.5.
        registerSound("chord_maj", "Chord Major", "Chord", PadSynth.T_CHORD, 261.63f, 0f, 1.4f);
        // Mirrors piano_stab_min's first two values (220.00 and 1f) under the chord kind.
        registerSound("chord_min", "Chord Minor", "Chord", PadSynth.T_CHORD, 220.00f, 1f, 1.4f);
        // The second value of 4f is the largest used in that slot by any stab, chord or chop, and
        // the last value of 1.6 is the longest of the chords.
        registerSound("chord_nine", "Chord Nine", "Chord", PadSynth.T_CHORD, 174.61f, 4f, 1.6f);

        // ── Synth chops ───────────────────────────────────────────────────
        registerSound("chop_ah", "Synth Chop Ah", "Synth Chop", PadSynth.T_CHOP, 196.0f, 0f, 0.8f);
        // The chops use second values of 0f, 3f and 2f. The first value of 164.81 is the lowest of
        // the three.
        registerSound("chop_oh", "Synth Chop Oh", "Synth Chop", PadSynth.T_CHOP, 164.81f, 3f, 0.8f);
        // The first value of 220.0 matches chord_min's 220.00, and the second value of 2f matches
        // stab_dom's.
        registerSound("chop_ee", "Synth Chop Ee", "Synth Chop", PadSynth.T_CHOP, 220.0f, 2f, 0.8f);

        // ── FX & texture ──────────────────────────────────────────────────
        registerSound("riser", "Riser", "FX", PadSynth.T_RISER, 1.8f, 2400);
        // Risers take two values; this is the shorter variant of riser.
        registerSound("riser_short", "Short Riser", "FX", PadSynth.T_RISER, 0.8f, 1800);
        // Impacts take a single value.
        registerSound("impact", "Impact", "FX", PadSynth.T_IMPACT, 1.6f);
        // Shares T_IMPACT with impact, with a single value of 0.9 against 1.6.
        registerSound("drop_fx", "Drop FX", "FX", PadSynth.T_IMPACT, 0.9f);
        // Textures take two values. texture_deep below halves the first one (110.0 against 220.0).
        registerSound("texture_air", "Air Texture", "Texture", PadSynth.T_TEXTURE, 220.0f, 2.4f);
        // Also lengthens the second value from 2.4 to 2.8.
        registerSound("texture_deep", "Deep Texture", "Texture", PadSynth.T_TEXTURE, 110.0f, 2.8f);
    }

    /** The catalogue. */
    public static final Pack[] PACKS = {

        /* ====================  FREE  ==================== */

        new Pack("starter", "Starter Kit", "All-round",
                "A friendly first bank: full kit, bass, stabs and FX.", false,
                new PadDef[] {
                    makePad("kick_acoustic", "Kick", 0), makePad("snare_live", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("hat_open", "Open Hat", 2),
                    makePad("clap_classic", "Clap", 3), makePad("crash", "Crash", 6),
                    makePad("tom_high", "Tom Hi", 4), makePad("tom_floor", "Tom Lo", 4),
                    makePad("shaker", "Shaker", 5), makePad("cowbell", "Cowbell", 6),
                    makePad("bass_hit", "Bass", 7), makePad("stab_maj", "Stab", 0),
                    makePad("chord_min", "Chord", 5), makePad("chop_ah", "Chop", 3),
                    makePad("riser_short", "Riser", 2), makePad("impact", "Impact", 1),
                }),

        new Pack("afrobeat", "Afrobeat", "Afrobeat",
                "Lagos groove drums: shekere, talking-bright snare, round kick.", false,
                new PadDef[] {
                    makePad("kick_afro", "Kick", 0), makePad("snare_afro", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("hat_open", "Open", 2),
                    makePad("shekere", "Shekere", 5), makePad("shaker", "Shaker", 5),
                    makePad("woodblock", "Block", 6), makePad("cowbell", "Bell", 6),
                    makePad("tom_high", "Tom Hi", 4), makePad("tom_mid", "Tom Mid", 4),
                    makePad("rimshot", "Rim", 3), makePad("clap_classic", "Clap", 3),
                    makePad("bass_hit", "Bass", 7), makePad("chop_ah", "Chop", 3),
                    makePad("stab_maj", "Stab", 0), makePad("impact", "Impact", 1),
                }),

        new Pack("afropop", "Afropop", "Afropop",
                "Radio-ready pop drums with bounce and shine.", false,
                new PadDef[] {
                    makePad("kick_punch", "Kick", 0), makePad("snare_afro", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("shaker", "Shaker", 5),
                    makePad("clap_wide", "Clap", 3), makePad("snap", "Snap", 6),
                    makePad("shekere", "Shekere", 5), makePad("hat_open", "Open", 2),
                    makePad("bass_deep", "Bass", 7), makePad("log_g", "Log G", 4),
                    makePad("chop_ee", "Chop", 3), makePad("stab_min", "Stab", 0),
                    makePad("chord_nine", "Chord 9", 5), makePad("riser_short", "Riser", 2),
                    makePad("tom_floor", "Tom", 4), makePad("impact", "Impact", 1),
                }),

        new Pack("amapiano", "Amapiano", "Amapiano",
                "Log drums that sing on the note, piano stabs, shakers - the yaba groove.",
                false, new PadDef[] {
                    makePad("log_c", "Log C", 4), makePad("log_eb", "Log Eb", 4),
                    makePad("log_f", "Log F", 4), makePad("log_g", "Log G", 4),
                    makePad("log_a", "Log A", 4), makePad("log_bb", "Log Bb", 4),
                    makePad("log_c3", "Log C3", 4), makePad("log_d", "Log D", 4),
                    makePad("kick_deep", "Kick", 0), makePad("shaker_soft", "Shaker", 5),
                    makePad("shekere", "Shekere", 5), makePad("hat_closed", "Hat", 2),
                    makePad("piano_stab", "Piano Stab", 0), makePad("piano_stab_min", "Stab Min", 0),
                    makePad("snap", "Snap", 6), makePad("riser", "Riser", 2),
                }),

        new Pack("gospel", "Gospel", "Gospel",
                "Church drums with heart: big snare, praise tambourine, warm kick.", false,
                new PadDef[] {
                    makePad("gospel_kick", "Kick", 0), makePad("gospel_snare", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("hat_open", "Open", 2),
                    makePad("praise_tamb", "Tamb", 6), makePad("clap_wide", "Clap", 3),
                    makePad("crash", "Crash", 6), makePad("ride", "Ride", 2),
                    makePad("tom_high", "Tom Hi", 4), makePad("tom_mid", "Tom Mid", 4),
                    makePad("tom_floor", "Tom Lo", 4), makePad("rimshot", "Rim", 3),
                    makePad("chord_maj", "Chord", 5), makePad("chord_nine", "Chord 9", 5),
                    makePad("bass_hit", "Bass", 7), makePad("shaker", "Shaker", 5),
                }),

        new Pack("worship", "Worship", "Worship",
                "Soft, wide and unhurried - pads, gentle drums, air.", false,
                new PadDef[] {
                    makePad("kick_deep", "Kick", 0), makePad("snare_live", "Snare", 1, 0.9f),
                    makePad("hat_closed", "Hat", 2), makePad("shaker_soft", "Shaker", 5),
                    makePad("chord_maj", "Chord", 5), makePad("chord_min", "Chord Min", 5),
                    makePad("chord_nine", "Chord 9", 5), makePad("texture_air", "Air", 2),
                    makePad("texture_deep", "Deep Air", 2), makePad("tom_floor", "Tom", 4),
                    makePad("ride", "Ride", 2), makePad("crash", "Crash", 6, 0.8f),
                    makePad("bass_deep", "Bass", 7), makePad("chop_oh", "Chop", 3),
                    makePad("tambourine", "Tamb", 6), makePad("impact", "Impact", 1, 0.7f),
                }),

        new Pack("highlife", "Highlife", "Highlife",
                "Classic guitar-band rhythm section: bells, blocks, round toms.", false,
                new PadDef[] {
                    makePad("kick_acoustic", "Kick", 0), makePad("snare_live", "Snare", 1),
                    makePad("cowbell", "Bell", 6), makePad("woodblock", "Block", 6),
                    makePad("shekere", "Shekere", 5), makePad("tambourine", "Tamb", 6),
                    makePad("hat_closed", "Hat", 2), makePad("rimshot", "Rim", 3),
                    makePad("tom_high", "Tom Hi", 4), makePad("tom_mid", "Tom Mid", 4),
                    makePad("clap_classic", "Clap", 3), makePad("shaker", "Shaker", 5),
                    makePad("bass_hit", "Bass", 7), makePad("stab_maj", "Stab", 0),
                    makePad("chord_maj", "Chord", 5), makePad("impact", "Impact", 1),
                }),

        new Pack("hiphop", "Hip-Hop", "Hip-hop",
                "Boom bap weight: dusty kick, cracking snare, vinyl air.", false,
                new PadDef[] {
                    makePad("kick_punch", "Kick", 0), makePad("snare_live", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("hat_open", "Open", 2),
                    makePad("rimshot", "Rim", 3), makePad("shaker", "Shaker", 5),
                    makePad("tom_floor", "Tom", 4), makePad("crash", "Crash", 6),
                    makePad("bass_deep", "Bass", 7), makePad("sub_deep", "Sub", 7),
                    makePad("chop_oh", "Chop", 3), makePad("chop_ah", "Chop 2", 3),
                    makePad("stab_dom", "Stab", 0), makePad("chord_min", "Chord", 5),
                    makePad("texture_deep", "Vinyl Air", 2), makePad("impact", "Impact", 1),
                }),

        new Pack("trap", "Trap", "Trap",
                "Rolling hats, 808 weight, tight snare - dark and spacious.", false,
                new PadDef[] {
                    makePad("kick_808", "808", 7), makePad("sub_deep", "Sub", 7),
                    makePad("snare_tight", "Snare", 1), makePad("hat_closed", "Hat", 2),
                    makePad("hat_open", "Open", 2), makePad("rimshot", "Rim", 3),
                    makePad("snap", "Snap", 6), makePad("cowbell", "Bell", 6, 1.2f),
                    makePad("bass_deep", "Bass", 7), makePad("chop_ee", "Chop", 3),
                    makePad("stab_min", "Stab", 0), makePad("chord_min", "Chord", 5),
                    makePad("riser", "Riser", 2), makePad("impact", "Impact", 1),
                    makePad("drop_fx", "Drop", 1), makePad("texture_deep", "Air", 2),
                }),

        new Pack("rnb", "R&B", "R&B",
                "Silk and space: soft kick, finger snaps, warm chords.", false,
                new PadDef[] {
                    makePad("kick_deep", "Kick", 0), makePad("snare_tight", "Snare", 1),
                    makePad("snap", "Snap", 6), makePad("hat_closed", "Hat", 2),
                    makePad("shaker_soft", "Shaker", 5), makePad("rimshot", "Rim", 3),
                    makePad("chord_maj", "Chord", 5), makePad("chord_min", "Chord Min", 5),
                    makePad("chord_nine", "Chord 9", 5), makePad("bass_deep", "Bass", 7),
                    makePad("chop_oh", "Chop", 3), makePad("tambourine", "Tamb", 6),
                    makePad("tom_mid", "Tom", 4), makePad("texture_air", "Air", 2),
                    makePad("riser_short", "Riser", 2), makePad("impact", "Impact", 1, 0.8f),
                }),

        new Pack("dancehall", "Dancehall", "Dancehall",
                "Kingston bounce: digital kick, snare crack, ragga stabs.", false,
                new PadDef[] {
                    makePad("kick_tight", "Kick", 0), makePad("snare_elec", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("rimshot", "Rim", 3),
                    makePad("clap_classic", "Clap", 3), makePad("cowbell", "Bell", 6),
                    makePad("tom_high", "Tom", 4), makePad("shaker", "Shaker", 5),
                    makePad("bass_hit", "Bass", 7), makePad("stab_dom", "Stab", 0),
                    makePad("stab_maj", "Stab 2", 0), makePad("chop_ah", "Chop", 3),
                    makePad("riser_short", "Riser", 2), makePad("impact", "Impact", 1),
                    makePad("kick_808", "808", 7), makePad("snap", "Snap", 6),
                }),

        new Pack("reggae", "Reggae", "Reggae",
                "One-drop heart: rim, deep kick, skank chords.", false,
                new PadDef[] {
                    makePad("kick_deep", "Kick", 0), makePad("rimshot", "Rim", 3),
                    makePad("snare_live", "Snare", 1), makePad("hat_closed", "Hat", 2),
                    makePad("hat_pedal", "Pedal", 2), makePad("tambourine", "Tamb", 6),
                    makePad("cowbell", "Bell", 6), makePad("tom_floor", "Tom", 4),
                    makePad("bass_deep", "Bass", 7), makePad("chord_maj", "Skank", 5),
                    makePad("chord_min", "Skank Min", 5), makePad("shaker", "Shaker", 5),
                    makePad("crash", "Crash", 6), makePad("ride", "Ride", 2),
                    makePad("texture_air", "Air", 2), makePad("impact", "Impact", 1, 0.8f),
                }),

        new Pack("house", "House", "House",
                "Four on the floor, open hats, piano stabs - club ready.", false,
                new PadDef[] {
                    makePad("kick_tight", "Kick", 0), makePad("clap_classic", "Clap", 3),
                    makePad("hat_open", "Open Hat", 2), makePad("hat_closed", "Hat", 2),
                    makePad("shaker", "Shaker", 5), makePad("ride", "Ride", 2),
                    makePad("snare_elec", "Snare", 1), makePad("tambourine", "Tamb", 6),
                    makePad("bass_hit", "Bass", 7), makePad("piano_stab", "Piano", 0),
                    makePad("stab_maj", "Stab", 0), makePad("chord_nine", "Chord", 5),
                    makePad("riser", "Riser", 2), makePad("impact", "Impact", 1),
                    makePad("cowbell", "Bell", 6), makePad("snap", "Snap", 6),
                }),

        new Pack("deephouse", "Deep House", "Deep House",
                "Late-night warmth: deep kick, soft chords, air.", false,
                new PadDef[] {
                    makePad("kick_deep", "Kick", 0), makePad("hat_closed", "Hat", 2),
                    makePad("hat_open", "Open", 2), makePad("shaker_soft", "Shaker", 5),
                    makePad("clap_wide", "Clap", 3), makePad("rimshot", "Rim", 3),
                    makePad("chord_min", "Chord", 5), makePad("chord_nine", "Chord 9", 5),
                    makePad("bass_deep", "Bass", 7), makePad("log_f", "Log F", 4),
                    makePad("texture_air", "Air", 2), makePad("texture_deep", "Deep Air", 2),
                    makePad("tom_mid", "Tom", 4), makePad("tambourine", "Tamb", 6),
                    makePad("riser_short", "Riser", 2), makePad("impact", "Impact", 1, 0.8f),
                }),

        new Pack("edm", "EDM", "EDM",
                "Festival size: huge kick, big snare, risers and drops.", false,
                new PadDef[] {
                    makePad("kick_punch", "Kick", 0), makePad("snare_big", "Snare", 1),
                    makePad("clap_wide", "Clap", 3), makePad("hat_closed", "Hat", 2),
                    makePad("hat_open", "Open", 2), makePad("crash", "Crash", 6),
                    makePad("ride", "Ride", 2), makePad("snare_elec", "E-Snare", 1),
                    makePad("sub_deep", "Sub", 7), makePad("stab_maj", "Stab", 0),
                    makePad("stab_dom", "Stab 2", 0), makePad("chop_ee", "Chop", 3),
                    makePad("riser", "Riser", 2), makePad("impact", "Impact", 1),
                    makePad("drop_fx", "Drop", 1), makePad("texture_air", "Air", 2),
                }),

        new Pack("techno", "Techno", "Techno",
                "Warehouse pulse: industrial kick, metallic hats, dark air.", false,
                new PadDef[] {
                    makePad("kick_tight", "Kick", 0), makePad("hat_closed", "Hat", 2),
                    makePad("hat_open", "Open", 2), makePad("ride", "Ride", 2),
                    makePad("snare_elec", "Snare", 1), makePad("rimshot", "Rim", 3),
                    makePad("cowbell", "Bell", 6, 0.8f), makePad("tom_floor", "Tom", 4),
                    makePad("sub_deep", "Sub", 7), makePad("bass_hit", "Bass", 7),
                    makePad("stab_min", "Stab", 0), makePad("texture_deep", "Air", 2),
                    makePad("impact", "Impact", 1), makePad("drop_fx", "Drop", 1),
                    makePad("shaker", "Shaker", 5), makePad("snap", "Snap", 6),
                }),

        new Pack("drill", "Drill", "Drill",
                "Sliding 808s and skippy hats - cold streets, hot drums.", false,
                new PadDef[] {
                    makePad("kick_808", "808 Slide", 7, 0.9f),
                    makePad("sub_deep", "Slide Sub", 7, 1.12f),
                    makePad("snare_elec", "Snare", 1), makePad("hat_closed", "Hat", 2, 1.1f),
                    makePad("hat_pedal", "Pedal", 2), makePad("woodblock", "Block", 6),
                    makePad("cowbell", "Bell", 6, 1.45f), makePad("snap", "Snap", 6),
                    makePad("bass_hit", "Bass", 7), makePad("chop_oh", "Chop", 3),
                    makePad("stab_dom", "Stab", 0), makePad("chord_nine", "Chord", 5),
                    makePad("riser_short", "Riser", 2), makePad("impact", "Impact", 1, 0.85f),
                    makePad("texture_air", "Air", 2), makePad("tom_floor", "Tom", 4),
                }),

        new Pack("pop", "Pop", "Pop",
                "Clean, bright, catchy - drums that sit under a hit vocal.", false,
                new PadDef[] {
                    makePad("kick_punch", "Kick", 0), makePad("snare_live", "Snare", 1),
                    makePad("clap_classic", "Clap", 3), makePad("hat_closed", "Hat", 2),
                    makePad("snap", "Snap", 6), makePad("shaker", "Shaker", 5),
                    makePad("tambourine", "Tamb", 6), makePad("hat_open", "Open", 2),
                    makePad("bass_hit", "Bass", 7), makePad("stab_maj", "Stab", 0),
                    makePad("chord_maj", "Chord", 5), makePad("chop_ah", "Chop", 3),
                    makePad("riser_short", "Riser", 2), makePad("impact", "Impact", 1),
                    makePad("tom_high", "Tom", 4), makePad("crash", "Crash", 6),
                }),

        new Pack("funk", "Funk", "Funk",
                "Grease and ghost notes: tight kit, cowbell, chicken-scratch stabs.", false,
                new PadDef[] {
                    makePad("kick_tight", "Kick", 0), makePad("snare_tight", "Snare", 1),
                    makePad("hat_closed", "Hat", 2), makePad("hat_pedal", "Pedal", 2),
                    makePad("cowbell", "Bell", 6), makePad("woodblock", "Block", 6),
                    makePad("rimshot", "Rim", 3), makePad("tambourine", "Tamb", 6),
                    makePad("bass_hit", "Bass", 7), makePad("stab_dom", "Stab", 0),
                    makePad("stab_maj", "Stab 2", 0), makePad("tom_high", "Tom Hi", 4),
                    makePad("tom_mid", "Tom Mid", 4), makePad("clap_classic", "Clap", 3),
                    makePad("shaker", "Shaker", 5), makePad("impact", "Impact", 1),
                }),

        new Pack("jazzcircuit", "Jazz Circuit", "Jazz-inspired electronic",
                "Brushes-and-bop colours over electronic bones.", false,
                new PadDef[] {
                    makePad("kick_acoustic", "Kick", 0), makePad("snare_live", "Snare", 1, 0.85f),
                    makePad("ride", "Ride", 2), makePad("hat_pedal", "Pedal", 2),
                    makePad("hat_closed", "Hat", 2), makePad("rimshot", "Rim", 3),
                    makePad("woodblock", "Block", 6), makePad("tom_high", "Tom Hi", 4),
                    makePad("tom_mid", "Tom Mid", 4), makePad("tom_floor", "Tom Lo", 4),
                    makePad("bass_deep", "Bass", 7), makePad("chord_nine", "Chord 9", 5),
                    makePad("chord_min", "Chord Min", 5), makePad("shaker_soft", "Shaker", 5),
                    makePad("texture_air", "Air", 2), makePad("crash", "Crash", 6, 0.75f),
                }),

        /* ====================  PREMIUM  ==================== */

        new Pack("amapiano_deep", "Amapiano Deep Cuts", "Amapiano",
                "PREMIUM: the full log-drum keyboard, deep bass and private-school stabs.", true,
                new PadDef[] {
                    makePad("log_c", "Log C", 4), makePad("log_d", "Log D", 4),
                    makePad("log_eb", "Log Eb", 4), makePad("log_f", "Log F", 4),
                    makePad("log_g", "Log G", 4), makePad("log_a", "Log A", 4),
                    makePad("log_bb", "Log Bb", 4), makePad("log_c3", "Log C3", 4),
                    makePad("sub_deep", "Sub", 7), makePad("kick_deep", "Kick", 0),
                    makePad("shaker_soft", "Shaker", 5), makePad("shekere", "Shekere", 5),
                    makePad("piano_stab", "Piano", 0), makePad("piano_stab_min", "Piano Min", 0),
                    makePad("chord_nine", "Chord 9", 5), makePad("texture_air", "Air", 2),
                }),

        new Pack("gospel_live", "Gospel Live", "Gospel",
                "PREMIUM: the full live church kit with big-room praise energy.", true,
                new PadDef[] {
                    makePad("gospel_kick", "Kick", 0), makePad("gospel_snare", "Snare", 1),
                    makePad("snare_big", "Big Snare", 1), makePad("hat_closed", "Hat", 2),
                    makePad("hat_open", "Open", 2), makePad("praise_tamb", "Tamb", 6),
                    makePad("clap_wide", "Clap", 3), makePad("crash", "Crash", 6),
                    makePad("ride", "Ride", 2), makePad("tom_high", "Tom Hi", 4),
                    makePad("tom_mid", "Tom Mid", 4), makePad("tom_floor", "Tom Lo", 4),
                    makePad("chord_maj", "Chord", 5), makePad("chord_nine", "Chord 9", 5),
                    makePad("bass_hit", "Bass", 7), makePad("impact", "Impact", 1),
                }),

        new Pack("trap_vault", "Trap Vault", "Trap",
                "PREMIUM: the coldest 808s, chops and drops in the house.", true,
                new PadDef[] {
                    makePad("kick_808", "Vault 808", 7, 0.84f), makePad("sub_deep", "Vault Sub", 7, 0.9f),
                    makePad("snare_big", "Big Snare", 1), makePad("snare_elec", "E-Snare", 1),
                    makePad("hat_closed", "Hat", 2, 0.92f), makePad("hat_pedal", "Pedal", 2),
                    makePad("chop_ee", "Chop", 3), makePad("chop_oh", "Chop 2", 3),
                    makePad("cowbell", "Bell", 6, 1.4f), makePad("woodblock", "Block", 6),
                    makePad("stab_dom", "Stab", 0), makePad("chord_nine", "Chord", 5),
                    makePad("riser", "Riser", 2), makePad("drop_fx", "Drop", 1),
                    makePad("impact", "Impact", 1, 0.8f), makePad("texture_air", "Air", 2),
                }),

        new Pack("afro_sessions", "Afrobeat Sessions", "Afrobeat",
                "PREMIUM: the full Lagos session shelf - shekere, blocks, live toms.", true,
                new PadDef[] {
                    makePad("kick_afro", "Kick", 0), makePad("snare_afro", "Snare", 1),
                    makePad("shekere", "Shekere", 5), makePad("shaker", "Shaker", 5),
                    makePad("shaker_soft", "Soft Shake", 5), makePad("woodblock", "Block", 6),
                    makePad("cowbell", "Bell", 6), makePad("tambourine", "Tamb", 6),
                    makePad("tom_high", "Tom Hi", 4), makePad("tom_mid", "Tom Mid", 4),
                    makePad("tom_floor", "Tom Lo", 4), makePad("rimshot", "Rim", 3),
                    makePad("bass_hit", "Bass", 7), makePad("bass_deep", "Deep Bass", 7),
                    makePad("chop_ah", "Chop", 3), makePad("stab_maj", "Stab", 0),
                }),

        new Pack("house_classics", "House Classics", "House",
                "PREMIUM: piano-house stabs, classic claps and club FX.", true,
                new PadDef[] {
                    makePad("kick_tight", "Kick", 0), makePad("clap_wide", "Clap", 3),
                    makePad("hat_open", "Open", 2), makePad("hat_closed", "Hat", 2),
                    makePad("piano_stab", "Piano", 0), makePad("piano_stab_min", "Piano Min", 0),
                    makePad("stab_maj", "Stab", 0), makePad("stab_dom", "Stab Dom", 0),
                    makePad("bass_hit", "Bass", 7), makePad("ride", "Ride", 2),
                    makePad("shaker", "Shaker", 5), makePad("tambourine", "Tamb", 6),
                    makePad("riser", "Riser", 2), makePad("impact", "Impact", 1),
                    makePad("chord_nine", "Chord 9", 5), makePad("snap", "Snap", 6),
                }),
    };

    /** The pack with the given id, or the first pack if none matches. */
    public static Pack pack(String id) {
        // Linear scan over the PACKS array, returning the first pack whose id equals the argument.
        // A null argument matches nothing, because String.equals(null) returns false, so it falls
        // through like any unknown id.
        for (Pack p : PACKS) if (p.id.equals(id)) return p;
        // The fallback is the "starter" pack, so this method never returns null. A caller cannot
        // tell a missed id from a real request for starter.
        return PACKS[0];
    }

    /**
     * A private constructor: the class only holds static data, and no code here creates an
     * instance.
     */
    private PackData() {}
}

/*
 * Holds the fixed lesson list and the practice-coach text that the Learning Academy screen reads.
 * `LearnActivity` walks `LESSONS` once per level to build its cards. For a lesson with a drill, it
 * turns `drillRefs` and `drillSteps` into a 16-step pattern played at `drillBpm`, then scores the
 * player's echo against those same arrays. `coachAdvice` counts the lessons the prefs mark as done
 * and picks one of four messages by that count. All the data is static, and no method here changes
 * it.
 */
package dev.pages.slgrace_drum_pad.twa;

/**
 * The Learning Academy curriculum: lessons with explanation, an optional
 * demonstration drill (a small pattern the app plays first and you echo),
 * and the practice coach rules. Drill step positions use 16th-note slots at
 * 4 slots per beat.
 */
public final class LearnData {
    /**
     * The private constructor means the class is never instantiated; everything is reached through
     * its static members.
     */
    private LearnData() {}

    /**
     * One lesson with all fields final. The constructor is package-private, so lessons are built
     * only inside this package, and in the shown code only in `LESSONS`.
     */
    public static final class Lesson {
        /**
         * The id is the key passed to `prefs.lessonDone` and `setLessonDone`, so two lessons
         * sharing an id would share one done flag.
         */
        public final String id, title, body;
        /**
         * `LearnActivity` draws exactly three paths by looping 0 to 2, so a lesson with any other
         * level would never appear on screen.
         */
        public final int level;                 // 0 beginner .. 2 advanced
        /** Demo drill lane refs + steps (16ths); null drillRefs = no drill. */
        public final String[] drillRefs;
        /**
         * A parallel array to `drillRefs`: entry i is the 16th-note slot of `drillRefs[i]`. Every
         * value must be within 0 to 15, because the activity indexes the lane's steps with it.
         * Entries need not be ascending; Amapiano lists 10 before 8. Two refs may share a slot, as
         * shekere and kick_afro both do at slot 0.
         */
        public final int[] drillSteps;
        /**
         * The tempo of the drill, or 0 when there is no drill. The activity divides by this value,
         * so any lesson with a drill needs it above zero. At 80 BPM, one bar is 60000*4/80 = 3000
         * ms and one slot is 187.5 ms.
         */
        public final float drillBpm;
        /**
         * Both arrays are stored as given, not copied, and their lengths are not checked against
         * each other. Callers must pass equal lengths, or both as null.
         */
        Lesson(String id, int level, String title, String body,
               String[] drillRefs, int[] drillSteps, float drillBpm) {
            this.id = id; this.level = level; this.title = title; this.body = body;
            this.drillRefs = drillRefs; this.drillSteps = drillSteps; this.drillBpm = drillBpm;
        }
    }

    /**
     * Within each level, the array order is the display order; levels can interleave, as
     * record-export (level 1) shows after probability (level 2). Example: first-beat has its kicks
     * at slots 0 and 8 and its snares at 4 and 12. Scoring also accepts slot+16 for the second
     * pass, so the second-pass snare at slot 12 counts when struck at slot 28, or 28*187.5 = 5250
     * ms.
     */
    public static final Lesson[] LESSONS = {
      new Lesson("what-are-pads", 0, "What drum pads are",
        "A drum pad is a square that plays one sound when you touch it. Sixteen pads "
        + "make a bank - a whole drum kit and more, laid out under your fingers. "
        + "Touch a pad: that is a hit. Touch two together: they sound together, like "
        + "a drummer's two hands. This app's pads are an instrument, not a game - "
        + "everything you learn here works on real stages and real productions.",
        null, null, 0),
      new Lesson("first-beat", 0, "Your first beat",
        "Almost every song you love stands on this pattern: kick on beats 1 and 3, "
        + "snare on 2 and 4, hat ticking every beat. Count out loud: ONE two THREE "
        + "four. Now play the drill - the app plays it first, then you echo it. "
        + "Slow is fine. Slow and steady beats fast and lost, every time.",
        new String[]{"kick_acoustic","snare_live","kick_acoustic","snare_live"},
        new int[]{0,4,8,12}, 80),
      new Lesson("kick-snare", 0, "Kick and snare placement",
        "The kick is the heartbeat - it usually lands on the strong beats. The "
        + "snare is the crack that answers it, most often on 2 and 4. Move the kick "
        + "and the whole feeling changes: that is why producers spend hours on two "
        + "drums. In the drill, the kick walks a little - follow it.",
        new String[]{"kick_acoustic","snare_live","kick_acoustic","kick_acoustic","snare_live"},
        new int[]{0,4,6,8,12}, 84),
      new Lesson("hats", 0, "Hi-hat patterns",
        "Hats are the clock. Eighth notes (two per beat) give a song its walk; "
        + "sixteenths (four per beat) give it a run. An open hat at the end of a "
        + "bar is a breath before the next line. Drill: keep the hat steady in "
        + "eighths while the kick and snare do their work.",
        new String[]{"hat_closed","hat_closed","hat_closed","hat_closed","hat_closed",
                     "hat_closed","hat_closed","hat_open"},
        new int[]{0,2,4,6,8,10,12,14}, 88),
      new Lesson("counting", 0, "Counting and BPM",
        "BPM means beats per minute - the speed of the song's heart. 60 BPM is one "
        + "beat a second; 120 is two. A bar of 4/4 holds four beats. Sixteen steps "
        + "in this app's sequencer are one bar of sixteenth notes: four steps per "
        + "beat. When a teacher says 'count me in', they mean: feel the BPM before "
        + "a single sound is made.",
        null, null, 0),
      new Lesson("swing", 0, "Swing and quantise",
        "Quantise means snapping your playing onto the grid - tidy, exact, "
        + "machine-true. Swing does the opposite on purpose: it delays every second "
        + "sixteenth a little, so the groove leans back and breathes. Afrobeat "
        + "leans a little; boom bap leans a lot. Neither is wrong - they are "
        + "different walks. You will find both controls in the Sequencer.",
        null, null, 0),
      new Lesson("first-pattern", 0, "Building a pattern in the sequencer",
        "Open the Beat Sequencer. Each row is one sound; each square is one "
        + "sixteenth of a bar. Tap squares to place hits, press play, and listen. "
        + "Change one thing at a time and listen again - that listening loop is the "
        + "whole craft of beat making. Save patterns you love in My Projects so "
        + "they are never lost.",
        null, null, 0),
      new Lesson("samples-intro", 0, "Choosing and making samples",
        "A sample is any sound you bring: a pot lid, a clap in a corridor, your own "
        + "voice. In the Sound Library you can import a file or record the "
        + "microphone, trim it in the Sample Editor, and put it on a pad. Short, "
        + "clean sounds with a strong start make the happiest pads. Your samples "
        + "stay on your phone - they are yours.",
        null, null, 0),
      new Lesson("afrobeat-pattern", 0, "Building an Afrobeat pattern",
        "Afrobeat breathes in circles: the shekere never stops, the kick talks to "
        + "the snare, and a woodblock or bell carries a pattern older than the drum "
        + "kit itself. Open the African Groove Builder, choose Afrobeat, and build "
        + "one - then open it in the Sequencer and move ONE hit. Hear how the "
        + "circle changes? That sensitivity is the genre's gift.",
        new String[]{"shekere","kick_afro","shekere","snare_afro","shekere","kick_afro","shekere","snare_afro"},
        new int[]{0,0,2,4,6,8,10,12}, 100),
      new Lesson("amapiano-pattern", 0, "Building an Amapiano pattern",
        "Amapiano's signature is the log drum: a bass that is also a melody. The "
        + "kick walks four on the floor, the shaker floats over everything, and the "
        + "log drum sings a line in a minor key - in the Groove Builder, the log "
        + "line walks real scale notes. Keep space in the pattern: in Amapiano, "
        + "what you leave out grooves as hard as what you put in.",
        new String[]{"kick_deep","log_c","log_eb","log_g","kick_deep","log_f","log_g","log_bb"},
        new int[]{0,3,6,10,8,12,14,15}, 112),
      new Lesson("velocity", 1, "Velocity and ghost notes",
        "Velocity is how hard a hit lands. Accents (loud) and ghost notes (soft) "
        + "turn a stiff grid into a human groove. In the Sequencer, tap a placed "
        + "step to edit its velocity; in Play, your touch modes change it live. "
        + "Rule of thumb: if every hit is the same loudness, the groove is wearing "
        + "a uniform. Let it dress like a person.",
        new String[]{"snare_live","snare_live","snare_live","snare_live"},
        new int[]{4,7,12,15}, 92),
      new Lesson("fills", 1, "Fills and transitions",
        "A fill is a short journey at the end of a phrase that lands the music back "
        + "on beat 1 - toms walking down, a snare roll, a riser climbing. Risers "
        + "and impacts in your packs are transition tools: place them in the last "
        + "bar before a chorus and feel the lift. In the Sequencer, the Variation "
        + "Assistant will offer you fills - accept, edit, make them yours.",
        null, null, 0),
      new Lesson("layering", 1, "Layering and choke groups",
        "Pros layer sounds: a kick plus a click, a snare plus a clap - two pads, "
        + "one job. Assign the same steps to both lanes, or set two pads to trigger "
        + "together in your bank. Choke groups do the opposite: sounds that must "
        + "never ring together (open and closed hats) cut each other, exactly like "
        + "a real hi-hat pedal. Both tools live in the pad editor.",
        null, null, 0),
      new Lesson("probability", 2, "Probability, ratchets and humanise",
        "Advanced sequencers bend rules. Probability: a step that plays only 70% "
        + "of passes, so the pattern never repeats exactly. Ratchets: one step fires "
        + "2-4 quick hits - the trap hat roll. Humanise: tiny timing and loudness "
        + "wander, so the grid breathes. Use them like seasoning - a little "
        + "transforms the dish; a lot hides it. All three live on the step editor.",
        null, null, 0),
      new Lesson("record-export", 1, "Recording and exporting your beat",
        "Two ways to keep your work: record a PERFORMANCE (the actual audio of you "
        + "playing, saved as a WAV) or export the PATTERN (as MIDI, or render the "
        + "sequencer to audio). WAV is the full- quality master; a compressed file "
        + "is smaller for sharing. Your recordings are yours - the app never "
        + "uploads them. Find both doors in My Projects and Recordings.",
        null, null, 0),
      new Lesson("live-playing", 2, "Playing live with confidence",
        "Live Performance mode gives you the biggest pads, your favourite banks "
        + "one tap away, and a lock so a stray touch never opens a menu mid-song. "
        + "Prepare like a professional: build your banks before the day, turn on "
        + "the Low-Latency Profile in Settings, use wired headphones (Bluetooth "
        + "adds delay no app can remove), and rehearse the bank changes, not just "
        + "the beats.",
        null, null, 0),
    };

    /**
     * A linear search that returns the first lesson whose id matches, or null when none does.
     */
    public static Lesson byId(String id) {
        // `equals` is called on the lesson's id, so a null argument simply returns null instead of
        // throwing.
        for (Lesson le : LESSONS) if (le.id.equals(id)) return le;
        return null;
    }

    /** The practice coach rules: tell the player what to do next, using their
     *  practice time and lesson progress. */
    public static String coachAdvice(Prefs prefs) {
        // Only ids present in `LESSONS` count; a done flag stored in prefs for any other id is
        // ignored.
        int done = 0;
        for (Lesson le : LESSONS) if (prefs.lessonDone(le.id)) done++;
        // Integer division rounds down, so 119 seconds of practice reads as 1 minute and anything
        // under 60 reads as 0.
        long min = prefs.practiceSeconds() / 60;
        StringBuilder sb = new StringBuilder();
        // With nothing done, the advice is a fixed string that ignores practice time.
        if (done == 0) return "Start with 'What drum pads are', then play Your First Beat today. "
                + "Ten honest minutes beats an hour of tapping around.";
        // Counts 1 to 4 get beginner-path advice, for example "You have 3 lessons banked and 12
        // minutes of practice".
        if (done < 5) { sb.append("You have ").append(done).append(" lessons banked and ")
                .append(min).append(" minutes of practice. Keep walking the Beginner path "
                + "in order - the drills build on each other."); return sb.toString(); }
        // Counts 5 to 9 fall here, since each earlier branch returns before this one is reached.
        if (done < 10) { sb.append("Strong progress: ").append(done).append(" lessons, ")
                .append(min).append(" practice minutes. This week, rebuild one library "
                + "groove from memory in the Sequencer."); return sb.toString(); }
        // Any count of 10 or more lands here. With 16 lessons defined, that covers 10 to 16
        // lessons done.
        sb.append("You are playing like a producer now: ").append(done).append(" lessons, ")
          .append(min).append(" minutes. Challenge: the tempo drill below at 100 BPM, "
          + "then write a groove in the African Groove Builder and vary it.");
        // This is reached only by the final branch; the earlier branches return their own strings.
        return sb.toString();
    }
}

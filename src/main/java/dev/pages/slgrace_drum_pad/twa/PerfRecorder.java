package dev.pages.slgrace_drum_pad.twa;

import java.util.ArrayList;
import java.util.List;

/**
 * Performance recorder. While recording, every pad strike is timestamped
 * (ms from the recording start). A finished recording can be turned into a {@link Pattern}
 * or into MIDI note events.
 *
 * Time is quantised to a 16th-note grid at the given BPM.
 */
public final class PerfRecorder {

    public static final class Hit {
        public int pad; public float vel; public long atMs;
        public Hit(int pad, float vel, long atMs) { this.pad = pad; this.vel = vel; this.atMs = atMs; }
    }

    private final List<Hit> hits = new ArrayList<>();
    private long startNanos;
    private volatile boolean recording;

    /** The most recently finished recording. */
    public static volatile List<Hit> LAST = new ArrayList<>();
    public static volatile float LAST_BPM = 100f;

    public void start() { synchronized (hits) { hits.clear(); } startNanos = System.nanoTime(); recording = true; }

    /** Stops recording, caches the result in {@link #LAST} and returns it. */
    public List<Hit> stop() { recording = false; synchronized (hits) { LAST = new ArrayList<>(hits); } return LAST; }

    public boolean isRecording() { return recording; }
    public int count() { return hits.size(); }

    /** Records a hit at the current time if recording is active. */
    public void onHit(int pad, float vel) {
        if (!recording) return;
        // Elapsed time comes from System.nanoTime, so wall-clock changes during a take do not
        // shift hit times.
        long ms = (System.nanoTime() - startNanos) / 1_000_000L;
        synchronized (hits) { hits.add(new Hit(pad, vel, ms)); }
    }

    /**
     * Hits are appended in arrival order, so the last one carries the latest timestamp and gives
     * the take's length.
     */
    public long durationMs() { return hits.isEmpty() ? 0 : hits.get(hits.size() - 1).atMs; }

    /** Builds a Pattern snapped to 16th notes at the given BPM, using the bank's pad styling. */
    public static Pattern toPattern(List<Hit> hits, Store.Bank bank, float bpm, String name) {
        Pattern p = new Pattern();
        p.name = name; p.genre = "From my playing"; p.bpm = bpm;
        // Length of one 16th note in ms; at 120 BPM this is 60000 / 120 / 4 = 125.
        double sixteenth = 60000.0 / bpm / 4.0;
        long durMs = hits.isEmpty() ? 0 : hits.get(hits.size() - 1).atMs;
        // Adds one 16th so the final hit still falls inside the grid, then clamps to 16..64 steps.
        // At 120 BPM with the last hit at 2000 ms, (2000 + 125) / 125 = 17 steps.
        int steps = (int) Math.max(16, Math.min(64, Math.ceil((durMs + sixteenth) / sixteenth)));
        // Rounds up to a whole bar of 16, so 17 becomes 32.
        steps = ((steps + 15) / 16) * 16;
        if (steps > 64) steps = 64;
        p.steps = steps;

        boolean[] used = new boolean[16];
        for (Hit h : hits) if (h.pad >= 0 && h.pad < 16) used[h.pad] = true;
        List<Pattern.Lane> lanes = new ArrayList<>();
        Pattern.Lane[] byPad = new Pattern.Lane[16];
        for (int i = 0; i < 16; i++) {
            if (!used[i]) continue;
            Pattern.Lane l = new Pattern.Lane();
            Store.PadCfg pc = bank.pads[i];
            l.ref = pc.ref; l.label = pc.label; l.length = steps;
            byPad[i] = l;
            lanes.add(l);
        }
        for (Hit h : hits) {
            if (h.pad < 0 || h.pad >= 16) continue;
            Pattern.Lane l = byPad[h.pad];
            if (l == null) continue;
            // Snaps to the nearest 16th. At 125 ms per step, a hit at 130 ms lands on step 1. Hits
            // that round past the last step are dropped.
            int st = (int) Math.round(h.atMs / sixteenth);
            if (st >= 0 && st < steps) {
                l.steps[st].on = true;
                // Velocity is kept in 0.1..1, so a very soft hit still produces an audible step.
                l.steps[st].vel = Math.max(0.1f, Math.min(1f, h.vel));
            }
        }
        p.lanes = lanes.toArray(new Pattern.Lane[0]);
        return p;
    }

    /** MIDI notes for the recording at the given BPM (480 ticks per quarter note). */
    public static List<MidiFile.Ev> toMidi(List<Hit> hits, float bpm) {
        List<MidiFile.Ev> ev = new ArrayList<>();
        // One tick at 480 per quarter note. At 120 BPM this is 500 / 480 ≈ 1.04 ms, so a hit at
        // 1000 ms truncates to tick 960.
        double tickMs = 60000.0 / bpm / MidiFile.PPQ;
        for (Hit h : hits) {
            long tick = (long) (h.atMs / tickMs);
            // Velocity is scaled to 1..127. It never reaches 0, which a MIDI note-on treats as a
            // note-off.
            ev.add(new MidiFile.Ev(tick, MidiFile.noteForPad(h.pad),
                    Math.max(1, Math.min(127, (int) (h.vel * 127)))));
        }
        return ev;
    }
}

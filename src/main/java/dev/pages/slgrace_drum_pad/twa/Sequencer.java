package dev.pages.slgrace_drum_pad.twa;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The pattern player. Each playback runs on its own thread, which times every hit from the
 * playback's start on System.nanoTime, so a late wake-up never pushes the later steps back.
 * A step is a sixteenth note; each lane plays its own first {@code length} steps, so lanes of
 * other lengths drift against the pattern (polyrhythm).
 */
public final class Sequencer {

    /** Where playback goes. Every call comes from the player's own thread. */
    public interface Resolver {
        void fire(String ref, float vel);
        /** step: the pattern step now starting; n: the passes completed before it. */
        void onStep(int step, int n);
        /** n: the passes completed, this one included. */
        void onPatternEnd(int n);
    }

    /** Humanise 1 spreads a hit's time by up to a fifth of a step and its velocity by 25%. */
    private static final double HUMAN_TIME = 0.2;
    private static final float HUMAN_VEL = 0.25f;

    private volatile Resolver resolver;
    private volatile float bpmOverride;
    /** The thread of the playback in progress; a player that is no longer this thread ends. */
    private volatile Thread player;
    /** Players sleep on this, so stop() wakes them at once. */
    private final Object clock = new Object();

    /** One thing due at a time, in ns after the playback started. */
    private static final class Ev {
        final double at; final Runnable run;
        Ev(double at, Runnable run) { this.at = at; this.run = run; }
    }

    public void setResolver(Resolver r) { resolver = r; }

    /** A tempo above 0 replaces the pattern's; 0 returns to it. */
    public void setBpmOverride(float bpm) { bpmOverride = bpm; }

    public boolean isPlaying() { return player != null; }

    /** Loops p from its first step until stop(). */
    public void play(Pattern p) { playChain(new Pattern[]{p}, new int[]{1}); }

    /** Plays pats[i] reps[i] times each, in order, round and round until stop(). */
    public synchronized void playChain(Pattern[] pats, int[] reps) {
        stop();
        Thread t = new Thread(() -> run(pats, reps), "Sequencer");
        player = t;
        t.start();
    }

    public synchronized void stop() {
        Thread t = player;
        if (t == null) return;
        player = null;
        synchronized (clock) { clock.notifyAll(); }
        // Waits for the player to leave, so no hit of this playback lands after stop returns.
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void run(Pattern[] pats, int[] reps) {
        Thread me = Thread.currentThread();
        Random rnd = new Random();
        long start = System.nanoTime();
        // Hits can fall before their step (nudge, flam, humanise), so each step is queued while
        // the one before it sounds; the stable sort keeps queue order among equal times.
        List<Ev> due = new ArrayList<>();
        double stepAt = 0;
        int sec = 0, rep = 0, step = 0, passes = 0;
        long tick = 0;   // steps since the section began; each lane counts its own steps from it
        while (true) {
            Pattern p = pats[sec];
            // The tempo is read as each step is queued, so a change reaches the next one queued.
            float o = bpmOverride;
            double len = 60e9 / (o > 0 ? o : p.bpm) / 4;
            final int st = step, done = passes;
            due.add(new Ev(stepAt, () -> resolver.onStep(st, done)));
            for (Pattern.Lane ln : p.lanes) {
                Pattern.Step s = ln.steps[(int) (tick % ln.length)];
                if (!s.on || rnd.nextInt(100) >= s.prob) continue;
                // Swing delays the off-beat sixteenths; nudge is a percent of a step either way.
                double at = stepAt + (step % 2 == 1 ? p.swing * len : 0) + s.nudge / 100.0 * len
                        + (rnd.nextDouble() * 2 - 1) * p.humanise * HUMAN_TIME * len;
                float vel = Math.min(1f, s.vel * (1 + (rnd.nextFloat() * 2 - 1) * p.humanise * HUMAN_VEL));
                String ref = ln.ref;
                // The flam's grace hit comes an eighth of a step early, at half the velocity.
                if (s.flam) due.add(new Ev(at - len / 8, () -> resolver.fire(ref, vel * 0.5f)));
                int r = Math.max(1, s.ratchet);
                for (int i = 0; i < r; i++) due.add(new Ev(at + i * len / r, () -> resolver.fire(ref, vel)));
            }
            double queued = stepAt;
            stepAt += len;
            tick++;
            if (++step >= p.steps) {
                step = 0;
                final int n = ++passes;
                due.add(new Ev(stepAt, () -> resolver.onPatternEnd(n)));
                if (++rep >= reps[sec]) {
                    rep = 0;
                    sec = (sec + 1) % pats.length;
                    // A new section starts its lanes from their first steps; a lone pattern
                    // keeps them drifting from pass to pass.
                    if (pats.length > 1) tick = 0;
                }
            }
            // Plays what falls before the queued step, then waits for that step to start.
            due.sort(Comparator.comparingDouble(e -> e.at));
            while (!due.isEmpty() && due.get(0).at < queued) {
                Ev e = due.remove(0);
                if (!waitUntil(me, start + (long) e.at)) return;
                e.run.run();
            }
            if (!waitUntil(me, start + (long) queued)) return;
        }
    }

    /** Sleeps until the clock reads at; false once this player has been stopped. */
    private boolean waitUntil(Thread me, long at) {
        synchronized (clock) {
            long left;
            while (player == me && (left = at - System.nanoTime()) > 0) {
                try { clock.wait(left / 1_000_000, (int) (left % 1_000_000)); }
                catch (InterruptedException e) { return false; }
            }
        }
        return player == me;
    }
}

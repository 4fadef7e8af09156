package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Beat Sequencer's playback, then the player's rules, timed against the real clock. */
public class SequencerTest extends RobolectricCase {

    /** How far a hit may stray on a slow machine, in ms. */
    private static final long SLACK = 35;

    /** Keeps each fired ref and when it fired. */
    private static final class Log implements Sequencer.Resolver {
        final List<String> refs = Collections.synchronizedList(new ArrayList<>());
        final List<Long> at = Collections.synchronizedList(new ArrayList<>());
        public synchronized void fire(String ref, float vel) { at.add(System.nanoTime()); refs.add(ref); }
        public void onStep(int step, int n) {}
        public void onPatternEnd(int n) {}
        int count(String ref) { return Collections.frequency(refs, ref); }
        /** ref's hits in ms after the first hit of all; read once the player has stopped. */
        List<Long> ms(String ref) {
            List<Long> out = new ArrayList<>();
            for (int i = 0; i < refs.size(); i++)
                if (refs.get(i).equals(ref)) out.add((at.get(i) - at.get(0)) / 1_000_000L);
            return out;
        }
    }

    /** Lanes written "ref:x.x.", one character a step, x on; humanise off. */
    private static Pattern pat(float bpm, int steps, String... lanes) {
        Pattern p = new Pattern();
        p.bpm = bpm; p.steps = steps; p.humanise = 0;
        p.lanes = new Pattern.Lane[lanes.length];
        for (int i = 0; i < lanes.length; i++) {
            String[] a = lanes[i].split(":");
            Pattern.Lane l = new Pattern.Lane();
            l.ref = a[0]; l.length = a[1].length();
            for (int s = 0; s < l.length; s++) l.steps[s].on = a[1].charAt(s) == 'x';
            p.lanes[i] = l;
        }
        return p;
    }

    /**
     * "ref@ms": each ref's hits in turn at those times. The clock only ever runs late, so all
     * hits may lag together; they may stray from each other by SLACK at most.
     */
    private static void onTime(Log log, String... want) {
        Map<String, Integer> seen = new HashMap<>();
        long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
        for (String w : want) {
            String ref = w.split("@")[0];
            List<Long> got = log.ms(ref);
            int k = seen.merge(ref, 1, Integer::sum) - 1;
            assertTrue(w + " never came: " + got, k < got.size());
            long d = got.get(k) - Long.parseLong(w.split("@")[1]);
            lo = Math.min(lo, d); hi = Math.max(hi, d);
        }
        assertTrue(Arrays.toString(want) + " off by " + lo + ".." + hi + " ms", hi - lo <= SLACK);
    }

    private interface Attempt { void run() throws Exception; }

    /** A busy machine can stall one hit; a timing rule must hold in one of three tries. */
    private static void tries(Attempt a) throws Exception {
        for (int i = 1; ; i++) {
            try { a.run(); return; } catch (AssertionError e) { if (i == 3) throw e; }
        }
    }

    @Test public void placedStepsPlayInOrderThroughTheEngine() throws Exception {
        SequencerActivity a = Robolectric.buildActivity(SequencerActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) views(a.getWindow().getDecorView(), HorizontalScrollView.class).get(0).getChildAt(0);
        // Rows are Kick, Snare, Hat ...; child 0 is the lane's label, then one cell a step.
        ((ViewGroup) grid.getChildAt(2)).getChildAt(1).performClick();   // Hat on step 0
        ((ViewGroup) grid.getChildAt(0)).getChildAt(3).performClick();   // Kick on step 2
        ((ViewGroup) grid.getChildAt(1)).getChildAt(5).performClick();   // Snare on step 4
        BaseActivity.PERF.start();
        click(a, "Play");
        assertTrue("the placed steps sound", waitFor(() -> BaseActivity.PERF.count() >= 3, 5000));
        List<PerfRecorder.Hit> hits = BaseActivity.PERF.stop();
        assertEquals(Arrays.asList(2, 0, 1), Arrays.asList(hits.get(0).pad, hits.get(1).pad, hits.get(2).pad));
        ViewGroup kicks = (ViewGroup) grid.getChildAt(0);
        int lit = 0;
        for (int s = 1; s < kicks.getChildCount(); s++) {
            GradientDrawable g = (GradientDrawable) kicks.getChildAt(s).getBackground();
            if (g.getColor().getDefaultColor() == 0xFFFFFFFF) lit++;
        }
        assertEquals("the playing column lights", 1, lit);
        click(a, "Stop");
        BaseActivity.PERF.start();
        Thread.sleep(700);
        assertEquals("Stop silences it", 0, BaseActivity.PERF.count());
    }

    /** Plays p until `until` holds, then stops and gives what fired. */
    private static Log play(Pattern p, java.util.function.Predicate<Log> until) throws Exception {
        Sequencer seq = new Sequencer();
        Log log = new Log();
        seq.setResolver(log);
        seq.play(p);
        assertTrue(waitFor(() -> until.test(log), 5000));
        seq.stop();
        return log;
    }

    @Test public void lanesDriftAndStepsKeepProbabilityAndRatchets() throws Exception {
        // 100 BPM, 150 ms a step: a 4-step bar against a 3-step lane.
        Pattern p = pat(100, 4, "a:x...", "b:x..", "never:x...", "r:..x.");
        p.lanes[2].steps[0].prob = 0;
        p.lanes[3].steps[2].ratchet = 3;
        tries(() -> {
            Log log = play(p, l -> l.count("a") >= 3);
            assertEquals(0, log.count("never"));
            onTime(log, "a@0", "a@600", "a@1200", "b@0", "b@450", "b@900",
                    "r@300", "r@350", "r@400", "r@900", "r@950", "r@1000");
        });
    }

    @Test public void swingNudgeAndTempoOverrideMoveHits() throws Exception {
        Pattern p = pat(100, 4, "a:xx..", "early:..x.", "late:..x.", "flam:...x");
        p.swing = 0.5f;
        p.lanes[1].steps[2].nudge = -40;
        p.lanes[2].steps[2].nudge = 40;
        p.lanes[3].steps[3].flam = true;
        // The off-beat steps come half a step late; step 2's hits 40% of a step either side; a
        // flam's grace hit an eighth of a step before its hit.
        tries(() -> onTime(play(p, l -> l.count("a") >= 4),
                "a@0", "a@225", "a@600", "a@825", "early@240", "late@360", "flam@506", "flam@525"));

        tries(() -> {
            Sequencer seq = new Sequencer();
            Log log = new Log();
            seq.setResolver(log);
            seq.setBpmOverride(50);
            seq.play(pat(100, 4, "t:xxxx"));
            assertTrue(waitFor(() -> log.refs.size() >= 3, 5000));
            seq.setBpmOverride(0);
            assertTrue(waitFor(() -> log.refs.size() >= 8, 5000));
            seq.stop();
            // Set after the third hit, the pattern's tempo comes back from the fifth step on:
            // each step is queued while the one before it sounds.
            onTime(log, "t@0", "t@300", "t@600", "t@900", "t@1200", "t@1350", "t@1500", "t@1650");
        });
    }

    @Test public void chainPlaysInOrderAndStopEndsPlayback() throws Exception {
        Sequencer seq = new Sequencer();
        seq.stop();                                    // harmless when nothing plays
        assertFalse(seq.isPlaying());
        Log log = new Log();
        seq.setResolver(log);
        seq.playChain(new Pattern[]{pat(200, 2, "a:x."), pat(200, 2, "b:x.")}, new int[]{1, 2});
        assertTrue(seq.isPlaying());
        assertTrue(waitFor(() -> log.refs.size() >= 7, 5000));
        assertEquals(Arrays.asList("a", "b", "b", "a", "b", "b", "a"), new ArrayList<>(log.refs).subList(0, 7));

        // play() replaces the chain; a 500 ms step shows that stop() wakes the player at once.
        seq.play(pat(30, 1, "c:x"));
        int from = log.refs.size();
        assertTrue(waitFor(() -> log.count("c") >= 1, 5000));
        long t0 = System.nanoTime();
        seq.stop();
        assertTrue("stop is prompt", System.nanoTime() - t0 < 250_000_000L);
        assertFalse(seq.isPlaying());
        int n = log.refs.size();
        assertEquals(Collections.nCopies(n - from, "c"), new ArrayList<>(log.refs).subList(from, n));
        Thread.sleep(700);
        assertEquals("nothing fires after stop", n, log.refs.size());
        seq.stop();
    }
}

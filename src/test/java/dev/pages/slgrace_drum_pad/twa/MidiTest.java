/*
 * Tests MIDI Setup and the stored note-to-pad map. The screen lists sixteen rows pairing the
 * GM_MAP notes with pads 1 to 16, and a row's Change button moves its note to the next pad, with
 * pad 16 going to Off. MidiController.plugIn exposes a named device for the screen to connect to.
 * After that, note-on messages reach BaseActivity.PERF as hits, and clock bytes drive the tempo
 * reading. Prefs stores only the entries that differ from the defaults.
 */
package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MidiController;

public class MidiTest extends RobolectricCase {

    /**
     * The default note for each pad: index i is pad i+1 on screen, so 36 is pad 1 and 57 is pad
     * 16.
     */
    private static final int[] GM_MAP = {36, 38, 42, 46, 39, 49, 50, 45, 70, 56, 35, 37, 51, 40, 52, 57};

    @Test public void midiSetupListsTheDrumMapAndChangeMovesANoteOn() {
        Activity a = Robolectric.buildActivity(MidiActivity.class).setup().get();
        List<String> rows = new ArrayList<>();
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().startsWith("Note ")) rows.add(t.getText().toString());
        List<String> want = new ArrayList<>();
        for (int i = 0; i < 16; i++) want.add("Note " + GM_MAP[i] + "  ->  " + (i + 1));
        assertEquals(want, rows);

        // Pressing Change once moves 36 from pad 1 to pad 2; pressing it on the last pad turns the
        // note Off.
        change(a, "Note 36  ->  1");
        view(a, "Note 36  ->  2");
        change(a, "Note 57  ->  16");
        view(a, "Note 57  ->  Off");
    }

    @Test public void aControllersNotesStrikeTheirMappedPads() throws Exception {
        MidiController pads = MidiController.plugIn("Pad Controller");
        Activity a = connect();
        change(a, "Note 57  ->  16");
        BaseActivity.PERF.start();
        // 0x99 is a note-on on channel 10, the General MIDI drum channel. Note 38 defaults to the
        // second pad, which PerfRecorder reports as index 1. Note 57 was just switched Off, so it
        // must leave no hit.
        pads.send((byte) 0x99, (byte) 38, (byte) 100);
        pads.send((byte) 0x99, (byte) 57, (byte) 100);
        List<PerfRecorder.Hit> hits = BaseActivity.PERF.stop();
        assertEquals(1, hits.size());
        assertEquals(1, hits.get(0).pad);
        // Velocity 100 is scaled by 127, giving about 0.787.
        assertEquals(100 / 127f, hits.get(0).vel, 1e-4f);
    }

    @Test public void aControllersClockSetsTheTempo() throws Exception {
        MidiController pads = MidiController.plugIn("Pad Controller");
        Activity a = connect();
        // A steady clock, 24 pulses a beat at 120 BPM, each spun out to its due time, until MIDI
        // Setup reads about 120 (as a player waits before taking it), for at most four beats.
        TextView clock = view(a, "MIDI clock");
        // At 120 BPM each pulse is 500 ms / 24, about 20.8 ms. due grows by that fixed step, so
        // lateness never carries over into later pulses.
        long due = System.nanoTime();
        // 96 pulses make four beats; the loop stops early once the label ends with "about 120".
        for (int i = 0; i < 96 && !clock.getText().toString().endsWith("about 120"); i++) {
            // Sleeps until about a millisecond before due, then spins for the rest, for tighter
            // pulse timing than sleep alone gives.
            Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000 - 1));
            while (System.nanoTime() < due) Thread.onSpinWait();
            pads.send((byte) 0xF8);
            due += 500_000_000L / 24;
        }
        view(a, "Use the clock tempo").performClick();
        assertEquals(120f, new Prefs(a).bpm(), 0f);
    }

    @Test public void theStoredMapOverridesTheDefaultsAndKeepsOnlyChanges() {
        Context c = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(c);
        assertEquals(1, p.midiPadFor(38));
        // Note 60 has no default pad, so the answer is -1, unmapped.
        assertEquals(-1, p.midiPadFor(60));
        p.setMidiPad(38, 5);
        p.setMidiPad(36, -1);
        assertEquals(5, p.midiPadFor(38));
        assertEquals(-1, p.midiPadFor(36));
        assertEquals(2, p.midiPadFor(42));
        // Back on its default pad, 38's entry is dropped; 36's Off stays stored.
        p.setMidiPad(38, 1);
        assertEquals(1, p.midiPadFor(38));
        // The map is stored under midi_map as note:pad text; here the only entry is the Off
        // override for 36.
        assertEquals("36:-1", c.getSharedPreferences("slgrace_drum_pad", 0).getString("midi_map", ""));
    }

    /** Opens MIDI Setup and taps the plugged controller's button. */
    private static Activity connect() {
        // Connecting needs the screen open first, so the device button exists and its Connected.
        // reply can be seen.
        Activity a = Robolectric.buildActivity(MidiActivity.class).setup().get();
        view(a, "Pad Controller").performClick();
        idle();
        view(a, "Connected.");
        return a;
    }

    /** Taps the Change button on the mapping row showing this text. */
    private static void change(Activity a, String row) {
        ((ViewGroup) view(a, row).getParent()).getChildAt(1).performClick();
    }

}

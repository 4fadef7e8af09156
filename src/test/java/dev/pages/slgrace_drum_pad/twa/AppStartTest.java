/*
 * Start-up smoke tests. The home screen's line names the kit, family and mode in hand, and each of
 * the thirteen menu labels starts its own activity. Touching the first pad of PlayActivity puts
 * audible samples on AudioDevice.
 */
package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.AudioDevice;

/** The app starts, shows its home menu, routes to every screen and sounds a pad. */
public class AppStartTest extends RobolectricCase {

    @Test public void homeMenuShowsWhatIsInHandAndOpensEveryScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("In hand: Starter Kit  \u00b7  Starter Kit family  \u00b7  Beginner mode",
                view(a, "In hand").getText().toString());
        String[] labels = {"PLAY PADS", "LIVE PERFORMANCE", "Beat Sequencer", "African Groove Builder",
                "Sound Library", "FX Rack", "Mixer", "My Projects", "Learning Academy", "MIDI Setup",
                "Premium", "Settings", "About"};
        Class<?>[] screens = {PlayActivity.class, LiveActivity.class, SequencerActivity.class,
                GrooveActivity.class, LibraryActivity.class, FxActivity.class, MixerActivity.class,
                ProjectsActivity.class, LearnActivity.class, MidiActivity.class, PremiumActivity.class,
                SettingsActivity.class, AboutActivity.class};
        // labels and screens are parallel arrays, so the i-th label must start the i-th class.
        // getNextStartedActivity consumes each intent, so every click is checked on its own.
        for (int i = 0; i < labels.length; i++) {
            click(a, labels[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(labels[i], screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test public void padOneOfTheBankInHandSounds() throws Exception {
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class).setup().get();
        // Drops anything written during setup, so only the pad's output is judged.
        AudioDevice.clear();
        LinearLayout firstRow = (LinearLayout) view(a, "Kick").getParent();
        // The pad is the first child of the row that holds the Kick label; a single ACTION_DOWN at
        // (5,5) strikes it.
        firstRow.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Playback happens off the test thread, so this polls for up to 3000 ms for any sample
        // whose magnitude exceeds 2000.
        assertTrue("pad 1 is heard", waitFor(() -> {
            for (short s : AudioDevice.written()) if (Math.abs(s) > 2000) return true;
            return false;
        }, 3000));
    }
}

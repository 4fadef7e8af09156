/*
 * Drives each screen by the labels on its controls and checks the outcome in Session, Prefs,
 * Store, PerfRecorder or the engine's synth fields. BaseActivity.PERF counts strikes between start
 * and stop, so sounds that play on other threads can be awaited with waitFor. drag finds a slider
 * as the view right after its label in the same parent, and answer fills in and confirms the
 * latest text dialog. later moves the paused main looper's clock forward, so delayed posts run
 * without real waiting. Real sleeps are kept only where the app measures wall-clock time, as in
 * tap tempo, the echo drill and the tempo challenge.
 */
package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a screen for the jobs of Play, Live, Sequencer editing, Groove, FX, Mixer, Projects,
 *  Learning and Settings, each through the screen's own controls. */
public class ScreensTest extends RobolectricCase {

    /** Moves the slider under a label as a finger would. */
    private static void drag(TextView label, int progress) {
        // setProgress from code tells the listener that the user did not make the change, so the
        // listener is also called with fromUser true, as a finger would do.
        SeekBar bar = bar(label);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** The slider under a label. */
    private static SeekBar bar(TextView label) {
        // Relies on each slider sitting right after its label in the same parent; any other layout
        // makes this cast fail.
        ViewGroup parent = (ViewGroup) label.getParent();
        return (SeekBar) parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Fills the first EditText in the latest dialog, then confirms and runs the posts that the
     * confirmation queues.
     */
    private static void answer(String text) {
        EditText in = views(dialog().getWindow().getDecorView(), EditText.class).get(0);
        in.setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }


    /**
     * Unlike idle(), which runs only what is due now, this moves the main looper's clock forward
     * by ms and runs every post that falls due in that time.
     */
    private static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void playPads() {
        // Velocity mode 0 is the fixed mode (Settings' "Fixed" sets it), so the Kick strike is
        // expected at 0.85 whatever the touch.
        new Prefs(org.robolectric.RuntimeEnvironment.getApplication()).setVelocityMode(0);
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class).setup().get();
        BaseActivity.PERF.start();
        touch(view(a, "Kick"), MotionEvent.ACTION_DOWN);
        Session.bank.pads[1].mode = Store.MODE_LOOP;
        touch(view(a, "Snare"), MotionEvent.ACTION_DOWN);   // starts the loop
        touch(view(a, "Snare"), MotionEvent.ACTION_DOWN);   // stops it, strikes nothing
        List<PerfRecorder.Hit> hits = BaseActivity.PERF.stop();
        // Only two strikes: the Kick and the loop's start; the second Snare touch stops the loop
        // without a strike.
        assertEquals(2, hits.size());
        assertEquals(0.85f, hits.get(0).vel, 0.001f);
        assertEquals(1, hits.get(1).pad);

        // The button shows the current layout; one click changes it to 4x3 and the label follows.
        click(a, "Layout 4 x 4");
        assertEquals("4x3", new Prefs(a).layout());
        assertNotNull(view(a, "Layout 4 x 3"));
        click(a, "Bank >");
        assertEquals("Afrobeat", Session.bank.name);
        // In edit mode a pad touch opens a name prompt instead of playing. Saving stores the pack
        // bank as a user bank with the id "pack_afrobeat".
        click(a, "Edit pads");
        touch(view(a, "Kick"), MotionEvent.ACTION_DOWN);
        answer("Boom");
        Store.Bank saved = new Store(a).userBanks().get(0);
        assertEquals("pack_afrobeat", saved.id);
        assertEquals("Boom", saved.pads[0].label);
        click(a, "Done editing");
        // Locking disables the editing and bank buttons.
        click(a, "Lock");
        assertFalse(view(a, "Edit pads").isEnabled());
        assertFalse(view(a, "Bank >").isEnabled());
        click(a, "Stop all");
    }

    @Test public void livePerformance() throws Exception {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        BaseActivity.PERF.start();
        touch(view(a, "Kick"), MotionEvent.ACTION_DOWN);
        assertEquals(1, BaseActivity.PERF.count());
        // The tempo starts at 100, so one press must show 101.
        click(a, "BPM +");
        assertNotNull(view(a, "Tempo 101 BPM"));
        // Three taps 400 ms apart: 60000/400 is 150 BPM; the tolerance of 20 covers the time the
        // clicks take.
        for (int i = 0; i < 3; i++) { click(a, "Tap tempo"); Thread.sleep(i < 2 ? 400 : 0); }
        assertEquals(150, new Prefs(a).bpm(), 20);
        // Tapping a pattern's name starts it and tapping it again stops it; the pattern strikes
        // pads on another thread, hence the wait.
        click(a, "Afrobeat Classic");
        assertNotNull(view(a, "Playing: Afrobeat Classic"));
        assertTrue("the pattern sounds", waitFor(() -> BaseActivity.PERF.count() > 2, 3000));
        click(a, "Afrobeat Classic");
        assertEquals(null, view(a, "Playing: "));
        click(a, "Afrobeat Classic");
        click(a, "Stop all sound");                           // the pattern stops with the sound
        assertEquals(null, view(a, "Playing: "));
        // After "Stop all sound" the count must not grow during 700 ms of real time.
        int heard = BaseActivity.PERF.count();
        Thread.sleep(700);
        assertEquals(heard, BaseActivity.PERF.count());
        // Turning the filter sweep on sets the cutoff to exactly 0.22.
        click(a, "Filter sweep: off");
        assertEquals(0.22f, a.engine.synth.fxFilterCutoff, 0f);
        // Holding TAPE STOP lowers tapeFactor over time; releasing is the ACTION_UP touch.
        touch(view(a, "TAPE STOP"), MotionEvent.ACTION_DOWN);
        assertTrue(waitFor(() -> a.engine.synth.tapeFactor < 0.5f, 3000));
        touch(view(a, "TAPE STOP"), MotionEvent.ACTION_UP);
        // A long press locks the screen: tempo controls go dead while "Stop all sound" stays
        // usable.
        view(a, "Hold to lock").performLongClick();
        assertFalse(view(a, "BPM +").isEnabled());
        assertTrue(view(a, "Stop all sound").isEnabled());
    }

    /**
     * Reads the screen's private current pattern by reflection.
     */
    private static Pattern cur(SequencerActivity a) throws Exception {
        java.lang.reflect.Field f = SequencerActivity.class.getDeclaredField("cur");
        f.setAccessible(true);
        return (Pattern) f.get(a);
    }

    @Test public void sequencerEditing() throws Exception {
        // In pro mode a step tap also opens the step editor.
        new Prefs(org.robolectric.RuntimeEnvironment.getApplication()).setProMode(true);
        org.robolectric.android.controller.ActivityController<SequencerActivity> c =
                Robolectric.buildActivity(SequencerActivity.class).setup();
        SequencerActivity a = c.get();
        ((ViewGroup) view(a, "Kick").getParent()).getChildAt(1).performClick();
        // Child 1 of the Kick row, clicked above, is step 1; child 0 is the lane's label.
        assertTrue(cur(a).lanes[0].steps[0].on);
        assertNotNull("pro mode opens the step editor", view(a, "STEP EDITOR - Kick, step 1"));
        click(a, "Undo");
        assertFalse(cur(a).lanes[0].steps[0].on);
        click(a, "Redo");
        assertTrue(cur(a).lanes[0].steps[0].on);
        // The steps button moves the pattern from 16 to 32 steps.
        click(a, "Steps: 16");
        assertEquals(32, cur(a).steps);
        view(a, "Kick").performLongClick();
        idle();
        shadowOf(dialog()).clickOnItem(2);                    // lane length +1
        // The Kick lane's length goes from 16 to 17.
        assertEquals(17, cur(a).lanes[0].length);
        int lanes = cur(a).lanes.length;
        click(a, "Add lane");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(lanes + 1, cur(a).lanes.length);
        ViewGroup grid = (ViewGroup) view(a, "Kick").getParent().getParent();
        ViewGroup last = (ViewGroup) grid.getChildAt(grid.getChildCount() - 1);
        last.getChildAt(1).performClick();                    // a step on the new last lane, selected
        last.getChildAt(0).performLongClick();
        idle();
        shadowOf(dialog()).clickOnItem(5);                    // delete that lane
        assertEquals(lanes, cur(a).lanes.length);
        // The step editor was open on a step of the deleted lane; it closes with the lane.
        assertEquals(null, view(a, "Hear this step"));
        click(a, "Arrange pads");
        // Variation renames the pattern with the suffix "(variation)".
        click(a, "Variation");
        assertTrue(cur(a).name.endsWith("(variation)"));
        click(a, "Save");
        answer("Groove one");
        assertEquals("Groove one", new Store(a).userPatterns().get(0).name);
        click(a, "New");
        assertEquals("My pattern", cur(a).name);
        click(a, "Load");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Groove one", cur(a).name);
        // Added twice, so the chain has two sections.
        click(a, "Add current pattern to chain");
        click(a, "Add current pattern to chain");
        click(a, "Play chain");
        assertNotNull(view(a, "Chain playing: 2 sections."));
        // Pausing writes the current pattern to the recovery slot.
        c.pause();
        assertEquals("Groove one", new JSONObject(new Prefs(a).recoveryProject()).getString("name"));
    }

    @Test public void grooveBuilder() throws Exception {
        GrooveActivity a = Robolectric.buildActivity(GrooveActivity.class).setup().get();
        BaseActivity.PERF.start();
        click(a, "BUILD MY GROOVE");
        // The built groove sounds on another thread; more than one strike must be counted within 3
        // seconds.
        assertTrue("the built groove plays", waitFor(() -> BaseActivity.PERF.count() > 1, 3000));
        click(a, "Suggest grooves for me");
        // The suggestion text is the view that starts with a bullet, and it names the genre whose
        // rules produced it.
        assertTrue(view(a, "\u2022 ").getText().toString().contains("Generated from Amapiano rules"));
        click(a, "Open in Sequencer");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SequencerActivity.class.getName(), open.getComponent().getClassName());
        // The Sequencer is opened with the id of the pattern just saved as a user pattern.
        assertEquals(open.getStringExtra("pattern_id"), new Store(a).userPatterns().get(0).id);
        click(a, "Preview");
        click(a, "Stop preview");
        click(a, "Choose genre");
        shadowOf(dialog()).clickOnItem(6);                    // Trap has no rules of its own
        click(a, "Suggest grooves for me");
        // The genre chosen has no rules of its own, so the suggestion comes from Highlife's.
        assertTrue(view(a, "\u2022 ").getText().toString().contains("Generated from Highlife rules"));
        click(a, "Stop preview");
    }

    /** The row of buttons on the card whose title starts with the given text. */
    private static ViewGroup actions(android.app.Activity a, String title) {
        // Each card holds its title and, at child 2 of the same parent, the row of buttons.
        return (ViewGroup) ((ViewGroup) view(a, title).getParent()).getChildAt(2);
    }

    @Test public void soundLibraryPacksAndBanks() {
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        BaseActivity.PERF.start();
        actions(a, "Afrobeat").getChildAt(0).performClick();    // Use this bank
        assertEquals("pack:afrobeat", Session.bankSource);
        actions(a, "Afrobeat").getChildAt(1).performClick();    // Hear a pad
        assertEquals(1, BaseActivity.PERF.count());
        // Copies the bank in hand to a user bank named "Afrobeat (my bank)".
        click(a, "New bank from the bank in hand");
        // On a user bank's card the second button opens a name prompt; the answer renames it to
        // "Lagos".
        actions(a, "Afrobeat (my bank)").getChildAt(1).performClick();
        answer("Lagos");
        actions(a, "Lagos").getChildAt(2).performClick();       // Duplicate
        actions(a, "Lagos").getChildAt(3).performClick();       // Export
        // Export shares through a chooser; the wrapped intent carries the file as a content URI.
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The exported file is named after the bank with ".drumpad-bank.json".
        assertTrue(new File(new Store(a).exportsDir(), "Lagos.drumpad-bank.json").exists());
        actions(a, "Lagos copy").getChildAt(0).performClick();  // Use
        assertEquals("Lagos copy", Session.bank.name);
        actions(a, "Lagos").getChildAt(4).performClick();       // Delete, then confirm
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Store.Bank> left = new Store(a).userBanks();
        // Only the copy is left, and it kept its own name.
        assertEquals(1, left.size());
        assertEquals("Lagos copy", left.get(0).name);

        Store.Bank edited = Store.bankFromPack(PackData.pack("afrobeat"));   // a pack copy, as Edit pads saves it
        edited.name = "Afrobeat mine";
        new Store(a).saveUserBank(edited);
        SampleStore.Sample clap = new SampleStore(a).savePcm(new float[2000], "Clap take", "My Samples", new String[1]);
        LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Duplicating a pack-based user bank, then using the copy, puts the copy in hand.
        actions(lib, "Afrobeat mine").getChildAt(2).performClick();       // Duplicate
        actions(lib, "Afrobeat mine copy").getChildAt(0).performClick();  // Use
        click(lib, "Put on a pad");
        shadowOf(dialog()).clickOnItem(2);
        idle();
        // Putting the sample on pad 2 changes the bank in hand only; the bank it was copied from
        // keeps its own pad.
        for (Store.Bank b : new Store(a).userBanks())                     // only the duplicate has it
            assertEquals(b.name, b.name.equals("Afrobeat mine copy"), ("sample:" + clap.id).equals(b.pads[2].ref));
    }

    @Test public void fxRack() throws Exception {
        FxActivity a = Robolectric.buildActivity(FxActivity.class).setup().get();
        PadSynth s = a.engine.synth;
        // 60 on a percent slider gives 0.6.
        drag(view(a, "Reverb amount %"), 60);
        assertEquals(0.6f, s.fxReverbWet, 0.001f);
        View xy = ((ViewGroup) view(a, "X/Y FILTER PAD").getParent()).getChildAt(
                ((ViewGroup) view(a, "X/Y FILTER PAD").getParent()).indexOfChild(view(a, "X/Y FILTER PAD")) + 1);
        // A touch at a quarter of the width and half the height sets cutoff 0.25 and resonance
        // 0.5.
        xy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy.getWidth() / 4f, xy.getHeight() / 2f, 0));
        assertEquals(0.25f, s.fxFilterCutoff, 0.02f);
        assertEquals(0.5f, s.fxFilterReso, 0.02f);
        // One click moves modulation from off to mode 1.
        click(a, "Modulation: off");
        assertEquals(1, s.fxModMode);
        touch(view(a, "TAPE STOP"), MotionEvent.ACTION_DOWN);
        assertTrue(waitFor(() -> s.tapeFactor < 0.5f, 3000));
        touch(view(a, "TAPE STOP"), MotionEvent.ACTION_UP);
        // 40 on the stutter slider is the 0.4 checked after the preset loads.
        drag(view(a, "Stutter"), 40);
        click(a, "Save preset");
        answer("Dark");
        // Reset restores reverb 0.22 and modulation off.
        click(a, "Reset rack");
        assertEquals(0.22f, s.fxReverbWet, 0f);
        assertEquals(0, s.fxModMode);
        // The new screen works on the same synth, so loading the preset writes back into s.
        a = Robolectric.buildActivity(FxActivity.class).setup().get();
        click(a, "Load preset");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(0.6f, s.fxReverbWet, 0.001f);
        assertEquals(1, s.fxModMode);
        assertEquals(0.4f, s.fxStutter, 0.001f);

        // Stutter holds a slice and plays it again: a short burst comes back two slices on too.
        PadSynth st = new PadSynth();
        st.fxStutter = 0.25f; st.fxReverbWet = 0f;
        // A stutter slice is 0.12 seconds, for example 5292 frames at 44100 Hz.
        int slice = (int) (st.getSampleRate() * 0.12f);
        float[] burst = new float[400];
        for (int i = 0; i < burst.length; i++) burst[i] = (float) Math.sin(i * 0.3) * 0.5f;
        st.hitBuffer(burst, -1, 1f, 1f, false, 0);
        short[] out = new short[8 * slice];
        // Output is interleaved stereo, so 4 x slice frames fill 8 x slice shorts, and short 4 x
        // slice is frame 2 x slice, two slices after the burst.
        st.renderShorts(out, 4 * slice);
        int peak = 0;
        for (int i = 4 * slice; i < 4 * slice + 800; i++) peak = Math.max(peak, Math.abs(out[i]));
        assertTrue("peak " + peak, peak > 1000);

        // A delay time above one second, set on the screen, echoes that late and rendering goes on.
        drag(view(a, "Delay amount %"), 50);
        // The slider reads 40 ms at 0, so 1110 sets 1150 ms.
        drag(view(a, "Delay time (ms)"), 1150 - 40);
        PadSynth dl = new PadSynth();
        dl.fxDelayWet = s.fxDelayWet; dl.fxDelayTimeMs = s.fxDelayTimeMs; dl.fxReverbWet = 0f;
        dl.hitBuffer(burst, -1, 1f, 1f, false, 0);
        // The echo is due 1.15 seconds in; at 44100 Hz that is frame 50715.
        int echoAt = dl.getSampleRate() * 115 / 100, early = 0, echo = 0;
        short[] tail = new short[2 * (echoAt + 1000)];
        dl.renderShorts(tail, echoAt + 1000);
        // From frame 1000, past the 400-frame burst, up to the echo, the output must stay near
        // silent; the 400 frames after the echo must peak above 1000.
        for (int i = 2000; i < 2 * echoAt; i++) early = Math.max(early, Math.abs(tail[i]));
        for (int i = 2 * echoAt; i < 2 * echoAt + 800; i++) echo = Math.max(echo, Math.abs(tail[i]));
        assertTrue("early " + early + ", echo " + echo, early < 50 && echo > 1000);
    }

    @Test public void mixerSavesWithTheBank() throws Exception {
        MixerActivity a = Robolectric.buildActivity(MixerActivity.class).setup().get();
        // 70 on the slider gives a master gain of 0.7; the first "Volume %" slider is channel 0.
        drag(view(a, "Master volume %"), 70);
        assertEquals(0.7f, a.engine.synth.masterGain, 0.001f);
        drag(view(a, "Volume %"), 50);
        assertEquals(0.5f, a.engine.synth.chanGain[0], 0.001f);
        click(a, "Mute");
        assertTrue(a.engine.synth.chanMute[0]);
        a.engine.hit(PackData.sound("snare_live"), 1, 0.9f, 1f, false, 0);
        ProgressBar meter = (ProgressBar) ((ViewGroup) view(a, "MASTER LEVEL").getParent()).getChildAt(
                ((ViewGroup) view(a, "MASTER LEVEL").getParent()).indexOfChild(view(a, "MASTER LEVEL")) + 1);
        // The meter is updated by posts on the main thread; each poll moves the clock 100 ms to
        // let them run.
        assertTrue("the meter moves", waitFor(() -> { later(100); return meter.getProgress() > 0; }, 3000));
        click(a, "SAVE MIX WITH THIS BANK");
        // Clearing the statics drops the bank in hand and the engine, so the values below must
        // come back from the saved bank.
        freshProcess();                                       // the app restarts
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertEquals(0.5f, play.engine.synth.chanGain[0], 0.001f);
        assertTrue(play.engine.synth.chanMute[0]);
        assertEquals(0.7f, play.engine.synth.masterGain, 0.001f);      // the master is kept too
        MixerActivity mixer = Robolectric.buildActivity(MixerActivity.class).setup().get();
        // The slider reads the kept master gain, 0.7, as 70.
        assertEquals(70, bar(view(mixer, "Master volume %")).getProgress());
    }

    @Test public void myProjects() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Pattern lost = PatternData.LIBRARY[0].copy();
        // The recovery slot holds a copy of the first library pattern.
        new Prefs(app).setRecoveryProject(lost.toJson().toString());
        File wav = new File(new Store(app).recordingsDir(), "performance-1.wav");
        // 2048 zero bytes; the player shadow needs media info, 500 ms long, to prepare this path.
        Files.write(wav.toPath(), new byte[2048]);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(wav.getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        PerfRecorder.LAST = java.util.Arrays.asList(new PerfRecorder.Hit(0, 0.9f, 0), new PerfRecorder.Hit(-1, 0.9f, 250),   // -1: a sound on no pad
                new PerfRecorder.Hit(1, 0.8f, 500),
                new PerfRecorder.Hit(4, 0.7f, 520), new PerfRecorder.Hit(2, 0.6f, 520));   // 520 ms: 16 ticks on, two pads at once
        ProjectsActivity a = Robolectric.buildActivity(ProjectsActivity.class).setup().get();

        // Restoring empties the recovery slot and opens the Sequencer on the newly saved pattern.
        click(a, "Restore as a pattern");
        assertEquals("", new Prefs(a).recoveryProject());
        assertEquals(shadowOf(a).getNextStartedActivity().getStringExtra("pattern_id"), new Store(a).userPatterns().get(0).id);
        click(a, "NEW PROJECT FROM WHAT IS IN HAND");
        answer("Set one");
        click(a, "Rename");
        answer("Set two");
        assertNotNull(view(a, "Set two"));
        click(a, "Open");
        assertEquals(SequencerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The recording's card has its buttons at child 2: play, share, delete.
        ViewGroup rec = (ViewGroup) ((ViewGroup) view(a, "performance-1.wav").getParent()).getChildAt(2);
        rec.getChildAt(0).performClick();
        assertFalse("That recording could not play.".equals(ShadowToast.getTextOfLatestToast()));
        rec.getChildAt(1).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        rec.getChildAt(2).performClick();
        assertFalse(wav.exists());

        click(a, "Export as MIDI");
        File[] mids = new Store(a).exportsDir().listFiles();
        assertEquals("MThd", new String(Files.readAllBytes(mids[0].toPath()), 0, 4));
        // Ticks come from PerfRecorder.toMidi at LAST_BPM, which the reset sets to 100, and are
        // compared with what was written.
        List<MidiFile.Ev> want = PerfRecorder.toMidi(PerfRecorder.LAST, PerfRecorder.LAST_BPM), got = MidiFile.read(mids[0]);
        assertEquals(want.size(), got.size());
        for (int i = 0; i < want.size(); i++) {                // each note at its own tick, no drift
            assertEquals(want.get(i).tick, got.get(i).tick);
            assertEquals(want.get(i).note, got.get(i).note);
        }
        // Consumes the share intent from the export.
        shadowOf(a).getNextStartedActivity();
        click(a, "Turn into a pattern");
        assertEquals("From my playing", new Store(a).userPatterns().get(0).name);
        assertEquals(4, new Store(a).userPatterns().get(0).lanes.length);    // pads 0, 1, 2 and 4
        click(a, "Delete");
        assertTrue(new Store(a).projects().isEmpty());
    }

    @Test public void learningAcademy() throws Exception {
        org.robolectric.android.controller.ActivityController<LearnActivity> c =
                Robolectric.buildActivity(LearnActivity.class).setup();
        LearnActivity a = c.get();
        click(a, "Mark as read");
        // One lesson read gives a count of 1.
        assertTrue(view(a, "You have 1 lessons banked") != null);
        Session.strike(a, 0, 0.9f);                            // the kit's sounds are made once, up front
        Session.strike(a, 1, 0.9f);
        click(a, "Play the drill, then echo it");              // "Your first beat" at 80 BPM
        later(3000);
        c.pause();                                             // leaving mid-preview cancels the drill
        later(4000);
        // No pads were opened and the preview bank was cleared.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(null, Session.previewBank);
        c.resume();                                            // and coming back plays it again
        later(6000);                                           // the drill plays twice, then the pads open
        assertEquals(PlayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // At 80 BPM a beat is 60000/80 = 750 ms, so the four strikes land on the beats.
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {                          // kick, snare, kick, snare on the beats
            Thread.sleep(Math.max(0, t0 + i * 750L - System.currentTimeMillis()));
            Session.strike(a, i % 2, 0.9f);
        }
        later(6400);
        // The lesson must count as done; the latest toast is shown if it does not.
        assertTrue(ShadowToast.getTextOfLatestToast(), new Prefs(a).lessonDone("first-beat"));

        click(a, "Tempo challenge");
        // The challenge dialog holds the result text at child 0, the tap button at child 1 and the
        // start button at child 2.
        ViewGroup pop = (ViewGroup) view(dialog().getWindow().getDecorView(), "Start the challenge").getParent();
        pop.getChildAt(2).performClick();
        // 652 ms apart is about 92 BPM.
        for (int i = 0; i < 4; i++) { pop.getChildAt(1).performClick(); Thread.sleep(652); }
        // Eight beats of 652 ms plus 600 ms covers the challenge's run.
        later(8 * 652 + 600);
        assertTrue(((TextView) pop.getChildAt(0)).getText().toString().startsWith("Your average timing error"));
        pop.getChildAt(2).performClick();                      // again, on the kick pad this time
        // Strikes on the kick pad count as taps: four of them, then four beats without.
        for (int i = 0; i < 8; i++) { if (i < 4) Session.strike(a, 0, 0.9f); Thread.sleep(652); }
        later(8 * 652 + 600);
        assertTrue(((TextView) pop.getChildAt(0)).getText().toString().contains(" over 4 taps"));
        c.pause();
        // Pausing records the time spent on this screen; at least 12 seconds must be counted.
        assertTrue(new Prefs(a).practiceSeconds() >= 12);
    }

    @Test public void settings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Prefs p = new Prefs(a);
        click(a, "Professional mode");
        assertTrue(p.proMode());
        // "Fixed" is velocity mode 0.
        click(a, "Fixed");
        assertEquals(0, p.velocityMode());
        // 35 on the slider gives a sensitivity of 0.35.
        drag(view(a, "Touch sensitivity"), 35);
        assertEquals(0.35f, p.sensitivity(), 0.001f);
        click(a, "Low-Latency Profile: off");
        assertTrue(p.lowLatency());
        click(a, "Lightweight mode: off");
        assertTrue(p.lightweight());
        // The shelf is empty, so the size reads 0 B.
        assertNotNull(view(a, "My samples: 0 B"));
        click(a, "Premium & Restore purchases");
        assertEquals(PremiumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}

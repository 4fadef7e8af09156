/*
 * Drives the sample screens through Robolectric and checks what lands on disk. A sound can come in
 * four ways: a WAV or an encoded file imported into the editor, the microphone, or a live
 * performance. It is then edited, saved, played, put on a pad or deleted, and the on-disk WAV
 * bytes and their rate conversion are checked. Expected lengths and durations are worked out from
 * the engine's own sample rate, read first, so they hold on any rate. The helpers write files into
 * the app's cache folder, answer the document picker through the activity shadow, and find views
 * by their text.
 */
package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public class SampleStoreTest extends RobolectricCase {

    /**
     * Stores built anywhere on this application read the same folders, so a new SampleStore or
     * Store made after a screen acts sees what that screen saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void editorImportsWavEditsItAndSavesItToTheShelf() throws Exception {
        int rate = PadEngine.get(app).sampleRate();
        // Half a second of samples at the engine rate, which is why the info line must end in " -
        // 0.50 seconds".
        short[] tone = new short[rate / 2];
        // A peak of 8000 stays well inside 16 bits, so the import can be checked as an exact scale
        // by 1/32768 at one index.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 0.05));
        SampleEditActivity ed = Robolectric.buildActivity(SampleEditActivity.class).setup().get();
        pick(ed, wav("tone.wav", rate, 1, tone));
        // The first WaveView on the screen holds the samples the editor is working on.
        SampleEditActivity.WaveView wave = views(ed.getWindow().getDecorView(), SampleEditActivity.WaveView.class).get(0);
        assertEquals(tone.length, wave.data.length);
        assertEquals(tone[31] / 32768f, wave.data[31], 1e-6f);
        assertTrue(info(ed), info(ed).endsWith(" - 0.50 seconds"));

        // The assertion after the trim expects exactly half the samples to remain, so 500 on this
        // first slider must mark the middle of the sound.
        views(ed.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(500);
        click(ed, "Trim to selection");
        assertEquals(tone.length / 2, wave.data.length);
        for (String edit : new String[]{"Normalise", "Reverse", "Fade in + out", "Pitch +1", "Louder x1.5", "Softer x0.7"}) {
            // Arrays.equals on the same array is always true, so this check passes only if each
            // edit puts a new array into wave.data rather than changing the old one in place.
            float[] before = wave.data;
            click(ed, edit);
            assertFalse(edit, Arrays.equals(before, wave.data));
        }
        // Pitch +1 resamples: a semitone up is about 1/1.0595 of the length.
        assertEquals(tone.length / 2 / 1.0595, wave.data.length, 2);
        float[] edited = wave.data;

        click(ed, "SAVE TO MY SAMPLES");
        // The latest dialog is the name prompt that the save button opens; its first EditText
        // takes the name.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        views(d.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("Edited tone");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ed.isFinishing());
        SampleStore store = new SampleStore(app);
        // The tone.wav import and the edited copy.
        assertEquals(2, store.list().size());
        // Index 1 depends on the list keeping the order of saving, with the import first and the
        // edited copy second.
        SampleStore.Sample s = store.list().get(1);
        assertEquals("Edited tone", s.name);
        // The shelf stores 16-bit samples, so the reload may differ by about one 16-bit step,
        // hence the tolerance of 1/32000.
        assertArrayEquals(edited, store.load(s, rate), 1f / 32000);
    }

    @Test public void editorDecodesMp3ThroughThePlatformDecoder() throws Exception {
        // A stand-in "MP3": each byte decodes to one stereo frame, the right at half the left.
        byte[] coded = new byte[3000];
        // Byte values cycle from 0 to 99, so frame 99 carries the largest value.
        for (int i = 0; i < coded.length; i++) coded[i] = (byte) (i % 100);
        // The file holds only a short header; the audio the editor decodes comes from the track
        // registered below for this same URI's data source.
        File f = file("song.mp3", new byte[]{'I', 'D', '3', 4, 0});
        Uri uri = Uri.fromFile(f);
        MediaFormat fmt = MediaFormat.createAudioFormat("audio/mpeg", 22050, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), fmt, coded);
        // The decoder's buffer sizes are 512 in and 2048 out; each input byte v becomes two 16-bit
        // samples, v<<8 on the left and v<<7 on the right.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(512, 2048, (in, out) -> {
            while (in.hasRemaining()) { byte v = in.get(); out.putShort((short) (v << 8)).putShort((short) (v << 7)); }
        }));
        SampleEditActivity ed = Robolectric.buildActivity(SampleEditActivity.class).setup().get();
        pick(ed, uri);

        int rate = PadEngine.get(app).sampleRate();
        // The picker import already put the decoded sound on the shelf as its only entry.
        SampleStore.Sample s = new SampleStore(app).list().get(0);
        // Loading at the source's own 22050 Hz means no resampling, so there is one mono sample
        // per coded byte.
        float[] mono = new SampleStore(app).load(s, 22050);
        assertEquals(coded.length, mono.length);
        // Left at 99/128 and right at 99/256 mix down to their mean.
        assertEquals(99 * 3 / 512f, mono[99], 1e-4f);
        float[] shown = views(ed.getWindow().getDecorView(), SampleEditActivity.WaveView.class).get(0).data;
        // The editor shows the sound at the engine rate; for example, 3000 frames at 22050 Hz
        // become about 6000 at 44100 Hz.
        assertEquals(coded.length * rate / 22050.0, shown.length, 2);
        // For 3000 frames at 22050 Hz, 3000/22050 is 0.136, so the line reads " - 0.14 seconds".
        assertTrue(info(ed), info(ed).endsWith(String.format(" - %.2f seconds", coded.length / 22050.0)));
    }

    @Test public void libraryPlaysPutsOnAPadAndDeletesASample() throws Exception {
        int rate = PadEngine.get(app).sampleRate();
        // 0.2 seconds of a half-scale sine.
        float[] pcm = new float[rate / 5];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (float) Math.sin(i * 0.1) * 0.5f;
        SampleStore.Sample s = new SampleStore(app).savePcm(pcm, "Clap take", "My Samples", new String[1]);
        LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        // Records every strike from here on: Play should sound on no pad (-1), then the touch
        // sounds on pad 2.
        BaseActivity.PERF.start();
        click(lib, "Play");
        click(lib, "Put on a pad");
        // Item 2 in the pad chooser is the third pad, index 2, whose ref must then name the
        // sample.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("sample:" + s.id, Session.bank.pads[2].ref);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        // The pad shows the sample's name as its label, which is how the touch finds it.
        touch(view(play, "Clap take"), MotionEvent.ACTION_DOWN);
        List<PerfRecorder.Hit> hits = BaseActivity.PERF.stop();
        assertEquals(2, hits.size());
        assertEquals(-1, hits.get(0).pad);
        assertEquals(2, hits.get(1).pad);

        click(lib, "Delete");
        // Delete asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new SampleStore(app).list().isEmpty());
        assertNull(view(lib, "Clap take"));
        // Deleting removes the WAV itself from the samples folder as well as the list entry.
        assertEquals(0, new Store(app).samplesDir().list().length);
    }

    @Test public void recordingTheMicrophoneGivesASound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int rate = PadEngine.get(app).sampleRate();
        // A microphone hearing a loud buzz, handing samples over as fast as they are heard.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Alternating plus and minus 16384 is half of full scale, so every recorded sample
                // has magnitude 0.5, as checked below.
                for (int i = 0; i < n; i++) a[off + i] = (short) (i % 2 == 0 ? 16384 : -16384);
                // Sleeping n/rate seconds paces reads like a real microphone, so 300 ms of
                // recording yields about 0.3 seconds of sound. Returning 0 when interrupted lets
                // the reading thread end.
                try { Thread.sleep(n * 1000L / rate); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        SampleEditActivity ed = Robolectric.buildActivity(SampleEditActivity.class).setup().get();
        click(ed, "Record microphone");
        Thread.sleep(300);
        click(ed, "Record microphone");
        // Recording finishes on another thread, so the test polls until the info line names the
        // microphone recording.
        assertTrue(waitFor(() -> info(ed).startsWith("Microphone recording - "), 5_000));
        float[] got = views(ed.getWindow().getDecorView(), SampleEditActivity.WaveView.class).get(0).data;
        // Stopped after about 0.3 s, long before the two-minute cap.
        assertTrue(got.length + " samples", got.length > rate / 10 && got.length < rate * 10);
        assertEquals(0.5f, Math.abs(got[got.length / 2]), 1e-3f);

        // Leaving the editor mid-take lets the microphone go.
        org.robolectric.android.controller.ActivityController<SampleEditActivity> left =
                Robolectric.buildActivity(SampleEditActivity.class).setup();
        // A second editor starts a take and is then torn down without a stop click.
        click(left.get(), "Record microphone");
        left.pause().stop().destroy();
        // The microphone thread is found by its name, "drumpad-mic"; it must be gone within two
        // seconds of destroy.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("drumpad-mic")), 2_000));
    }

    @Test public void liveRecordLeavesAWavWhoseSizesMatchItsData() throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // The first click starts recording and the second, after the taps, stops it.
        click(live, "Record performance");
        // The pad's label can appear on more than one view; the last one in screen order is taken
        // as the pad itself.
        List<View> pads = byText(live, Session.bank.pads[0].label);
        View pad = pads.get(pads.size() - 1);
        for (int i = 0; i < 3; i++) {
            touch(pad, MotionEvent.ACTION_DOWN);
            touch(pad, MotionEvent.ACTION_UP);
            // Gaps of 150 ms spread the three strikes out over the take.
            Thread.sleep(150);
        }
        click(live, "Record performance");
        File[] wavs = new Store(app).recordingsDir().listFiles();
        assertEquals(1, wavs.length);
        // The tap's writer patches the sizes as it closes; a slow machine gets time for that.
        assertTrue(waitFor(() -> le(wavs[0]).getInt(40) != -1, 5_000));
        // RIFF size at offset 4 is the file size less 8, data size at 40 is the file size less 44,
        // and channels at 22 is 2, so the take is stereo.
        ByteBuffer b = le(wavs[0]);
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals(b.capacity() - 44, b.getInt(40));
        assertEquals(2, b.getShort(22));
        int loud = 0;
        // Scans every 16-bit sample after the 44-byte header; a peak above 1000 shows the taps
        // were heard.
        for (int i = 44; i + 1 < b.capacity(); i += 2) loud = Math.max(loud, Math.abs(b.getShort(i)));
        assertTrue("peak " + loud, loud > 1000);
    }

    @Test public void shelfFilesAreMono16BitWithTrueSizesAndLoadAtAnyRate() throws Exception {
        SampleStore store = new SampleStore(app);
        int rate = PadEngine.get(app).sampleRate();
        // Four samples, the last at 2.0, above full scale.
        store.savePcm(new float[]{0f, 0.5f, -0.5f, 2f}, "Four", "My Samples", new String[1]);
        File saved = new File(new Store(app).samplesDir(), store.list().get(0).id + ".wav");
        ByteBuffer b = le(saved);
        // A 44-byte header plus 4 samples of 2 bytes each makes 52 bytes; the RIFF size is then 52
        // - 8 = 44 and the data size is 8.
        assertEquals(52, b.capacity());
        assertEquals("RIFF", new String(b.array(), 0, 4));
        assertEquals(44, b.getInt(4));
        assertEquals(1, b.getShort(22));
        assertEquals(rate, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals(8, b.getInt(40));
        // Offset 50 is 44 + 3 x 2, the fourth sample.
        assertEquals(32767, b.getShort(50)); // clipped

        // A stereo 22050 Hz WAV: left 0.5, right 0.25, mixes to 0.375 and doubles in length at 44100.
        short[] st = new short[2 * 1000];
        // 16384/32768 is 0.5 on the left and 8192/32768 is 0.25 on the right, whose mean is 0.375.
        for (int i = 0; i < st.length; i += 2) { st[i] = 16384; st[i + 1] = 8192; }
        // A one-slot array that importUri fills with its error message.
        String[] err = {""};
        SampleStore.Sample s = store.importUri(wav("st.wav", 22050, 2, st), "St", "My Samples", err);
        // 1000 stereo frames load as 1000 mono samples at 22050 Hz and 2000 at 44100 Hz.
        float[] at22 = store.load(s, 22050), at44 = store.load(s, 44100);
        assertEquals(1000, at22.length);
        assertEquals(2000, at44.length);
        // The signal is constant, so any inside index, here 777 and 500, must read 0.375.
        assertEquals(0.375f, at44[777], 1e-4f);
        assertEquals(0.375f, at22[500], 1e-4f);

        // Not audio: no track in it, so a message and nothing on the shelf. Gone: also a message.
        assertNull(store.importUri(Uri.fromFile(file("notes.txt", "hello".getBytes())), "N", "My Samples", err));
        assertTrue(err[0], err[0].contains("not a sound"));
        err[0] = "";
        // This file was never written.
        assertNull(store.importUri(Uri.fromFile(new File(app.getFilesDir(), "gone.wav")), "G", "My Samples", err));
        assertFalse(err[0].isEmpty());
        // Only "Four" and "St" are on the shelf; the two failed imports added nothing.
        assertEquals(2, store.list().size());
        // The WAV is deleted behind the store's back; load then returns null rather than throwing.
        new File(new Store(app).samplesDir(), s.id + ".wav").delete();
        assertNull(store.load(s, 44100));
    }

    @Test public void trimStaysInsideTheSound() {
        float[] buf = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // The start clamps to 0 and the end is exclusive: -5..3 gives indexes 0, 1 and 2.
        assertArrayEquals(new float[]{0, 1, 2}, SampleStore.trim(buf, -5, 3), 0f);
        // An end past the length clamps to 10, leaving 8 and 9.
        assertArrayEquals(new float[]{8, 9}, SampleStore.trim(buf, 8, 100), 0f);
        // An end before the start gives an empty result rather than an error.
        assertEquals(0, SampleStore.trim(buf, 7, 4).length);
        // A start past the end of the sound gives an empty result.
        assertEquals(0, SampleStore.trim(buf, 12, 20).length);
    }

    // ---------------------------------------------------------------- helpers

    private File file(String name, byte[] bytes) throws Exception {
        // A file of the same name in the cache folder is overwritten.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Reads the whole file little-endian, as WAV fields are stored. An I/O failure becomes an
     * AssertionError, so callers need no throws clause.
     */
    private static ByteBuffer le(File f) {
        try { return ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN); }
        catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /** A 16-bit PCM WAV of interleaved samples. */
    private Uri wav(String name, int rate, int ch, short[] s) throws Exception {
        // A 44-byte header followed by 2 bytes for each sample.
        ByteBuffer b = ByteBuffer.allocate(44 + s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data bytes, which is the file size less 8. The byte rate is
        // rate x channels x 2, and block align is channels x 2; for example, 22050 Hz stereo gives
        // 88200 and 4.
        b.put("RIFF".getBytes()).putInt(36 + s.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) ch).putInt(rate).putInt(rate * ch * 2)
                .putShort((short) (ch * 2)).putShort((short) 16).put("data".getBytes()).putInt(s.length * 2);
        for (short v : s) b.putShort(v);
        return Uri.fromFile(file(name, b.array()));
    }

    /** "Import a file", then the document picker answers with uri. */
    private static void pick(Activity a, Uri uri) {
        click(a, "Import a file");
        // The editor must ask for ACTION_OPEN_DOCUMENT. The same intent is then answered with
        // RESULT_OK and the URI as data, as the system picker would.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static String info(Activity a) {
        // The info line is the first text that contains " seconds"; with no such view the result
        // is "", so assertions fail showing an empty message.
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class))
            if (v.getText().toString().contains(" seconds")) return v.getText().toString();
        return "";
    }

    private static List<View> byText(Activity a, String text) {
        List<View> out = new ArrayList<>();
        // Unlike view(), which matches a prefix, this keeps only views whose whole text equals
        // text.
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class))
            if (text.equals(v.getText().toString())) out.add(v);
        return out;
    }

}

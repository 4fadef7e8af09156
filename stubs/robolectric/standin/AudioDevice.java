/*
 * Stand-in for the phone's audio output device, as a Robolectric shadow of AudioTrack.
 * Robolectric shadows only the byte and ByteBuffer writes, so a 16-bit write returns 0 and
 * PadEngine's render loop never gets past its first block. This shadow accepts the whole 16-bit
 * block at the real rate (the call takes as long as the block lasts, as a device would) and keeps
 * the most recent ten seconds of what was written, for a test to read.
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioDevice extends ShadowAudioTrack {

    private static final int KEEP = 44100 * 2 * 10;
    private static final short[] ring = new short[KEEP];
    private static int head, filled;

    @RealObject private AudioTrack track;
    /** When this track's first block was written, and how many frames it has taken since. */
    private long startNanos;
    private long frames;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (ring) {
            for (int i = 0; i < size; i++) {
                ring[head] = data[offset + i];
                head = (head + 1) % KEEP;
            }
            filled = Math.min(KEEP, filled + size);
        }
        int channels = Math.max(1, track.getChannelCount());
        int rate = track.getSampleRate() > 0 ? track.getSampleRate() : 44100;
        if (startNanos == 0) startNanos = System.nanoTime();
        frames += size / channels;
        // Paced from the first write, so the device keeps the real rate however long a run is.
        long due = startNanos + frames * 1_000_000_000L / rate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return size;
    }

    /** The most recent samples written, oldest first (interleaved as written). */
    public static short[] written() {
        synchronized (ring) {
            short[] out = new short[filled];
            for (int i = 0; i < filled; i++) out[i] = ring[(head - filled + i + KEEP) % KEEP];
            return out;
        }
    }

    /** Forgets what was written so far. */
    public static void clear() {
        synchronized (ring) { head = 0; filled = 0; }
    }
}

package dev.pages.slgrace_drum_pad.twa;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 16-bit PCM WAV files: the header the recording tap and the sample shelf write, and the reader
 * the shelf uses for its own files and for imported WAVs.
 */
public final class WavFile {
    private WavFile() {}

    /**
     * Writes the 44-byte header of a 16-bit PCM file. The sizes are not known yet, so they are
     * written as 0xFFFFFFFF ("to the end of the file"): a take cut short before patchHeader still
     * plays in most players.
     */
    public static void writeHeader(OutputStream out, int sampleRate, int channels) throws IOException {
        byte[] h = new byte[44];
        put(h, 0, "RIFF"); le32(h, 4, 0xFFFFFFFFL); put(h, 8, "WAVE");
        put(h, 12, "fmt "); le32(h, 16, 16);
        le16(h, 20, 1);                             // PCM
        le16(h, 22, channels);
        le32(h, 24, sampleRate);
        le32(h, 28, (long) sampleRate * channels * 2); // bytes per second
        le16(h, 32, channels * 2);                   // bytes per frame
        le16(h, 34, 16);
        put(h, 36, "data"); le32(h, 40, 0xFFFFFFFFL);
        out.write(h);
    }

    /** Fills in the RIFF and data sizes once all the data is written. */
    public static void patchHeader(File file, long dataBytes) throws IOException {
        byte[] b = new byte[4];
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // The RIFF size counts everything after its own field: 36 header bytes plus the data.
            le32(b, 0, 36 + dataBytes); f.seek(4); f.write(b);
            le32(b, 0, dataBytes); f.seek(40); f.write(b);
        }
    }

    /**
     * Reads a 16-bit PCM WAV and mixes its channels to mono floats in -1..1; rate[0] gets its
     * sample rate. Returns null for anything else (not RIFF/WAVE, compressed, other bit depths).
     */
    static float[] read(byte[] b, int[] rate) {
        if (b.length < 12 || !is(b, 0, "RIFF") || !is(b, 8, "WAVE")) return null;
        int channels = 0, bits = 0, format = 0;
        int p = 12;
        while (p + 8 <= b.length) {
            long size = u32(b, p + 4);
            int body = p + 8;
            if (is(b, p, "fmt ") && size >= 16 && body + 16 <= b.length) {
                format = u16(b, body);
                channels = u16(b, body + 2);
                rate[0] = (int) u32(b, body + 4);
                bits = u16(b, body + 14);
            } else if (is(b, p, "data")) {
                if (format != 1 || bits != 16 || channels < 1) return null;
                // A size past the end (an unpatched header, a cut-off file) reads what is there.
                int frames = (int) (Math.min(size, b.length - body) / (2L * channels));
                float[] out = new float[frames];
                for (int i = 0; i < frames; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int q = body + (i * channels + c) * 2;
                        sum += (short) ((b[q] & 0xFF) | (b[q + 1] << 8));
                    }
                    out[i] = sum / (32768f * channels);
                }
                return out;
            }
            // Chunks are padded to an even length.
            p = (int) Math.min(b.length, body + size + (size & 1));
        }
        return null;
    }

    private static boolean is(byte[] b, int at, String tag) {
        for (int i = 0; i < 4; i++) if (b[at + i] != tag.charAt(i)) return false;
        return true;
    }

    private static void put(byte[] b, int at, String tag) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) tag.charAt(i);
    }

    private static void le16(byte[] b, int at, int v) { b[at] = (byte) v; b[at + 1] = (byte) (v >> 8); }

    private static void le32(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static int u16(byte[] b, int at) { return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8; }

    private static long u32(byte[] b, int at) { return u16(b, at) | (long) u16(b, at + 2) << 16; }
}

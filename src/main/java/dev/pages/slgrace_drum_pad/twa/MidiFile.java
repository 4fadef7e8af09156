package dev.pages.slgrace_drum_pad.twa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes and reads a standard MIDI file (format 0, 480 PPQ) of drum note
 * events on channel 10. The reader reconstructs timed note-on events.
 */
public final class MidiFile {

    public static final int PPQ = 480;
    /* General MIDI drum notes for pads 1-16, in the Starter Kit's order: kick, snare, closed and
     * open hat, clap, crash, high and low tom, maracas (shaker), cowbell, then 35, 37, 51, 40, 52
     * and 57 for the bass, stab, chord, chop, riser and impact pads. */
    public static final int[] PAD_NOTES = {
        36, 38, 42, 46, 39, 49, 50, 45, 70, 56, 35, 37, 51, 40, 52, 57
    };

    public static int noteForPad(int padIndex) {
        return (padIndex >= 0 && padIndex < PAD_NOTES.length) ? PAD_NOTES[padIndex] : 36 + padIndex;
    }

    public static int padForNote(int note) {
        for (int i = 0; i < PAD_NOTES.length; i++) if (PAD_NOTES[i] == note) return i;
        return -1;
    }

    /** Write note events (in ticks) to a standard MIDI file. */
    public static void write(File out, List<Ev> events, float bpm) throws Exception {
        /* Each note-on and its note-off a short gate later, sorted by tick; at one tick the
         * note-offs go first. */
        List<Ev> sorted = new ArrayList<>();
        for (Ev e : events) { sorted.add(new Ev(e.tick, e.note, Math.max(1, Math.min(127, e.vel)))); sorted.add(new Ev(e.tick + 60, e.note, 0)); }
        sorted.sort((a, b) -> a.tick != b.tick ? Long.compare(a.tick, b.tick) : Boolean.compare(a.vel > 0, b.vel > 0));

        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int usPerBeat = (int) (60_000_000f / Math.max(20, bpm));
        /* Tempo meta event. */
        track.write(0); track.write(0xFF); track.write(0x51); track.write(0x03);
        track.write((usPerBeat >> 16) & 0xFF); track.write((usPerBeat >> 8) & 0xFF); track.write(usPerBeat & 0xFF);

        long lastTick = 0;
        for (Ev e : sorted) {
            long tick = e.tick;
            writeVarLen(track, tick - lastTick); lastTick = tick;   /* a delta counts from the previous event */
            track.write(e.vel > 0 ? 0x99 : 0x89);    /* note-on or note-off, channel 10 */
            track.write(e.note & 0x7F); track.write(e.vel);
        }
        /* End of track. */
        writeVarLen(track, 0); track.write(0xFF); track.write(0x2F); track.write(0x00);

        try (FileOutputStream fos = new FileOutputStream(out)) {
            /* Header chunk. */
            fos.write(new byte[]{'M','T','h','d'});
            writeInt(fos, 6);
            writeShort(fos, 0);   /* format 0 keeps it single-track and simple */
            writeShort(fos, 1);
            writeShort(fos, PPQ);
            byte[] trackBytes = track.toByteArray();
            fos.write(new byte[]{'M','T','r','k'});
            writeInt(fos, trackBytes.length);
            fos.write(trackBytes);
        }
    }

    /** Read a MIDI file into tick-ordered events (note-on velocities > 0). */
    public static List<Ev> read(File in) throws Exception {
        byte[] b = Files.readAllBytes(in.toPath());
        List<Ev> out = new ArrayList<>();
        if (b.length < 14 || b[0] != 'M' || b[1] != 'T') return out;
        int pos = 14;        /* simple: assume single standard header of 14 bytes */
        while (pos + 8 <= b.length && b[pos] == 'M' && b[pos+1] == 'T' && b[pos+2] == 'r' && b[pos+3] == 'k') {
            int len = readInt(b, pos + 4);
            int p = pos + 8, end = (len < 0 || len > b.length - p) ? b.length : p + len;
            long tick = 0; int run = 0;
            while (p < end) {
                int[] vl = readVarLen(b, p); long delta = vl[0]; p = vl[1]; tick += delta;
                if (p >= end) break;
                int st = b[p] & 0xFF;
                if (st >= 0x80) { p++; run = st; }
                if (p >= end) break;
                if (run == 0xFF) { int type = b[p] & 0xFF; int[] ml = readVarLen(b, p + 1); p = advance(ml[1], ml[0], end); if (type == 0x2F) break; continue; }
                if (run == 0xF0 || run == 0xF7) { int[] sl = readVarLen(b, p); p = advance(sl[1], sl[0], end); continue; }
                int type = run & 0xF0;
                if (type == 0x90 || type == 0x80) {
                    if (p + 1 >= end) break;
                    int note = b[p] & 0x7F, vel = b[p+1] & 0x7F; p += 2;
                    if (type == 0x90 && vel > 0) out.add(new Ev(tick, note, vel));
                } else if (type == 0xC0 || type == 0xD0) { p += 1; }
                else { p += 2; }
            }
            pos = end;
        }
        Collections.sort(out);
        return out;
    }

    public static final class Ev implements Comparable<Ev> {
        public long tick; public int note, vel;
        public Ev(long t, int n, int v) { tick = t; note = n; vel = v; }
        @Override public int compareTo(Ev o) { return Long.compare(this.tick, o.tick); }
    }

    private static void writeVarLen(ByteArrayOutputStream out, long value) {
        if (value < 0) value = 0;
        long v = value;
        int[] parts = new int[5]; int n = 0;
        parts[n++] = (int) (v & 0x7F); v >>= 7;
        while (v > 0) { parts[n++] = (int) (v & 0x7F); v >>= 7; }
        for (int i = n - 1; i >= 0; i--) out.write(parts[i] | (i > 0 ? 0x80 : 0));
    }

    private static int[] readVarLen(byte[] b, int pos) {
        long value = 0; int count = 0;
        while (pos < b.length && count < 5) { int c = b[pos++] & 0xFF; count++; value = (value << 7) | (c & 0x7F); if ((c & 0x80) == 0) break; }
        return new int[]{(int) Math.min(value, Integer.MAX_VALUE), pos};
    }

    private static int advance(int from, int len, int end) {
        return (len < 0 || len > end - from) ? end : from + len;
    }

    private static void writeInt(FileOutputStream f, int v) throws Exception { f.write((v >> 24) & 0xFF); f.write((v >> 16) & 0xFF); f.write((v >> 8) & 0xFF); f.write(v & 0xFF); }
    private static void writeShort(FileOutputStream f, int v) throws Exception { f.write((v >> 8) & 0xFF); f.write(v & 0xFF); }
    private static int readInt(byte[] b, int p) { return ((b[p] & 0xFF) << 24) | ((b[p+1] & 0xFF) << 16) | ((b[p+2] & 0xFF) << 8) | (b[p+3] & 0xFF); }

    private MidiFile() {}
}

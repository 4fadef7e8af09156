package dev.pages.slgrace_drum_pad.twa;

import java.util.Random;

/**
 * PadSynth: 64-voice polyphonic sample-playback pad engine with a per-pad mixer
 * (gain/pan/mute/solo, reverb and delay sends) and master FX (low-pass and high-pass
 * filter, reverb, delay, drive, bit-crush, modulated delay, compressor, transpose,
 * stutter) plus tape stop.
 *
 * Each triggered voice owns its own read position, so retriggers render independently.
 * Every shot gets a tiny pitch jitter. Voices sharing a choke group fade each other out;
 * looped voices get a short attack ramp.
 *
 * {@link #renderShorts} renders interleaved stereo PCM16.
 */
public final class PadSynth {

    /** A pad sound = recipe + 3 velocity layers. */
    public static final class SoundDef {
        public final String id, name, cat;
        public final int type;
        public final float[] prm;
        float[][] layers; // lazily rendered [soft,mid,hard]
        SoundDef(String id, String name, String cat, int type, float... prm) {
            this.id = id; this.name = name; this.cat = cat; this.type = type; this.prm = prm;
        }
    }

    // ---- sound types ---------------------------------------------------------
    public static final int T_KICK = 0, T_SNARE = 1, T_CLAP = 2, T_HAT = 3, T_CYMBAL = 4,
            T_TOM = 5, T_PERC = 6, T_SUB = 7, T_LOG = 8, T_BASS = 9, T_STAB = 10,
            T_CHORD = 11, T_CHOP = 12, T_RISER = 13, T_IMPACT = 14, T_TEXTURE = 15;
    public static final int P_SHAKER = 0, P_TAMB = 1, P_COWBELL = 2, P_BLOCK = 3, P_RIM = 4, P_SNAP = 5;

    /** One playing voice instance (reads a sample buffer). */
    private static final class Voice {
        float[] buf;
        double pos, rate = 1.0;          // fractional read position + read rate (pitch)
        float gainL = 1, gainR = 1;
        float baseGain = 1;
        float sendRev, sendDly;
        boolean loop;
        int chokeGroup, attackPos, attackFrames;
        boolean releasing; int releasePos, releaseFrames = 2048;
        long id;
        boolean active;
    }
    private static final int MAX_VOICES = 64;
    private final Voice[] voices = new Voice[MAX_VOICES];
    private long voiceSeq = 1;
    private final Random rng = new Random(1234567); // deterministic render

    private int sampleRate = 44100;

    /** Output gain. */
    public float masterGain = 0.9f;

    // ---- per-pad mixer -------------------------------------------------------
    public final float[] chanGain = new float[16];   // linear, 1 = unity
    public final float[] chanPan  = new float[16];   // -1 L .. +1 R
    public final boolean[] chanMute = new boolean[16], chanSolo = new boolean[16];
    public final float[] chanRevSend = new float[16], chanDlySend = new float[16];

    public final float[] chanEq    = new float[16];

    // ---- master FX -----------------------------------------------------------
    public float fxFilterCutoff = 1f;   // 200 Hz .. 18 kHz (exp.)
    public float fxFilterReso   = 0.1f;
    public float fxHpCutoff     = 0f;   // high-pass
    public float fxReverbWet    = 0.22f, fxReverbSize = 0.55f;
    public float fxDelayWet     = 0.0f, fxDelayTimeMs = 280f, fxDelayFb = 0.35f;
    public float fxDrive        = 0.0f;
    public float fxCrush        = 0.0f;
    public int   fxModMode      = 0;    // 0 off
    public float fxModAmt       = 0;
    public float fxComp         = 0.35f;
    public float fxPitch        = 1.0f; // master transpose multiplier
    public volatile float fxStutter = 0f; // hold/stutter
    public volatile float tapeFactor = 1f; // tape stop
    private float tapeTarget = 1f;

    // ---- FX state ------------------------------------------------------------
    private float[] delayBuf; private int delayPos;
    private float[][] combBuf; private int[] combPos; private float[] combStore;
    private float[][] apBuf, apYBuf; private int[] apPos;
    private float[] modBuf; private int modPos; private float modPhase;
    private float[] stutterRing; private int stutterPos; private long stutterCount;
    private float lpL, lpR, hpYL, hpYR, hpXL, hpXR; // 1-pole LP / RC-HP per channel
    private float compEnv = 0f;

    /** volatile peak meters for the UI; decayed after each rendered block. */
    public volatile float peakL, peakR;

    public PadSynth() {
        for (int i = 0; i < MAX_VOICES; i++) voices[i] = new Voice();
        for (int i = 0; i < 16; i++) { chanGain[i] = 1f; chanRevSend[i] = 0.25f; }
        initFx();
    }

    public int getSampleRate() { return sampleRate; }
    /**
     * Changing the rate reallocates every FX buffer, which drops any reverb, delay and stutter
     * tails in flight.
     */
    public void setSampleRate(int sr) { this.sampleRate = sr; initFx(); }

    private void initFx() {
        int sr = sampleRate;
        // comb lengths (Freeverb-ish, scaled to rate), 8 parallel
        int[] lens = {1557, 1617, 1491, 1422, 1277, 1356, 1188, 1116};
        combBuf = new float[8][]; combPos = new int[8]; combStore = new float[8];
        for (int i = 0; i < 8; i++) {
            // Reverb size only takes effect here. It stretches each comb by 0.7 to 1.3, so at
            // 44100 Hz and size 0.55 the 1557 comb becomes about 1603 samples.
            int len = (int) (lens[i] * (sr / 44100.0) * (0.7 + fxReverbSize * 0.6));
            combBuf[i] = new float[Math.max(64, len)];
        }
        int[] alens = {556, 441}; // 2 allpass diffusers
        apBuf = new float[2][]; apYBuf = new float[2][]; apPos = new int[2];
        for (int i = 0; i < 2; i++) {
            int len = (int) (alens[i] * (sr / 44100.0));
            apBuf[i] = new float[len + 8]; apYBuf[i] = new float[len + 8];
        }
        // The delay ring is stereo-interleaved, so sr*4 floats hold two seconds (delay times reach 1.2 s).
        delayBuf = new float[sr * 4]; delayPos = 0;
        // 100 ms plus slack, above the longest mod delay of (0.002+0.004)*sr.
        modBuf = new float[sr / 10 + 64]; modPos = 0; modPhase = 0;
        // Interleaved like the delay ring: one second of stereo frames.
        stutterRing = new float[sr * 2]; stutterPos = 0; stutterCount = 0;
    }

    /** Re-init the reverb after a size change. */
    public void refreshReverb() { initFx(); }

    // ---- sound rendering ------------------------------------------------------

    void ensureLayers(SoundDef s) { if (s.layers == null) s.layers = Recipes.render(s, sampleRate); }

    /**
     * Trigger a shot. {@code gain} selects the velocity layer and sets the voice gain; the
     * hit gets a tiny pitch jitter so a multi-shot roll doesn't sound like one pitch repeated.
     */
    public void hit(SoundDef s, int channel, float gain, float pitchRatio, boolean loop, int chokeGroup) {
        if (s == null) return;
        ensureLayers(s);
        // Velocity bands: below 0.34 picks the soft layer, below 0.72 mid, otherwise hard, so a
        // gain of 0.9 plays the hard layer.
        int layer = gain < 0.34f ? 0 : (gain < 0.72f ? 1 : 2);
        float[] buf = s.layers[layer];
        if (buf == null) return;
        startVoice(buf, channel, gain, pitchRatio, loop, chokeGroup, s);
    }

    /** Trigger a pre-rendered buffer. */
    public void hitBuffer(float[] buf, int channel, float gain, float pitchRatio, boolean loop, int chokeGroup) {
        if (buf == null || buf.length == 0) return;
        startVoice(buf, channel, gain, pitchRatio, loop, chokeGroup, null);
    }

    private void startVoice(float[] buf, int channel, float gain, float pitchRatio, boolean loop,
                            int chokeGroup, SoundDef s) {
        // The choke runs before allocation with no excepted id, so every running voice in the
        // group fades and the new voice is not yet active to be caught.
        if (chokeGroup > 0) chokeGroup(chokeGroup, -1);
        Voice v = null;
        for (Voice c : voices) if (!c.active) { v = c; break; }
        // With all 64 voices busy, the lowest id is the oldest start, because voiceSeq only grows.
        if (v == null) {  // steal the oldest voice
            long old = Long.MAX_VALUE;
            for (Voice c : voices) if (c.id < old) { old = c.id; v = c; }
        }
        if (v == null) return;
        // per-shot pitch jitter (±3 %) — keeps rolls lively
        float jitter = 0.97f + rng.nextFloat() * 0.06f;
        // Channels outside 0..15 fall back to centre pan, unity gain, a 0.25 reverb send and no
        // delay send.
        float pan = channel >= 0 && channel < 16 ? chanPan[channel] : 0f;
        float cg = channel >= 0 && channel < 16 ? chanGain[channel] : 1f;
        v.buf = buf;
        v.pos = 0;
        // voices get the master transpose via the rate;
        // chord / texture sounds stay in key (no transpose).
        double r = pitchRatio * fxPitch;
        if (s != null && (s.type == T_TEXTURE || s.type == T_CHORD)) r = pitchRatio; // no transpose
        // The 0.05 floor keeps a voice advancing even for tiny pitch ratios.
        v.rate = Math.max(0.05, r * jitter);
        // Squared velocity curve: gain 0.9 at unity channel gain gives 0.9*0.9*1.15 ≈ 0.93.
        v.baseGain = gain * gain * 1.15f * cg;
        // equal-power pan, at unity centre (both channels ≈ gain)
        double ang = (pan + 1f) * Math.PI / 4.0;
        // Pan 0 gives cos(π/4)*1.414 ≈ 1.0 per side; hard left (-1) gives 1.414 on the left and 0
        // on the right.
        v.gainL = v.baseGain * (float) Math.cos(ang) * 1.414f;
        v.gainR = v.baseGain * (float) Math.sin(ang) * 1.414f;
        v.sendRev = channel >= 0 && channel < 16 ? chanRevSend[channel] : 0.25f;
        v.sendDly = channel >= 0 && channel < 16 ? chanDlySend[channel] : 0f;
        v.loop = loop;
        v.chokeGroup = chokeGroup;
        v.id = voiceSeq++;
        // At 44100 Hz this is 220 frames.
        v.attackPos = 0; v.attackFrames = loop ? Math.max(64, sampleRate / 200) : 0; // ~5ms for loops
        v.releasing = false; v.releasePos = 0;
        v.active = true;
    }

    /** Fade out the other running voices in the same choke group (mono-group mutual exclusion). */
    public void chokeGroup(int group, long exceptId) {
        if (group <= 0) return;
        for (Voice v : voices) {
            if (v.active && v.chokeGroup == group && v.id != exceptId) {
                // Release is linear over max(256, sr/90) frames, 490 at 44100 Hz. Clearing loop
                // lets the buffer end stop the voice if it comes first.
                v.releasing = true; v.releasePos = 0; v.releaseFrames = Math.max(256, sampleRate / 90);
                v.loop = false;
            }
        }
    }

    /** Pad-release: open/hold voices release gracefully. */
    public void releasePad(int pad) { chokeGroup(pad + 1, -1); }

    /**
     * Cuts every voice at once, with no release ramp.
     */
    public void allNotesOff() { for (Voice v : voices) v.active = false; }
    /**
     * Only sets the target; renderShorts ramps tapeFactor toward it.
     */
    public void tapeStop(boolean stop) { tapeTarget = stop ? 0f : 1f; }

    // ---- realtime block render (mixer + FX) -----------------------------------

    /** Render {@code frames} interleaved stereo PCM16 into {@code out}. */
    public void renderShorts(short[] out, int frames) {
        // out needs at least 2*frames shorts. tapeFactor moves by this much per frame, so a full
        // stop or restart takes 0.35 s.
        float tapeStep = 1f / (sampleRate * 0.35f);
        // 1-pole LP coeff from filter knob (exp 200 Hz .. 18 kHz)
        double lpW = Math.pow(90.0, fxFilterCutoff) * 200.0 * 2 * Math.PI / sampleRate;
        float lpA = (float) (lpW / (lpW + 1.0));
        // High-pass corner runs from 20 Hz at 0 to 400 Hz at 1.
        float hpRc = (float) (1.0 / (Math.pow(20.0, fxHpCutoff) * 20.0 * 2 * Math.PI / sampleRate + 1.0));
        int delaySamp = Math.max(1, (int) (fxDelayTimeMs * sampleRate / 1000.0));
        // Quantisation levels per unit: crush 0.5 gives 2^10 = 1024 levels, and holdN holds each
        // value for 13 frames.
        float crushStep = fxCrush <= 0.001f ? 0 : (float) Math.pow(2, 16 - (int) (fxCrush * 12));
        int holdN = fxCrush <= 0.001f ? 1 : (int) (fxCrush * 24) + 1;
        int crushI = 0; float crLh = 0, crRh = 0;
        float modRate = fxModMode == 1 ? 0.9f : (fxModMode == 2 ? 0.25f : 1.7f);
        float modDepth = fxModMode == 1 ? 0.004f : (fxModMode == 2 ? 0.0012f : 0.0006f); // seconds
        float drive = 1f + fxDrive * 24f;
        // At the default fxComp of 0.35 the knee is 0.6925 and the ratio 3.45, so a peak of 1.0 is
        // pulled to about 0.78.
        float ceil = 0.85f - fxComp * 0.45f;
        float ratio = 1f + fxComp * 7f;
        // Meters start from the decayed previous values, so peaks fall off across blocks instead
        // of resetting.
        float pkL = peakL, pkR = peakR;

        for (int i = 0; i < frames; i++) {
            // tape stop
            if (tapeFactor < tapeTarget) tapeFactor = Math.min(tapeTarget, tapeFactor + tapeStep);
            else if (tapeFactor > tapeTarget) tapeFactor = Math.max(tapeTarget, tapeFactor - tapeStep);

            // ---- sum running voices ----
            float sumL = 0, sumR = 0, dryRev = 0, dryDly = 0;
            for (Voice v : voices) {
                if (!v.active) continue;
                // The read truncates the position; there is no interpolation between samples.
                int ip = (int) v.pos;
                if (ip >= v.buf.length) {
                    if (v.loop) { v.pos = 0; ip = 0; } else { v.active = false; continue; }
                }
                float s = v.buf[ip];
                float env = 1f;
                if (v.attackPos < v.attackFrames) { env = (float) v.attackPos / Math.max(1, v.attackFrames); v.attackPos++; }
                if (v.releasing) {
                    env *= 1f - (float) v.releasePos / Math.max(1, v.releaseFrames);
                    v.releasePos++;
                    if (v.releasePos >= v.releaseFrames) v.active = false;
                }
                float l = s * v.gainL * env, r = s * v.gainR * env;
                sumL += l; sumR += r;
                float mono = (l + r) * 0.5f;
                dryRev += v.sendRev * mono; dryDly += v.sendDly * mono;
                // tapeFactor scales every voice's rate, so a tape stop lowers pitch and speed
                // together, and at 0 the voices hold still.
                v.pos += v.rate * tapeFactor;
                // Subtracting the length keeps the fractional remainder of a looped read.
                if (v.loop && v.pos >= v.buf.length) v.pos -= v.buf.length;
            }
            float l = sumL, r = sumR;

            // ---- stutter / hold (retrigger the last ~120ms) ----
            if (fxStutter > 0.001f) {
                int slice = Math.max(512, (int) (sampleRate * 0.12f));
                // stutterPos and stutterCount advance together from zero, so the write index
                // always equals stutterCount modulo the ring's frame count.
                stutterRing[stutterPos * 2] = l; stutterRing[stutterPos * 2 + 1] = r;
                int k = (int) (stutterCount % slice);
                // Every four slices, the first is heard as it comes in and then held: the next three
                // replay it from its start. Four slices fit the one-second ring.
                long held = stutterCount / (4L * slice) * (4L * slice);
                int rp = (int) ((held + k) % (stutterRing.length / 2));
                l = stutterRing[rp * 2]; r = stutterRing[rp * 2 + 1];
                stutterPos = (stutterPos + 1) % (stutterRing.length / 2);
                stutterCount++;
            }

            // ---- delay ----
            float dl = 0, dr = 0;
            if (fxDelayWet > 0.001f || fxDelayFb > 0.001f) {
                // The offset is doubled for interleaving: 280 ms at 44100 Hz is 12348 frames, so
                // the read sits 24696 floats back.
                int rp = (delayPos - delaySamp * 2 + delayBuf.length) % delayBuf.length;
                dl = delayBuf[rp]; dr = delayBuf[rp + 1];
                delayBuf[delayPos] = l * 0.4f + dryDly + dl * fxDelayFb;          // light write
                delayBuf[delayPos + 1] = r * 0.4f + dryDly + dr * fxDelayFb;
                delayPos = (delayPos + 2) % delayBuf.length;
            }
            // ---- reverb (parallel comb + allpass) ----
            float rv = 0;
            if (fxReverbWet > 0.001f) {
                float cs = 0;
                for (int c = 0; c < 8; c++) {
                    float[] b = combBuf[c]; int p = combPos[c];
                    float y = b[p];
                    // A one-pole low-pass inside each comb's feedback darkens the tail as it
                    // repeats.
                    combStore[c] = y * 0.28f + combStore[c] * 0.72f;           // damping
                    b[p] = dryRev + combStore[c] * 0.84f;                      // feedback
                    combPos[c] = (p + 1) % b.length;
                    cs += y;
                }
                // Averages the 8 combs before diffusion.
                float ap = cs * 0.125f;
                for (int a = 0; a < 2; a++) {
                    float[] ab = apBuf[a], ay = apYBuf[a]; int p = apPos[a];
                    // Schroeder allpass with g = 0.5: y = -g·x + x[n-D] + g·y[n-D].
                    float o = -0.5f * ap + ab[p] + ay[p] * 0.5f;
                    ab[p] = ap; ay[p] = o; apPos[a] = (p + 1) % ab.length;
                    ap = o;
                }
                rv = ap;
            }
            l = l + dl * fxDelayWet + rv * fxReverbWet;
            // The right reverb is scaled by 0.94 so the mono tail is not identical on both sides.
            r = r + dr * fxDelayWet + rv * fxReverbWet * 0.94f;

            // ---- mod wobble (modulated short delay) ----
            if (fxModMode > 0 && fxModAmt > 0.001f) {
                modPhase += 2 * (float) Math.PI * modRate / sampleRate;
                if (modPhase > 2 * Math.PI) modPhase -= 2 * Math.PI;
                // The delay swings from 2 ms up to 2 ms plus modDepth, so mode 1 reaches 6 ms at a
                // 0.9 Hz rate.
                int dly = Math.max(1, (int) ((0.002f + (0.5f + 0.5f * (float) Math.sin(modPhase)) * modDepth) * sampleRate));
                modBuf[modPos] = (l + r) * 0.5f;
                int rp = (modPos - dly + modBuf.length) % modBuf.length;
                float wob = modBuf[rp] * fxModAmt;
                l += wob; r += wob * 0.9f;
                modPos = (modPos + 1) % modBuf.length;
            }

            // ---- master LP then HP ----
            lpL += lpA * (l - lpL); lpR += lpA * (r - lpR); l = lpL; r = lpR;
            // At fxHpCutoff 0 the corner is 20 Hz.
            hpYL = hpRc * (hpYL + l - hpXL); hpXL = l; l = hpYL;            // 1-pole HP
            hpYR = hpRc * (hpYR + r - hpXR); hpXR = r; r = hpYR;

            // ---- drive (tanh soft-clip) ----
            if (fxDrive > 0.001f) {
                // Dividing by tanh(0.6·drive) makes an input of 0.6 come out at 0.9 at every drive
                // setting.
                l = (float) Math.tanh(l * drive) / (float) Math.tanh(drive * 0.6f) * 0.9f;
                r = (float) Math.tanh(r * drive) / (float) Math.tanh(drive * 0.6f) * 0.9f;
            }
            // ---- bit-crush ----
            if (crushStep > 0) {
                // Sample-and-hold: a new quantised value is taken every holdN frames, which also
                // lowers the effective sample rate.
                if (crushI <= 0) { crLh = Math.round(l * crushStep) / crushStep; crRh = Math.round(r * crushStep) / crushStep; crushI = holdN; }
                crushI--;
                l = crLh; r = crRh;
            }
            // ---- compressor (peak) ----
            float peak = Math.max(Math.abs(l), Math.abs(r));
            float tgt = peak > ceil ? ceil + (peak - ceil) / ratio : peak;
            float want = peak > 0.0001f ? tgt / peak : 1f;
            // Gain drops fast, at 0.25 per frame, and recovers slowly, at 0.02 per frame.
            compEnv += (want - compEnv) * (want < compEnv ? 0.25f : 0.02f);
            l *= compEnv; r *= compEnv;
            // ---- master gain + saturator soft-clip ----
            l = softClip(l) * masterGain; r = softClip(r) * masterGain;
            if (Math.abs(l) > pkL) pkL = Math.abs(l);
            if (Math.abs(r) > pkR) pkR = Math.abs(r);
            // Clamp before the narrowing cast, which would wrap rather than saturate.
            int il = (int) (l * 32767), ir = (int) (r * 32767);
            if (il > 32767) il = 32767; if (il < -32768) il = -32768;
            if (ir > 32767) ir = 32767; if (ir < -32768) ir = -32768;
            out[i * 2] = (short) il; out[i * 2 + 1] = (short) ir;
        }
        peakL = pkL * 0.94f; peakR = pkR * 0.94f; // soft meter decay
    }

    private static float softClip(float x) {
        // Above ±0.95 the slope drops to 0.12, so 1.5 maps to about 1.016 before the PCM clamp.
        if (x > 0.95f) return 0.95f + (x - 0.95f) * 0.12f;
        if (x < -0.95f) return -0.95f + (x + 0.95f) * 0.12f;
        return x;
    }

    /** Mute/solo resolution → effective audibility for pad {@code ch}. */
    public boolean channelAudible(int ch) {
        boolean anySolo = false;
        for (boolean s : chanSolo) if (s) { anySolo = true; break; }
        // Mute wins over solo, and any solo silences every unsoloed channel. ch must be 0..15.
        if (chanMute[ch]) return false;
        return !anySolo || chanSolo[ch];
    }
}

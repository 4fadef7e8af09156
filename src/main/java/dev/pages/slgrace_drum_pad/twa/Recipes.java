/*
 * Renders one drum-pad sound definition into three mono float sample buffers at a given sample
 * rate. render calls renderLayer once per layer index. renderLayer picks per-layer length, tone
 * and filter amounts, seeds a Random from the definition's id and the layer, and dispatches on
 * def.type to one synthesis routine. It then low-passes the result and scales it to a 0.85 peak.
 * The routines share small helpers (alloc, n, highPass, lowPass) and read their parameters by
 * position from def.prm, so the meaning of p[0..4] depends on the sound type.
 */
package dev.pages.slgrace_drum_pad.twa;

import java.util.Random;

/**
 * 16种合成食谱。所有随机性只在渲染时由def.id种子决定，保证可复现。
 * 每个声音输出3个步骤(layer)：0偏暗、1基准、2偏亮。
 */
final class Recipes {

    private Recipes() {}

    /**
     * The result's index equals the layer number. Each layer is rendered independently with its
     * own Random, so the three layers of one def differ in their noise but repeat exactly for the
     * same id and sample rate.
     */
    static float[][] render(PadSynth.SoundDef def, int sr) {
        float[][] out = new float[3][];
        for (int layer = 0; layer < 3; layer++) out[layer] = renderLayer(def, sr, layer);
        return out;
    }

    private static float[] renderLayer(PadSynth.SoundDef def, int sr, int layer) {
        // layer: 0 偏暗·短  1 基准  2 偏亮·长
        float stretch = layer == 0 ? 0.85f : (layer == 2 ? 1.12f : 1f);
        float tone = layer == 0 ? 0.55f : (layer == 2 ? 1.35f : 1f); // 音色亮度
        // bright becomes the lowPass coefficient; layer 2's value of 1 skips filtering entirely,
        // because the filter only runs below 1.
        float bright = layer == 0 ? 0.28f : (layer == 1 ? 0.55f : 1f); // 低通程度（0~1 保留度）
        // hashCode is an int multiplied by a long, so the seed arithmetic is done in long. The
        // layer*7919 offset gives each layer a different stream. Routines draw from rnd in a fixed
        // order, so inserting or reordering n(rnd) calls changes every later sample of that sound.
        Random rnd = new Random(def.id.hashCode() * 131L + 987654321L + layer * 7919L);
        float[] p = def.prm;
        float[] s;
        switch (def.type) {
            case PadSynth.T_KICK: s = kick(sr, rnd, p, stretch, tone); break;
            case PadSynth.T_SNARE: s = snare(sr, rnd, p, stretch, tone); break;
            case PadSynth.T_CLAP: s = clap(sr, rnd, p, stretch); break;
            case PadSynth.T_HAT: s = hat(sr, rnd, p, stretch); break;
            case PadSynth.T_CYMBAL: s = cymbal(sr, rnd, p, stretch); break;
            case PadSynth.T_TOM: s = tom(sr, rnd, p, stretch); break;
            case PadSynth.T_PERC: s = perc(sr, rnd, p, stretch, tone); break;
            case PadSynth.T_SUB: s = sub(sr, rnd, p, stretch); break;
            case PadSynth.T_LOG: s = logDrum(sr, rnd, p, stretch, tone); break;
            case PadSynth.T_BASS: s = bassHit(sr, rnd, p, stretch); break;
            case PadSynth.T_STAB: s = stab(sr, rnd, p, stretch, false); break;
            case PadSynth.T_CHORD: s = stab(sr, rnd, p, stretch, true); break;
            case PadSynth.T_CHOP: s = chop(sr, rnd, p, stretch); break;
            case PadSynth.T_RISER: s = riser(sr, rnd, p); break;
            case PadSynth.T_IMPACT: s = impact(sr, rnd, p, stretch); break;
            case PadSynth.T_TEXTURE: s = texture(sr, rnd, p); break;
            // An unknown type yields sr/10 zero samples (0.1 s); the peak stays 0, so
            // normalization is skipped.
            default: s = new float[sr / 10]; break;
        }
        // Filtering happens before normalization, so the level lost in the low-pass is restored by
        // the gain below.
        if (bright < 1f) lowPass(s, bright);
        // 归一化到 0.85 峰值
        float peak = 0f;
        for (int i = 0; i < s.length; i++) peak = Math.max(peak, Math.abs(s[i]));
        // The threshold keeps near-silent buffers from being boosted to full scale and avoids
        // dividing by zero.
        if (peak > 0.001f) {
            // For example, a peak of 1.7 gives a gain of 0.5, leaving the largest magnitude at
            // 0.85.
            float gain = 0.85f / peak;
            for (int i = 0; i < s.length; i++) s[i] *= gain;
        }
        return s;
    }

    private static float[] alloc(int sr, float seconds) {
        // Zero or negative durations still produce 64 samples; at sr 44100 and 0.475 s, the buffer
        // has 20947 samples.
        return new float[Math.max(64, (int) (sr * seconds))];
    }

    /**
     * decayTime is a fraction of the buffer length, and the per-sample multiplier is applied
     * cumulatively. Math.max keeps the exponent finite when decayTime*length is below 1.
     */
    private static void envExp(float[] a, float decayTime) {
        // 指数衰减包络，decayTime 约衰减到 e^-1
        float k = 1f;
        float curve = (float) Math.exp(-1.0 / Math.max(1f, decayTime * a.length));
        for (int i = 0; i < a.length; i++) {
            a[i] *= k;
            k *= curve;
        }
    }

    /**
     * Maps nextFloat's [0,1) range onto [-1,1).
     */
    private static float n(Random rnd) { return rnd.nextFloat() * 2f - 1f; }

    /**
     * One-pole high-pass y[i]=coef*(y[i-1]+x[i]-x[i-1]), run in place with zero initial state; the
     * first output sample is coef*x[0].
     */
    private static void highPass(float[] a, float coef) { // coef越接近1截止频率越低
        float prevIn = 0, prevOut = 0;
        for (int i = 0; i < a.length; i++) {
            float out = coef * (prevOut + a[i] - prevIn);
            prevIn = a[i];
            prevOut = out;
            a[i] = out;
        }
    }

    /**
     * One-pole smoother run in place from zero state; coef 1 leaves the signal unchanged, and
     * smaller values smooth it more.
     */
    private static void lowPass(float[] a, float coef) { // coef越大保留越多高频
        float prev = 0;
        for (int i = 0; i < a.length; i++) {
            prev += coef * (a[i] - prev);
            a[i] = prev;
        }
    }

    // 0 KICK
    private static float[] kick(int sr, Random rnd, float[] p, float stretch, float tone) {
        // p[0] is the start pitch, p[1] the end pitch, p[2] the length, p[3] the click amount and
        // p[4] the drive.
        float[] a = alloc(sr, p[2] * stretch + 0.05f);
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            // Pitch glides from p[0] to p[1] over the normalized time t; at t=1, exp(-9) is about
            // 0.0001, so the pitch has effectively reached p[1]. Longer buffers therefore glide
            // more slowly.
            double freq = p[1] + (p[0] - p[1]) * Math.exp(-9.0 * t);
            // Phase is accumulated per sample rather than computed as freq*time, so the waveform
            // stays continuous while the frequency changes.
            phase += 2.0 * Math.PI * freq / sr;
            double env = Math.exp(-t * 5.2 / stretch);
            a[i] = (float) (Math.sin(phase) * env);
            // This adds a 6 ms noise click that ramps linearly to zero; at 44100 Hz it covers
            // samples 0..264.
            if (i < sr * 0.006) a[i] += n(rnd) * 0.5f * p[3] * tone * (1f - i / (sr * 0.006f));
        }
        // tanh saturation keeps samples inside (-1,1); p[4]=0 still applies plain tanh.
        for (int i = 0; i < a.length; i++) a[i] = (float) Math.tanh(a[i] * (1f + p[4]));
        return a;
    }

    // 1 SNARE
    private static float[] snare(int sr, Random rnd, float[] p, float stretch, float tone) {
        // p[0] is the body pitch, p[1] the length and p[2] the noise level.
        float[] a = alloc(sr, p[1] * stretch + 0.04f);
        float[] noise = new float[a.length];
        for (int i = 0; i < a.length; i++) noise[i] = n(rnd);
        // Filtering the noise before mixing removes its low end, so the sine body supplies the
        // lows.
        highPass(noise, 0.72f);
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            phase += 2.0 * Math.PI * p[0] / sr;
            // The body decays faster (11) than the noise (6.5), so the noise forms the tail.
            double bodyEnv = Math.exp(-t * 11.0 / stretch);
            double noiseEnv = Math.exp(-t * 6.5 / stretch);
            double body = Math.sin(phase) * bodyEnv * 0.75;
            double nz = noise[i] * noiseEnv * p[2];
            a[i] = (float) (body + nz);
            // The 3 ms transient is scaled by tone and has no fade, unlike the kick click.
            if (i < sr * 0.003) a[i] += n(rnd) * 0.3f * tone;
        }
        return a;
    }

    // 2 CLAP
    private static float[] clap(int sr, Random rnd, float[] p, float stretch) {
        float[] a = alloc(sr, p[0] * stretch + 0.25f);
        float[] noise = new float[a.length];
        for (int i = 0; i < a.length; i++) noise[i] = n(rnd);
        // Low-pass followed by high-pass band-limits the noise before shaping.
        lowPass(noise, 0.5f);
        highPass(noise, 0.55f);
        // p[2] scales the 11 ms spacing between 0.7x and 1.3x; at sr 44100 with p[2]=0.5, burst is
        // 485 samples.
        int burst = (int) (sr * 0.011 * (0.7 + p[2] * 0.6)); // 间隔
        for (int i = 0; i < a.length; i++) {
            // t is in seconds here, so the burst timing does not depend on the buffer length.
            double t = (double) i / sr;
            double env = 0;
            // Three bursts start at 0, burst and 2*burst samples, and each decays at 90 per
            // second.
            for (int b = 0; b < 3; b++) {
                double dt = t - b * burst / (double) sr;
                if (dt >= 0) env += Math.exp(-dt * 90.0);
            }
            // Before the third burst ends, max(0, ...) makes tail equal 1; the sum with env is
            // then capped at 1.4 on the next line.
            double tail = Math.exp(-Math.max(0, t - 3.0 * burst / sr) * 7.0 / stretch);
            a[i] = (float) (noise[i] * Math.min(1.4, env + tail));
        }
        return a;
    }

    // 3 HAT
    private static float[] hat(int sr, Random rnd, float[] p, float stretch) {
        float[] a = alloc(sr, p[0] * stretch + 0.03f);
        // Six square-wave partials are summed, and every frequency is multiplied by p[2]+2.2.
        double[] freqs = {317, 449, 587, 719, 863, 1013};
        double[] ph = new double[6];
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            double v = 0;
            for (int f = 0; f < 6; f++) {
                ph[f] += 2.0 * Math.PI * freqs[f] * (p[2] + 2.2) / sr;
                // The sign of the sine gives a square wave of amplitude 0.14 per partial.
                v += (Math.sin(ph[f]) > 0 ? 1 : -1) * 0.14;
            }
            v += n(rnd) * 0.5;
            // p[0] sets both the length and the decay: above 0.4 it uses the slow 2.6 rate,
            // otherwise 16.
            double env = Math.exp(-t * (p[0] > 0.4 ? 2.6 : 16.0) / stretch);
            a[i] = (float) (v * env);
        }
        // Higher p[1] lowers the coefficient; for example, p[1]=1 gives 0.76.
        highPass(a, 0.86f - p[1] * 0.1f);
        return a;
    }

    // 4 CYMBAL
    private static float[] cymbal(int sr, Random rnd, float[] p, float stretch) {
        // No constant is added to the length; for p[0]=0, alloc's 64-sample minimum applies.
        float[] a = alloc(sr, p[0] * stretch);
        double[] freqs = {271, 389, 463, 587, 701, 829, 977, 1153};
        double[] ph = new double[8];
        float[] noise = new float[a.length];
        for (int i = 0; i < a.length; i++) noise[i] = n(rnd);
        highPass(noise, 0.8f);
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            double v = 0;
            for (int f = 0; f < 8; f++) {
                ph[f] += 2.0 * Math.PI * freqs[f] * (p[1] + 1.4) / sr;
                // Partial amplitudes fall from 0.1 to 0.058 for the eighth partial.
                v += Math.sin(ph[f]) * (0.1 - f * 0.006);
            }
            v += noise[i] * 0.35;
            double env = Math.exp(-t * 1.9 / stretch);
            a[i] = (float) (v * env);
        }
        // A second high-pass after mixing also filters the sine partials, not just the noise.
        highPass(a, 0.8f);
        return a;
    }

    // 5 TOM
    private static float[] tom(int sr, Random rnd, float[] p, float stretch) {
        float[] a = alloc(sr, p[1] * stretch + 0.03f);
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            // Pitch falls linearly by p[2]*25% by the end; for example, p[0]=120 with p[2]=1 ends
            // at 90 Hz.
            double freq = p[0] * (1.0 - p[2] * 0.25 * t);
            phase += 2.0 * Math.PI * freq / sr;
            double body = Math.sin(phase) * Math.exp(-t * 4.5 / stretch);
            // The ring partial reuses the body phase at 1.5x, so it follows the same pitch drop.
            double ring = Math.sin(phase * 1.5) * 0.25 * Math.exp(-t * 7.0 / stretch);
            a[i] = (float) (body + ring);
            if (i < sr * 0.004) a[i] += n(rnd) * 0.2f;
        }
        return a;
    }

    // 6 PERC
    private static float[] perc(int sr, Random rnd, float[] p, float stretch, float tone) {
        // p[0] is truncated to pick the sub-kind. Where used, p[1] is the pitch and p[2] the
        // length; the block, rim and default kinds use fixed lengths that ignore stretch.
        int kind = (int) p[0];
        switch (kind) {
            case PadSynth.P_SHAKER: {
                float[] a = alloc(sr, p[2] * stretch + 0.02f);
                for (int i = 0; i < a.length; i++) a[i] = n(rnd);
                highPass(a, 0.8f);
                for (int i = 0; i < a.length; i++) {
                    double t = (double) i / a.length;
                    // The sine window reaches π at t of about 0.87 (1/1.15) and stays at sin(π)
                    // after that, so the last 13% of the buffer is silent.
                    a[i] *= (float) (Math.sin(Math.min(1.0, t * 1.15) * Math.PI) * (0.4 + 0.6 * Math.exp(-t * 2.0)));
                }
                return a;
            }
            case PadSynth.P_TAMB: {
                float[] a = alloc(sr, p[2] * stretch + 0.02f);
                double p1 = 0, p2 = 0;
                for (int i = 0; i < a.length; i++) {
                    double t = (double) i / a.length;
                    p1 += 2 * Math.PI * 5300 / sr;
                    p2 += 2 * Math.PI * 7100 / sr;
                    double v = (Math.sin(p1) + Math.sin(p2)) * 0.12;
                    v = v * Math.exp(-t * 14.0 / stretch);
                    v += n(rnd) * 0.4 * Math.exp(-t * 9.0 / stretch);
                    a[i] = (float) v;
                }
                highPass(a, 0.75f);
                return a;
            }
            case PadSynth.P_COWBELL: {
                float[] a = alloc(sr, p[2] * stretch + 0.02f);
                // The second square oscillator runs at 1.483 times p[1].
                double f1 = p[1], f2 = p[1] * 1.483f;
                double ph1 = 0, ph2 = 0;
                for (int i = 0; i < a.length; i++) {
                    double t = (double) i / a.length;
                    ph1 += 2 * Math.PI * f1 / sr;
                    ph2 += 2 * Math.PI * f2 / sr;
                    double v = (Math.sin(ph1) > 0 ? 1 : -1) * 0.5 + (Math.sin(ph2) > 0 ? 1 : -1) * 0.32;
                    v *= Math.exp(-t * 8.0 / stretch);
                    a[i] = (float) v;
                }
                lowPass(a, 0.5f);
                return a;
            }
            case PadSynth.P_BLOCK: {
                // Fixed at 0.09 s; only the pitch p[1] and the tone-scaled 2 ms click vary.
                float[] a = alloc(sr, 0.09f);
                double phase = 0;
                for (int i = 0; i < a.length; i++) {
                    double t = (double) i / a.length;
                    phase += 2 * Math.PI * p[1] / sr;
                    double body = Math.sin(phase) * Math.exp(-t * 26.0);
                    a[i] = (float) body;
                    if (i < sr * 0.002) a[i] += n(rnd) * 0.4f * tone;
                }
                return a;
            }
            case PadSynth.P_RIM: {
                float[] a = alloc(sr, 0.07f);
                double phase = 0;
                for (int i = 0; i < a.length; i++) {
                    double t = (double) i / a.length;
                    phase += 2 * Math.PI * 1720 / sr;
                    double v = Math.sin(phase) * Math.exp(-t * 30.0);
                    v += n(rnd) * 0.35 * Math.exp(-t * 40.0);
                    a[i] = (float) v;
                }
                highPass(a, 0.4f);
                return a;
            }
            default: {
                // A 0.06 s noise burst, band-limited by a low-pass followed by a high-pass.
                float[] a = alloc(sr, 0.06f);
                for (int i = 0; i < a.length; i++) {
                    double t = (double) i / a.length;
                    double v = n(rnd) * Math.exp(-t * 34.0);
                    a[i] = (float) v;
                }
                lowPass(a, 0.35f);
                highPass(a, 0.3f);
                return a;
            }
        }
    }

    // 7 SUB
    private static float[] sub(int sr, Random rnd, float[] p, float stretch) {
        float[] a = alloc(sr, p[2] * stretch + 0.05f);
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            // A slower glide than the kick (6 versus 9), so the pitch drop lasts longer relative
            // to the length.
            double freq = p[1] + (p[0] - p[1]) * Math.exp(-6.0 * t);
            phase += 2.0 * Math.PI * freq / sr;
            double v = Math.sin(phase) * Math.exp(-t * 2.6 / stretch);
            // Drive ranges from 1 when p[3]=0 upward; for example, p[3]=1 triples the input to
            // tanh.
            v = Math.tanh(v * (p[3] * 2f + 1f));
            a[i] = (float) v;
        }
        return a;
    }

    // 8 LOG DRUM
    private static float[] logDrum(int sr, Random rnd, float[] p, float stretch, float tone) {
        float[] a = alloc(sr, p[1] * stretch + 0.05f);
        double phase1 = 0, phase2 = 0;
        for (int i = 0; i < a.length; i++) {
            // t is in seconds, so the bend and decays use absolute time. The pitch starts at
            // 1.8*p[0] and settles toward p[0] with a time constant of about 38 ms.
            double t = (double) i / sr;
            double bend = p[0] * (1.0 + 0.8 * Math.exp(-26.0 * t));
            phase1 += 2.0 * Math.PI * bend / sr;
            phase2 += 2.0 * Math.PI * bend * 2.0 / sr;
            double env = Math.exp(-t * 2.4 / stretch);
            // The octave partial fades on its own at 7 per second, on top of the shared envelope.
            double v = Math.sin(phase1) * 0.9 + Math.sin(phase2) * 0.16 * Math.exp(-t * 7.0);
            a[i] = (float) (v * env);
            if (i < sr * 0.005) a[i] += n(rnd) * 0.4f * p[2] * tone * (1f - i / (sr * 0.005f));
        }
        // Fixed 1.25x saturation, applied after the click is added.
        for (int i = 0; i < a.length; i++) a[i] = (float) Math.tanh(a[i] * 1.25);
        return a;
    }

    // 9 BASS HIT
    private static float[] bassHit(int sr, Random rnd, float[] p, float stretch) {
        float[] a = alloc(sr, p[1] * stretch + 0.03f);
        float filt = 0;
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            phase += 2.0 * Math.PI * p[0] / sr;
            // saw-ish
            double saw = 2.0 * (phase / (2 * Math.PI) - Math.floor(0.5 + phase / (2 * Math.PI)));
            double sq = Math.sin(phase) > 0 ? 0.7 : -0.7;
            // p[2] crossfades from a pure sine at 0 to a saw+square mix at 1.
            double osc = saw * p[2] * 0.6 + sq * p[2] * 0.3 + Math.sin(phase) * (1 - p[2]);
            // The filter coefficient sweeps from 0.58 down toward about 0.081, closing the filter
            // as the note decays.
            float cut = (float) (0.08 + 0.5 * Math.exp(-t * 6.0));
            // This one-pole low-pass has a time-varying coefficient; filt carries its state across
            // samples.
            filt += cut * ((float) osc - filt);
            double env = Math.exp(-t * 3.4 / stretch);
            a[i] = (float) (filt * env * 1.6);
        }
        return a;
    }

    // 10/11 STAB
    private static float[] stab(int sr, Random rnd, float[] p, float stretch, boolean longTail) {
        float[] a = alloc(sr, (p[2] * stretch + 0.05f));
        // p[1] picks the intervals: 1 is a minor triad, 2 a dominant seventh, 3 a minor seventh, 4
        // a major triad plus ninth, and anything else a major triad.
        int chord = (int) p[1];
        int[] semis;
        switch (chord) {
            case 1: semis = new int[]{0, 3, 7}; break;
            case 2: semis = new int[]{0, 4, 7, 10}; break;
            case 3: semis = new int[]{0, 3, 7, 10}; break;
            case 4: semis = new int[]{0, 4, 7, 14}; break;
            default: semis = new int[]{0, 4, 7}; break;
        }
        double[] ph = new double[semis.length];
        double[] freqs = new double[semis.length];
        for (int n = 0; n < freqs.length; n++) {
            // (n-1)*0.0015 detunes the first note 0.15% flat and the third 0.15% sharp; for
            // example, p[0]=220 with 7 semitones gives about 330.6 Hz.
            freqs[n] = p[0] * Math.pow(2.0, semis[n] / 12.0) * (1.0 + (n - 1) * 0.0015);
        }
        // The chord variant gets a 60 ms linear fade-in, the stab 4 ms.
        int attack = (int) (sr * (longTail ? 0.06 : 0.004));
        float filt = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            double v = 0;
            for (int n = 0; n < semis.length; n++) {
                ph[n] += 2.0 * Math.PI * freqs[n] / sr;
                double saw = 2.0 * (ph[n] / (2 * Math.PI) - Math.floor(0.5 + ph[n] / (2 * Math.PI)));
                v += saw * 0.3 + Math.sin(ph[n] * 2) * 0.08;
            }
            // The chord keeps its filter open longer (1.2 versus 5.0 per length).
            float cut = (float) (0.1 + 0.45 * Math.exp(-t * (longTail ? 1.2 : 5.0)));
            filt += cut * ((float) v - filt);
            double env = Math.exp(-t * (longTail ? 1.4 : 4.2) / stretch);
            if (i < attack) env *= (i / (double) attack);
            a[i] = (float) (filt * env * 1.35);
        }
        return a;
    }

    // 12 VOCAL CHOP
    private static float[] chop(int sr, Random rnd, float[] p, float stretch) {
        float[] a = alloc(sr, (p[2] * stretch + 0.3f));
        // 两组共振峰 (vowel)
        double[][] vowels = {
                {730, 1090}, {440, 1800}, {270, 2290}, {300, 870}, {640, 1190}
        };
        // p[1] is truncated and wrapped over the five formant pairs.
        double[] vowel = vowels[((int) p[1]) % vowels.length];
        float f1 = 0, f2 = 0;
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            // t is in seconds, so the gate times below are absolute.
            double t = (double) i / sr;
            phase += 2.0 * Math.PI * p[0] / sr; // 基频
            // 锯齿波近似声门激励
            double src = 2.0 * (phase / (2 * Math.PI) - Math.floor(0.5 + phase / (2 * Math.PI)));
            // 两个一阶共振近似
            float c1 = (float) Math.min(0.9, 2 * Math.PI * vowel[0] / sr);
            float c2 = (float) Math.min(0.9, 2 * Math.PI * vowel[1] / sr);
            f1 += c1 * ((float) src - f1);
            f2 += c2 * ((float) src - f2);
            double formant = f1 * 0.9 + (f2 - f1) * 0.7;
            // chop gate 断点
            double gate = 0;
            // Gates open at 0, 0.16 and 0.32 s. Each fades in over 20 ms and then decays at 16 per
            // second, and their sum is capped at 1.2.
            for (int c = 0; c < 3; c++) {
                double dt = t - c * 0.16;
                if (dt >= 0) gate += Math.exp(-dt * 16.0) * (dt < 0.02 ? dt / 0.02 : 1);
            }
            gate = Math.min(1.2, gate);
            double env = gate * Math.exp(-t * 1.2 / stretch);
            a[i] = (float) (formant * env * 1.8);
        }
        return a;
    }

    // 13 RISER
    private static float[] riser(int sr, Random rnd, float[] p) {
        // Length is p[0] seconds, not scaled by stretch. Layers differ only by seed and the shared
        // low-pass.
        float[] a = alloc(sr, p[0]);
        double phase = 0;
        float lp = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            // Pitch rises quadratically from 90 Hz to p[1], so most of the climb happens near the
            // end.
            double freq = 90.0 + t * t * (p[1] - 90.0f);
            phase += 2.0 * Math.PI * freq / sr;
            // The noise smoothing coefficient grows from 0.03 to 0.43, so the noise brightens over
            // time.
            lp += (float) (0.03 + t * 0.4) * (n(rnd) - lp);
            double tone = Math.sin(phase) * 0.4 + lp * 1.2;
            // The envelope peaks near t≈0.93 and is about 0.83 at t=1 (1*exp(-0.192)), so the
            // riser ends loud rather than fading out.
            double env = t * Math.exp(-Math.pow(t - 0.92, 2) * 30.0);
            a[i] = (float) (tone * env);
        }
        return a;
    }

    // 14 IMPACT
    private static float[] impact(int sr, Random rnd, float[] p, float stretch) {
        // p[0] is the length; everything else is fixed.
        float[] a = alloc(sr, p[0] * stretch + 0.1f);
        float[] noise = new float[a.length];
        for (int i = 0; i < a.length; i++) noise[i] = n(rnd);
        // A 0.24 coefficient leaves mostly low rumble in the noise.
        lowPass(noise, 0.24f);
        double phase = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            // Pitch drops from 158 Hz toward 38 Hz over the normalized length.
            double freq = 38.0 + 120.0 * Math.exp(-8.0 * t);
            phase += 2.0 * Math.PI * freq / sr;
            double body = Math.sin(phase) * 0.95;
            double boom = body + noise[i] * 0.8;
            double env = Math.exp(-t * 2.2 / stretch);
            a[i] = (float) (boom * env);
        }
        return a;
    }

    // 15 TEXTURE
    private static float[] texture(int sr, Random rnd, float[] p) {
        // Like riser, the length ignores stretch.
        float[] a = alloc(sr, p[1]);
        float lp = 0;
        double phase1 = 0, phase2 = 0;
        for (int i = 0; i < a.length; i++) {
            double t = (double) i / a.length;
            phase1 += 2.0 * Math.PI * p[0] / sr;
            // The 0.7% detune makes the two sines beat; p[0]=200 gives 201.4 Hz and a 1.4 Hz beat.
            phase2 += 2.0 * Math.PI * p[0] * 1.007 / sr;
            lp += (n(rnd) - lp) * 0.05f;
            double tone = (Math.sin(phase1) + Math.sin(phase2)) * 0.22 + lp * 0.9;
            // This half-sine fades in and out over the first ~95% (1/1.05) of the buffer, and the
            // remainder is silent.
            double env = Math.sin(Math.min(1.0, t * 1.05) * Math.PI);
            a[i] = (float) (tone * env);
        }
        return a;
    }
}

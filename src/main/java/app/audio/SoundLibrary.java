package app.audio;

import java.util.Arrays;
import java.util.List;

import app.audio2.AudioProcessing;

/**
 * Background music, ambience and effect sounds, made procedurally at 44.1 kHz mono (no assets).
 * The same id always gives the same samples. BackgroundTask2 writes them to sounds/<id>.wav under
 * the work folder, guarded by lock.
 */
public final class SoundLibrary {
    public static final SoundLibrary instance = new SoundLibrary();
    public static final Object lock = new Object();
    public static final List musicIds = Arrays.asList("calm", "warm", "hopeful", "mystery", "dreamy", "tension");
    public static final List ambienceIds = Arrays.asList("rain", "wind", "ocean", "stream", "fire", "night");
    public static final List effectIds = Arrays.asList("chime", "bell", "whoosh", "click", "thunder", "heartbeat");

    static final int RATE = 44100;

    /** The samples of a sound; an unknown id gives an empty array. */
    public final float[] synthesize(String id) {
        switch (id) {
            // music: a chord progression of soft pads with a slow arpeggio
            case "calm": return music(new int[][]{{57, 60, 64}, {53, 57, 60}, {48, 52, 55}, {55, 59, 62}}, 8.0, 0.0, 1L);
            case "warm": return music(new int[][]{{48, 52, 55, 59}, {45, 48, 52, 55}, {50, 53, 57, 60}, {43, 47, 50, 53}}, 7.0, 0.5, 2L);
            case "hopeful": return music(new int[][]{{60, 64, 67}, {55, 59, 62}, {57, 60, 64}, {53, 57, 60}}, 6.0, 1.0, 3L);
            case "mystery": return music(new int[][]{{45, 48, 52}, {46, 50, 53}, {44, 47, 51}, {45, 48, 52}}, 8.0, 0.3, 4L);
            case "dreamy": return music(new int[][]{{53, 57, 60, 64}, {50, 53, 57, 60}, {55, 59, 62, 65}, {48, 52, 55, 59}}, 9.0, 0.7, 5L);
            case "tension": return music(new int[][]{{40, 47, 52}, {41, 47, 53}, {40, 46, 52}, {39, 46, 51}}, 5.0, 1.0, 6L);
            // ambience: shaped noise
            case "rain": return rain(7L);
            case "wind": return wind(8L);
            case "ocean": return ocean(9L);
            case "stream": return stream(10L);
            case "fire": return fire(11L);
            case "night": return night(12L);
            // effects
            case "chime": return bellTone(new double[]{1046.5, 1318.5, 1568.0}, 2.5, 0.12);
            case "bell": return bellTone(new double[]{523.25, 1174.7, 1567.9, 2637.0}, 3.5, 0.0);
            case "whoosh": return whoosh(13L);
            case "click": return click(14L);
            case "thunder": return thunder(15L);
            case "heartbeat": return heartbeat();
            default: return new float[0];
        }
    }

    static double midiToHz(int note) {
        return 440.0 * Math.pow(2.0, (note - 69) / 12.0);
    }

    /** Four chords of chordSeconds each, looped twice: pads plus, with arpeggio above 0, plucked notes. */
    static float[] music(int[][] chords, double chordSeconds, double arpeggio, long seed) {
        int chordLength = (int) (chordSeconds * RATE);
        float[] out = new float[chordLength * chords.length * 2];
        SeededRandom random = new SeededRandom(seed);
        for (int c = 0; c < chords.length * 2; c++) {
            int[] chord = chords[c % chords.length];
            int start = c * chordLength;
            for (int note : chord) {
                double hz = midiToHz(note);
                double detune = 1.0 + (random.nextDouble() - 0.5) * 0.004;
                for (int i = 0; i < chordLength; i++) {
                    double t = (double) i / RATE;
                    // slow attack and release so chords crossfade
                    double env = Math.min(1.0, t / 1.5) * Math.min(1.0, (chordSeconds - t) / 1.5 + 0.15);
                    double v = Math.sin(2 * Math.PI * hz * t) + 0.35 * Math.sin(2 * Math.PI * hz * 2 * detune * t) + 0.15 * Math.sin(2 * Math.PI * hz * 3 * t);
                    out[start + i] += (float) (v * env * 0.08);
                }
            }
            if (arpeggio > 0.0) {
                int steps = (int) (chordSeconds * 2);
                int stepLength = chordLength / steps;
                for (int s = 0; s < steps; s++) {
                    if (random.nextDouble() > 0.35 + 0.5 * arpeggio) {
                        continue;
                    }
                    double hz = midiToHz(chord[(int) (random.nextDouble() * chord.length)] + 12);
                    int noteStart = start + s * stepLength;
                    int noteLength = Math.min((int) (1.2 * RATE), out.length - noteStart);
                    for (int i = 0; i < noteLength; i++) {
                        double t = (double) i / RATE;
                        out[noteStart + i] += (float) (Math.sin(2 * Math.PI * hz * t) * Math.exp(-t * 3.5) * 0.12 * arpeggio);
                    }
                }
            }
        }
        AudioProcessing.filter(out, lowpass(3500.0, 0.7));
        fadeEdges(out, 0.05);
        return out;
    }

    static float[] noise(int length, long seed) {
        SeededRandom random = new SeededRandom(seed);
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            out[i] = random.nextSignedFloat();
        }
        return out;
    }

    static float[] rain(long seed) {
        int length = 30 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, highpass(600.0, 0.7));
        AudioProcessing.filter(out, lowpass(7000.0, 0.7));
        SeededRandom random = new SeededRandom(seed + 100);
        // drops: short bright ticks
        for (int d = 0; d < 30 * 40; d++) {
            int at = (int) (random.nextDouble() * (length - 400));
            float amp = (float) (0.2 + random.nextDouble() * 0.6);
            for (int i = 0; i < 400; i++) {
                out[at + i] += (float) (amp * Math.exp(-i / 40.0) * Math.sin(i * (0.6 + random.nextDouble() * 0.02)));
            }
        }
        scale(out, 0.3f);
        return crossfadeLoop(out, 1.0);
    }

    static float[] wind(long seed) {
        int length = 30 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, lowpass(500.0, 0.7));
        for (int i = 0; i < length; i++) {
            double t = (double) i / RATE;
            double gust = 0.55 + 0.3 * Math.sin(2 * Math.PI * t / 7.5) + 0.15 * Math.sin(2 * Math.PI * t / 3.0 + 1.0);
            out[i] *= (float) (gust * 1.6);
        }
        return crossfadeLoop(out, 1.0);
    }

    static float[] ocean(long seed) {
        int length = 30 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, lowpass(1200.0, 0.7));
        for (int i = 0; i < length; i++) {
            double t = (double) i / RATE;
            // one wave every 7.5 s, swelling and falling back
            double phase = (t % 7.5) / 7.5;
            double swell = Math.pow(Math.sin(Math.PI * phase), 2.0);
            out[i] *= (float) (0.15 + 0.85 * swell);
        }
        return crossfadeLoop(out, 1.0);
    }

    static float[] stream(long seed) {
        int length = 30 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, bandpass(1800.0, 0.6));
        SeededRandom random = new SeededRandom(seed + 100);
        float[] bubbles = new float[length];
        for (int b = 0; b < 30 * 12; b++) {
            int at = (int) (random.nextDouble() * (length - 4000));
            double hz = 600 + random.nextDouble() * 900;
            for (int i = 0; i < 4000; i++) {
                double t = (double) i / RATE;
                bubbles[at + i] += (float) (Math.sin(2 * Math.PI * hz * (1 + t * 6) * t) * Math.exp(-t * 60) * 0.3);
            }
        }
        for (int i = 0; i < length; i++) {
            out[i] = out[i] * 0.5f + bubbles[i];
        }
        return crossfadeLoop(out, 1.0);
    }

    static float[] fire(long seed) {
        int length = 30 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, lowpass(300.0, 0.7));
        scale(out, 1.5f);
        SeededRandom random = new SeededRandom(seed + 100);
        // crackles
        for (int c = 0; c < 30 * 8; c++) {
            int at = (int) (random.nextDouble() * (length - 600));
            float amp = (float) (0.3 + random.nextDouble() * 0.7);
            for (int i = 0; i < 600; i++) {
                out[at + i] += (float) (amp * random.nextSignedFloat() * Math.exp(-i / 80.0));
            }
        }
        return crossfadeLoop(out, 1.0);
    }

    static float[] night(long seed) {
        int length = 30 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, lowpass(400.0, 0.7));
        scale(out, 0.4f);
        // crickets: 4.5 kHz chirps in groups of three
        for (int i = 0; i < length; i++) {
            double t = (double) i / RATE;
            double inGroup = t % 1.1;
            double chirp = inGroup < 0.3 ? Math.max(0.0, Math.sin(Math.PI * (inGroup % 0.1) / 0.1)) : 0.0;
            out[i] += (float) (Math.sin(2 * Math.PI * 4500 * t) * chirp * 0.12);
        }
        return crossfadeLoop(out, 1.0);
    }

    static float[] bellTone(double[] partials, double seconds, double spread) {
        int length = (int) (seconds * RATE);
        float[] out = new float[length];
        for (int p = 0; p < partials.length; p++) {
            double hz = partials[p];
            double delay = p * spread;
            double decay = 1.5 + p * 0.8;
            for (int i = 0; i < length; i++) {
                double t = (double) i / RATE - delay;
                if (t < 0) {
                    continue;
                }
                out[i] += (float) (Math.sin(2 * Math.PI * hz * t) * Math.exp(-t * decay) * Math.min(1.0, t * 400) / (1 + p * 0.5));
            }
        }
        return out;
    }

    static float[] whoosh(long seed) {
        int length = (int) (1.2 * RATE);
        float[] out = noise(length, seed);
        float[] filtered = new float[length];
        // a band of noise sweeping up and back down
        int block = 512;
        for (int start = 0; start < length; start += block) {
            double t = (double) start / length;
            float[] part = Arrays.copyOfRange(out, start, Math.min(length, start + block));
            AudioProcessing.filter(part, bandpass(300 + 2500 * Math.sin(Math.PI * t), 1.5));
            double env = Math.sin(Math.PI * t);
            for (int i = 0; i < part.length; i++) {
                filtered[start + i] = (float) (part[i] * env);
            }
        }
        return filtered;
    }

    static float[] click(long seed) {
        int length = (int) (0.08 * RATE);
        float[] out = noise(length, seed);
        for (int i = 0; i < length; i++) {
            double t = (double) i / RATE;
            out[i] = (float) (out[i] * Math.exp(-t * 250) + Math.sin(2 * Math.PI * 2000 * t) * Math.exp(-t * 120) * 0.6);
        }
        return out;
    }

    static float[] thunder(long seed) {
        int length = 5 * RATE;
        float[] out = noise(length, seed);
        AudioProcessing.filter(out, lowpass(180.0, 0.7));
        SeededRandom random = new SeededRandom(seed + 100);
        for (int i = 0; i < length; i++) {
            double t = (double) i / RATE;
            double rumble = Math.min(1.0, t * 8) * Math.exp(-t * 0.9) * (0.7 + 0.3 * Math.sin(t * 9 + random.nextDouble() * 0.2));
            out[i] *= (float) (rumble * 3.0);
        }
        return out;
    }

    static float[] heartbeat() {
        int length = 2 * RATE;
        float[] out = new float[length];
        double[] beats = {0.0, 0.28, 1.0, 1.28};
        for (int b = 0; b < beats.length; b++) {
            int at = (int) (beats[b] * RATE);
            double amp = b % 2 == 0 ? 1.0 : 0.7;
            for (int i = 0; at + i < length && i < 0.15 * RATE; i++) {
                double t = (double) i / RATE;
                out[at + i] += (float) (Math.sin(2 * Math.PI * 55 * t) * Math.exp(-t * 30) * amp);
            }
        }
        return out;
    }

    static void scale(float[] samples, float factor) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] *= factor;
        }
    }

    static void fadeEdges(float[] samples, double seconds) {
        int n = Math.min(samples.length / 2, (int) (seconds * RATE));
        for (int i = 0; i < n; i++) {
            float g = (float) i / n;
            samples[i] *= g;
            samples[samples.length - 1 - i] *= g;
        }
    }

    /** Blends the last seconds into the start so the sound loops without a click; shortens it by that much. */
    static float[] crossfadeLoop(float[] samples, double seconds) {
        int n = (int) (seconds * RATE);
        if (samples.length <= 2 * n) {
            return samples;
        }
        float[] out = Arrays.copyOf(samples, samples.length - n);
        int tailStart = samples.length - n;
        for (int i = 0; i < n; i++) {
            float g = (float) i / n;
            out[i] = samples[i] * g + samples[tailStart + i] * (1 - g);
        }
        return out;
    }

    static BiquadCoefs lowpass(double frequency, double q) {
        double w = 2 * Math.PI * frequency / RATE;
        double alpha = Math.sin(w) / (2 * q);
        double cos = Math.cos(w);
        double a0 = 1 + alpha;
        return new BiquadCoefs((1 - cos) / 2 / a0, (1 - cos) / a0, (1 - cos) / 2 / a0, -2 * cos / a0, (1 - alpha) / a0);
    }

    static BiquadCoefs highpass(double frequency, double q) {
        double w = 2 * Math.PI * frequency / RATE;
        double alpha = Math.sin(w) / (2 * q);
        double cos = Math.cos(w);
        double a0 = 1 + alpha;
        return new BiquadCoefs((1 + cos) / 2 / a0, -(1 + cos) / a0, (1 + cos) / 2 / a0, -2 * cos / a0, (1 - alpha) / a0);
    }

    static BiquadCoefs bandpass(double frequency, double q) {
        double w = 2 * Math.PI * frequency / RATE;
        double alpha = Math.sin(w) / (2 * q);
        double cos = Math.cos(w);
        double a0 = 1 + alpha;
        return new BiquadCoefs(alpha / a0, 0.0, -alpha / a0, -2 * cos / a0, (1 - alpha) / a0);
    }
}

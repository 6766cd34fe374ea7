/*
 * Growable float sample buffer that other audio is summed into at a time offset; get and size
 * expose it through SampleSource.
 */
package app.audio;

import java.util.Arrays;

public final class SampleBuffer implements SampleSource {
    public float[] samples;

    public SampleBuffer() {
        this.samples = new float[0];
    }

    public SampleBuffer(float[] samples) {
        this.samples = samples;
    }

    public static void mixUnit(SampleBuffer buffer, float[] input, double seconds) {
        buffer.mix(seconds, 1.0f, input);
    }

    // adds input scaled by gain at the given time offset (44.1 kHz), growing the buffer as needed
    public void mix(double seconds, float gain, float[] input) {
        // The offset is truncated toward zero: at 44100 samples per second, 0.5 seconds gives
        // 22050, so a 1000-sample input ends at 23050.
        int offset = (int)(seconds * 44100.0);
        int end = input.length + offset;
        float[] current = this.samples;
        if(end > current.length) {
            // copyOf fills the new tail with zeros, so mixing past the end adds to silence; in the
            // example, a buffer 20000 long grows to 23050.
            float[] grown = Arrays.copyOf(current, input.length + offset);
            this.samples = grown;
        }
        int length = input.length;
        for(int index = 0; index < length; ++index) {
            float[] target = this.samples;
            int position = offset + index;
            float existing = target[position];
            // Samples are summed, not replaced, so overlapping inputs add up and can exceed 1.0.
            target[position] = input[index] * gain + existing;
        }
    }

    public float[] getSamples() {
        return this.samples;
    }

    public void setSamples(float[] samples) {
        this.samples = samples;
    }

    @Override
    public float get(int index) {
        return this.samples[index];
    }

    @Override
    public int size() {
        return this.samples.length;
    }
}

/*
 * Immutable bundle of ten audio settings: a source path, a gap and an overlap in milliseconds,
 * rate, pitch, a gain in decibels, two float values warmth and clarity, and two flags. It provides
 * value-based equality, hashing and a readable string form.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class AudioSettings {
    public final String path;
    public final double gapMs;
    public final float rate;
    public final float pitch;
    public final double gainDb;
    public final double overlapMs;
    public final boolean tidy;
    public final float warmth;
    public final float clarity;
    public final boolean keepGaps;

    public AudioSettings(String path, double gapMs, float rate, float pitch,
                         double gainDb, double overlapMs, boolean tidy,
                         float warmth, float clarity, boolean keepGaps) {
        this.path = path;
        this.gapMs = gapMs;
        this.rate = rate;
        this.pitch = pitch;
        this.gainDb = gainDb;
        this.overlapMs = overlapMs;
        this.tidy = tidy;
        this.warmth = warmth;
        this.clarity = clarity;
        this.keepGaps = keepGaps;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioSettings other)) return false;
        // Floating fields go through Double.compare and Float.compare rather than ==. Two NaN
        // values therefore count as equal, while 0.0 and -0.0 count as different, which matches
        // the boxed hash codes used below. Path goes through Intrinsics.areEqual, which accepts
        // null on either side.
        return Intrinsics.areEqual(path, other.path)
                && Double.compare(gapMs, other.gapMs) == 0
                && Float.compare(rate, other.rate) == 0
                && Float.compare(pitch, other.pitch) == 0
                && Double.compare(gainDb, other.gainDb) == 0
                && Double.compare(overlapMs, other.overlapMs) == 0
                && tidy == other.tidy
                && Float.compare(warmth, other.warmth) == 0
                && Float.compare(clarity, other.clarity) == 0
                && keepGaps == other.keepGaps;
    }

    @Override public int hashCode() {
        // Each later step folds one field in as 31 * result + fieldHash, in the same order that
        // equals checks them. For example, with a path hash h and a gapMs hash g, the second step
        // gives 31 * h + g.
        int result = path.hashCode();
        result = 31 * result + Double.hashCode(gapMs);
        result = 31 * result + Float.hashCode(rate);
        result = 31 * result + Float.hashCode(pitch);
        result = 31 * result + Double.hashCode(gainDb);
        result = 31 * result + Double.hashCode(overlapMs);
        result = 31 * result + Boolean.hashCode(tidy);
        result = 31 * result + Float.hashCode(warmth);
        result = 31 * result + Float.hashCode(clarity);
        result = 31 * result + Boolean.hashCode(keepGaps);
        return result;
    }

    @Override public String toString() {
        return "Item(path=" + path
                + ", gapMs=" + gapMs
                + ", rate=" + rate
                + ", pitch=" + pitch
                + ", gainDB=" + gainDb
                + ", overlapMs=" + overlapMs
                + ", tidy=" + tidy
                + ", warmth=" + warmth
                + ", clarity=" + clarity
                + ", keepGaps=" + keepGaps + ")";
    }
}

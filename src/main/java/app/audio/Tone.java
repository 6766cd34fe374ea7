/*
 * Immutable value of three float settings, warmth, clarity and room, with value equality and a
 * matching hash.
 */
package app.audio;

public final class Tone {
    public final float clarity;
    public final float room;
    public final float warmth;

    public Tone(float warmth, float clarity, float room) {
        this.warmth = warmth;
        this.clarity = clarity;
        this.room = room;
    }

    public final boolean isNeutral() {
        // Warmth and clarity count as neutral within ±0.01, room only when below 0.01; e.g.
        // (0.005, -0.005, 0) is neutral, (0.02, 0, 0) is not.
        return Math.abs(this.warmth) < 0.01 && Math.abs(this.clarity) < 0.01 && this.room < 0.01;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tone)) {
            return false;
        }
        Tone tone = (Tone) other;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(this.warmth, tone.warmth) == 0) {
            if (Float.compare(this.clarity, tone.clarity) == 0) {

                if (Float.compare(this.room, tone.room) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        return Float.hashCode(this.room) + ((Float.hashCode(this.clarity) + (Float.hashCode(this.warmth) * 31)) * 31);
    }

    public final String toString() {

        return "Tone(warmth=" + this.warmth + ", clarity=" + this.clarity + ", room=" + this.room + ")";
    }
}

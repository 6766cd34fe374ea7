package app.audio;

public final class Tone {
    public final float clarity;
    public final float room;
    public final float warmth;

    public Tone(float f, float f2, float f3) {
        this.warmth = f;
        this.clarity = f2;
        this.room = f3;
    }

    public final boolean isNeutral() {
        // warmth and clarity count as neutral within ±0.01. room is only checked from above, so
        // any negative room also counts as neutral.
        return Math.abs(this.warmth) < 0.01 && Math.abs(this.clarity) < 0.01 && this.room < 0.01;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tone)) {
            return false;
        }
        Tone tone = (Tone) obj;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. hashCode uses
        // Float.hashCode, which stays consistent with this.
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
        float f = this.room;

        float f2 = this.clarity;
        return Float.hashCode(f) + ((Float.hashCode(f2) + (Float.hashCode(this.warmth) * 31)) * 31);
    }

    public final String toString() {

        return "Tone(warmth=" + this.warmth + ", clarity=" + this.clarity + ", room=" + this.room + ")";
    }
}

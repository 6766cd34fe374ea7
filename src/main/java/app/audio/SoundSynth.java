package app.audio;

import java.util.List;

/**
 * The sound lists the page offers (op soundList): the ids SoundLibrary synthesizes, by kind.
 */
public final class SoundSynth {
    private SoundSynth() {}

    public static List getMoods() {
        return SoundLibrary.musicIds;
    }

    public static List getNatureSounds() {
        return SoundLibrary.ambienceIds;
    }

    public static List getEventSounds() {
        return SoundLibrary.effectIds;
    }
}

package app.audio2;

import app.audio.VoiceEngine;

public abstract class EnumDefaults {
    /**
     * FAST is the default engine, and STUDIO below is the alternative.
     */
    public static VoiceEngine getDefaultStyle() {
        return VoiceEngine.FAST;
    }

    public static VoiceEngine getAltStyle() {
        return VoiceEngine.STUDIO;
    }
}

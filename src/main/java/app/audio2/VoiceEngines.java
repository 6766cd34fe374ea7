/*
 * Static accessors that return the FAST and STUDIO VoiceEngine constants.
 */
package app.audio2;

import app.audio.VoiceEngine;

public abstract class VoiceEngines {
    public static VoiceEngine fast() {
        return VoiceEngine.FAST;
    }

    public static VoiceEngine studio() {
        return VoiceEngine.STUDIO;
    }
}

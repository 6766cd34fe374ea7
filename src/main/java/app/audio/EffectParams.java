/*
 * Mutable holder of effect settings: speed, tone, loudness, ceiling, head and tail padding, and a
 * path, a decibel level and fade values for each of the music and ambience tracks.
 */
package app.audio;

public final class EffectParams {
    public float speed;
    public Tone tone;
    public double loudness;
    public double ceiling;
    public String musicPath;
    public double musicVolumeDb;
    public double musicDuckDb;
    public double musicFadeIn;
    public double musicFadeOut;
    public double headMs;
    public double tailMs;
    public String ambiencePath;
    public double ambienceVolumeDb;
    public double ambienceFadeIn;
    public double ambienceFadeOut;
}

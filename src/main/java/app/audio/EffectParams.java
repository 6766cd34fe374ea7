package app.audio;

/**
 * Mutable bag of per-clip effect values. Unset fields stay 0, 0.0 or null.
 */
public final class EffectParams {
    public float volume;
    public Tone source;
    public double startMs;
    public double durationMs;
    public String label;
    public double tempo;
    public double pitchShift;
    public double fadeInMs;
    public double fadeOutMs;
    public double startTrim;
    public double endTrim;
    public String title;
    public double balance;
    public double gainDb;
    public double offsetMs;
}

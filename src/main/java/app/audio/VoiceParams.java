package app.audio;

/**
 * Mutable bag. Its fields start at 0, 0.0 or null until assigned.
 */
public final class VoiceParams {
   public float gain;
   public Tone curve;
   public double attack;
   public double release;
   public String label;
   public double startMs;
   public double endMs;
   public double length;
   public double mix;
   public double drive;
   public double cutoff;
   public String voice;
   public double resonance;
   public double lfoRate;
   public double lfoDepth;
}

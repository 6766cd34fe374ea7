/*
 * Mutable group of voice rendering settings: speech speed and tone, loudness limits, ambience and
 * music tracks with volumes, fades and ducking, and timing margins. It has public fields with no
 * checks, and unset fields stay zero or null.
 */
package app.audio;

public final class VoiceParams {
   public float speed;
   public Tone tone;
   public double loudness;
   public double ceiling;
   public String ambiencePath;
   public double ambienceVolumeDb;
   public double ambienceFadeIn;
   public double ambienceFadeOut;
   public double musicFadeOut;
   public double musicFadeIn;
   public double musicVolumeDb;
   public String musicPath;
   public double musicDuckDb;
   public double headMs;
   public double tailMs;
}

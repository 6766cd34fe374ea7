package media;

/**
 * Book tags written into exported audio: MP4 items, ID3 frames. Text fields start empty and
 * an empty field is left out of the file; cover holds JPEG or PNG bytes, or null for none.
 */
public final class AudioMetadata {
    public String title = "";
    public String author = "";
    public String narrator = "";
    public String year = "";
    // Free text such as the cloned-voice notice, written as a comment/description.
    public String note = "";
    public byte[] cover;

    /**
     * Callers pass 1; every field starts at its default and is set afterwards.
     */
    public AudioMetadata(int defaults) {
    }
}

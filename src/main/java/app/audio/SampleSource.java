/*
 * Indexed read access to float samples with a known count, where reads may throw IOException.
 */
package app.audio;

import java.io.IOException;

public interface SampleSource {
    float get(int index) throws IOException;

    int size();
}

/*
 * Shared mutable root directory, "." by default, which is the process's working directory.
 */
package app.audio;

import java.io.File;

public abstract class Storage {
    public static File root = new File(".");
}

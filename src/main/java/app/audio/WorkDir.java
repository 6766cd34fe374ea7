/*
 * Holds one shared working directory. It starts as the process's current directory "." until code
 * reassigns it.
 */
package app.audio;

import java.io.File;

public abstract class WorkDir {
   public static File dir = new File(".");
}

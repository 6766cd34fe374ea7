/*
 * Keeps a shared set of active names and tells a listener whether any remain, with every change
 * applied on the main thread.
 */
package app.audio;

import java.util.HashSet;

public abstract class ActiveItems {
   public static i1.l_2 listener;
   public static final HashSet<String> active = new HashSet<>();

   public static void setActive(String name, boolean add) {
      // The set changes later, when the main thread runs the task, so the set may not show this
      // change yet when the method returns.
      MainThread.runOnMain(new SetUpdateTask(name, add));
   }
}

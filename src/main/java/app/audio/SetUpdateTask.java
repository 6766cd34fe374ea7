/*
 * Main-thread task that adds a name to, or removes it from, the shared active set, then reports
 * whether the set is non-empty.
 */
package app.audio;

public final class SetUpdateTask extends j1.g_2 implements i1.a_2 {
   public final boolean $add;
   public final String $item;

   public SetUpdateTask(String item, boolean add) {
      super(0);
      this.$add = add;
      this.$item = item;
   }

   @Override
   public final Object a() {
      // add and remove return false when nothing changed, for example adding a name that is
      // already present. In that case the listener is skipped.
      boolean changed = this.$add ? ActiveItems.active.add(this.$item) : ActiveItems.active.remove(this.$item);
      if (changed) {
         i1.l_2 listener = ActiveItems.listener;
         if (listener != null) {
            // Passes true while at least one name stays active, and false once the last one is
            // removed. A null listener is simply skipped.
            listener.b(!ActiveItems.active.isEmpty());
         }
      }

      return Z0.e.c;
   }
}

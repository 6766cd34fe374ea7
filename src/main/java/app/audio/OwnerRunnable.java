/*
 * Runnable that starts a download manager. Both key branches call start(), so the key does not
 * change what happens.
 */
package app.audio;

public final class OwnerRunnable implements Runnable {
   public final int $key;
   public final DownloadManager manager;

   public OwnerRunnable(DownloadManager manager, int key) {
      this.$key = key;
      this.manager = manager;
   }

   @Override
   public final void run() {
      switch(this.$key) {
      case 0:
         this.manager.start();
         return;
      default:
         this.manager.start();
      }
   }
}

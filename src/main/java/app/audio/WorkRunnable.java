package app.audio;

import com.ixrivio.khbros.audiobook.DownloadService;

import app.audio2.SharedFlags;

public final class WorkRunnable implements Runnable {
   public final int mode;

   public WorkRunnable(int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
       switch (this.mode) {
           case 0:
            // Nothing to do in this mode.
            return;
           case 1:
            DownloadService.jobs.dequeue("work");
            return;
           // This mode acts only once SharedFlags.shuttingDown is set, at teardown. It then clears the active task
           // and refreshes the service.
           default:
            if (SharedFlags.shuttingDown) {
                MainThread.runOnMain(AppTask.CLEAR_ACTIVE);
                DownloadService.jobs.dequeue("work");
            }
            return;
       }
   }
}

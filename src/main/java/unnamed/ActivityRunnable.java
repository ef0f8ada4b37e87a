/*
 * Runnable that acts on one stored Activity when run, either recreating it or finishing it.
 */
package unnamed;

import android.app.Activity;

public final class ActivityRunnable implements Runnable {
   public final Activity activity;
   // 0 recreates the activity, anything else finishes it.
   public final int kind;

   public ActivityRunnable(Activity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            // The return stops kind 0 from falling through to finish, which would close the
            // activity that was just recreated.
            this.activity.recreate();
            return;
         default:
            this.activity.finish();
      }
   }
}

/*
 * Static wrapper that starts an activity through Instrumentation with an intent and an options
 * bundle, waiting until the platform call returns.
 */
package unnamed;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

public abstract class InstrumentationHelpers {
   public static void startActivitySync(
      Instrumentation instrumentation,
      Intent intent,
      Bundle bundle
   ) {
      instrumentation.startActivitySync(intent, bundle);
   }
}

/*
 * Function1 that hands a stored delay and duration, plus the incoming TouchInjectionScope, to one
 * of two GestureScopeKt calls.
 */
package unnamed;

import androidx.compose.ui.test.GestureScopeKt;
import androidx.compose.ui.test.TouchInjectionScope;

import kotlin.jvm.functions.Function1;

public final class TouchDurationGesture implements Function1 {
   public final long delay;
   public final long duration;
   // Selects which gesture this instance runs.
   public final int kind;

   public TouchDurationGesture(long delay, long duration, int kind) {
      this.kind = kind;
      this.delay = delay;
      this.duration = duration;
   }

   @Override
   public final Object invoke(Object arg) {
      Object result;
      switch (this.kind) {
         // Both branches pass the delay first and the duration second. Kind 0 calls e and any
         // other kind calls u, so swapping the constructor arguments changes the gesture's timing.
         case 0:
            result = GestureScopeKt.e(this.delay, this.duration, (TouchInjectionScope)arg);
            break;
         default:
            result = GestureScopeKt.u(this.delay, this.duration, (TouchInjectionScope)arg);
      }

      return result;
   }
}

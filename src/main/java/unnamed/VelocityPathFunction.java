/*
 * Function1 that evaluates a VelocityPathFinder at a time given as a Long, routing to the touch
 * helper or the trackpad helper by kind.
 */
package unnamed;

import androidx.compose.ui.test.TouchInjectionScopeKt;
import androidx.compose.ui.test.TrackpadInjectionScopeKt;
import androidx.compose.ui.test.VelocityPathFinder;

import kotlin.jvm.functions.Function1;

public final class VelocityPathFunction implements Function1 {
   public final VelocityPathFinder pathFinder;
   // Selects which body this instance runs.
   public final int kind;

   public VelocityPathFunction(VelocityPathFinder pathFinder, int kind) {
      this.kind = kind;
      this.pathFinder = pathFinder;
   }

   @Override
   public final Object invoke(Object arg) {
      // Each branch unboxes the Long to a primitive long, so a null argument throws
      // NullPointerException there.
      Long time = (Long)arg;
      switch (this.kind) {
         case 0:
            {
               long timeValue = time;
               return TouchInjectionScopeKt.a(this.pathFinder, timeValue);
            }
         // Any kind other than 0 selects the trackpad helper.
         default:
            {
               long timeValue = time;
               return TrackpadInjectionScopeKt.c(this.pathFinder, timeValue);
            }
      }
   }
}

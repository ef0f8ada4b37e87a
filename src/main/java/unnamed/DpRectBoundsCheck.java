/*
 * Function1 that checks a DpRect against one expected dp value, using one of eight
 * BoundsAssertionsKt calls chosen by kind.
 */
package unnamed;

import androidx.compose.ui.test.BoundsAssertionsKt;
import androidx.compose.ui.unit.DpRect;

import kotlin.jvm.functions.Function1;

public final class DpRectBoundsCheck implements Function1 {
   /**
    * The same expected value goes to whichever check the kind selects, so one instance verifies a
    * single measurement.
    */
   public final float expectedDp;
   // Selects which bounds check this instance runs.
   public final int kind;

   public DpRectBoundsCheck(float expectedDp, int kind) {
      this.kind = kind;
      this.expectedDp = expectedDp;
   }

   @Override
   public final Object invoke(Object arg) {
      // The argument is cast to DpRect once, before the switch, so a wrong type fails whatever the
      // kind; kinds 0 to 6 are explicit and every other value runs c.
      DpRect rect = (DpRect)arg;
      switch (this.kind) {
         case 0:
            return BoundsAssertionsKt.e(this.expectedDp, rect);
         case 1:
            return BoundsAssertionsKt.k(this.expectedDp, rect);
         case 2:
            return BoundsAssertionsKt.g(this.expectedDp, rect);
         case 3:
            return BoundsAssertionsKt.b(this.expectedDp, rect);
         case 4:
            return BoundsAssertionsKt.i(this.expectedDp, rect);
         case 5:
            return BoundsAssertionsKt.m(this.expectedDp, rect);
         case 6:
            return BoundsAssertionsKt.f(this.expectedDp, rect);
         default:
            return BoundsAssertionsKt.c(this.expectedDp, rect);
      }
   }
}

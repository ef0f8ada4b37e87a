/*
 * Function2 that compares two Long values through either the touch helper or the trackpad helper
 * and returns the result boxed as a Boolean.
 */
package unnamed;

import androidx.compose.ui.test.TouchInjectionScopeKt;
import androidx.compose.ui.test.TrackpadInjectionScopeKt;

import kotlin.jvm.functions.Function2;

public final class LongPairPredicate implements Function2 {
   // Selects which body this instance runs.
   public final int kind;

   public LongPairPredicate(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      // Both arguments are cast to Long before dispatch; kind 0 uses the touch helper and any
      // other kind uses the trackpad helper.
      Long firstValue = (Long)first;
      boolean result;
      switch (this.kind) {
         case 0:
            result = TouchInjectionScopeKt.e(firstValue, (Long)second);
            break;
         default:
            result = TrackpadInjectionScopeKt.a(firstValue, (Long)second);
      }

      return result;
   }
}

/*
 * Function1 that performs one of five GestureScopeKt calls for a single pointer id and duration
 * against the TouchInjectionScope it receives. Both values are stored once, so every invocation
 * acts on the same pointer with the same timing.
 */
package unnamed;

import androidx.compose.ui.test.GestureScopeKt;
import androidx.compose.ui.test.TouchInjectionScope;

import kotlin.jvm.functions.Function1;

public final class TouchPointGesture implements Function1 {
   public final int pointerId;
   public final long durationMillis;
   // Selects which gesture this instance runs.
   public final int kind;

   public TouchPointGesture(int pointerId, long durationMillis, int kind) {
      this.kind = kind;
      this.pointerId = pointerId;
      this.durationMillis = durationMillis;
   }

   @Override
   public final Object invoke(Object arg) {
      Object result;
      // Kinds 0 to 3 each pick a specific call and any other kind runs v; the result is returned
      // as Object without inspection.
      switch (this.kind) {
         case 0:
            result = GestureScopeKt.s(this.pointerId, this.durationMillis, (TouchInjectionScope)arg);
            break;
         case 1:
            result = GestureScopeKt.p(this.pointerId, this.durationMillis, (TouchInjectionScope)arg);
            break;
         case 2:
            result = GestureScopeKt.t(this.pointerId, this.durationMillis, (TouchInjectionScope)arg);
            break;
         case 3:
            result = GestureScopeKt.c(this.pointerId, this.durationMillis, (TouchInjectionScope)arg);
            break;
         default:
            result = GestureScopeKt.v(this.pointerId, this.durationMillis, (TouchInjectionScope)arg);
      }

      return result;
   }
}

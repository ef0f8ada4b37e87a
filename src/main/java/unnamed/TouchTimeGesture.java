/*
 * Function1 that passes one stored time in milliseconds, together with the incoming
 * TouchInjectionScope, to one of five GestureScopeKt calls.
 */
package unnamed;

import androidx.compose.ui.test.GestureScopeKt;
import androidx.compose.ui.test.TouchInjectionScope;

import kotlin.jvm.functions.Function1;

public final class TouchTimeGesture implements Function1 {
   public final long timeMillis;
   // Selects which gesture this instance runs.
   public final int kind;

   /**
    * Unlike the sibling gesture classes, this constructor takes the kind first and the time value
    * second.
    */
   public TouchTimeGesture(int kind, long timeMillis) {
      this.kind = kind;
      this.timeMillis = timeMillis;
   }

   @Override
   public final Object invoke(Object arg) {
      Object result;
      // Kinds 0 to 3 are explicit and every other value falls to r, so an unexpected kind still
      // runs a gesture instead of failing.
      switch (this.kind) {
         case 0:
            result = GestureScopeKt.j(this.timeMillis, (TouchInjectionScope)arg);
            break;
         case 1:
            result = GestureScopeKt.h(this.timeMillis, (TouchInjectionScope)arg);
            break;
         case 2:
            result = GestureScopeKt.a(this.timeMillis, (TouchInjectionScope)arg);
            break;
         case 3:
            result = GestureScopeKt.y(this.timeMillis, (TouchInjectionScope)arg);
            break;
         default:
            result = GestureScopeKt.r(this.timeMillis, (TouchInjectionScope)arg);
      }

      return result;
   }
}

/*
 * Function1 that runs one of four GestureScopeKt gestures against the TouchInjectionScope it
 * receives. It uses an x, y point and a duration stored at construction. The kind is also fixed
 * when the object is built, so one instance always performs the same gesture with the same values.
 */
package unnamed;

import androidx.compose.ui.test.GestureScopeKt;
import androidx.compose.ui.test.TouchInjectionScope;

import kotlin.jvm.functions.Function1;

public final class TouchGestureAction implements Function1 {
   /**
    * x and y go straight through as floats, in the same order, to every gesture.
    */
   public final float x;
   public final float y;
   public final long durationMillis;
   // Selects which gesture this instance runs.
   public final int kind;

   public TouchGestureAction(float x, float y, long durationMillis, int kind) {
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.durationMillis = durationMillis;
   }

   @Override
   public final Object invoke(Object arg) {
      switch (this.kind) {
         // Each branch copies the duration into a local and casts the argument before the call;
         // the cast throws ClassCastException if the argument is not a TouchInjectionScope.
         case 0:
            {
               long durationMillis = this.durationMillis;
               TouchInjectionScope scope = (TouchInjectionScope)arg;
               return GestureScopeKt.b(this.x, this.y, durationMillis, scope);
            }
         case 1:
            {
               long durationMillis = this.durationMillis;
               TouchInjectionScope scope = (TouchInjectionScope)arg;
               return GestureScopeKt.o(this.x, this.y, durationMillis, scope);
            }
         case 2:
            {
               long durationMillis = this.durationMillis;
               TouchInjectionScope scope = (TouchInjectionScope)arg;
               return GestureScopeKt.g(this.x, this.y, durationMillis, scope);
            }
         // Any kind other than 0, 1 or 2 lands here, including out-of-range values.
         default:
            {
               long durationMillis = this.durationMillis;
               TouchInjectionScope scope = (TouchInjectionScope)arg;
               return GestureScopeKt.w(this.x, this.y, durationMillis, scope);
            }
      }
   }
}

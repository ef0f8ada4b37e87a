/*
 * Function0 bound to one AndroidInputDispatcher that returns one of three values read from it,
 * chosen by the kind given at construction.
 */
package unnamed;

import androidx.compose.ui.test.AndroidInputDispatcher;

import kotlin.jvm.functions.Function0;

public final class InputDispatcherFunction implements Function0 {
   public final AndroidInputDispatcher dispatcher;
   // Selects which body this instance runs.
   public final int kind;

   public InputDispatcherFunction(AndroidInputDispatcher dispatcher, int kind) {
      this.kind = kind;
      this.dispatcher = dispatcher;
   }

   @Override
   public final Object invoke() {
      // Kinds 0 and 1 produce a float that is boxed to Float on return; any other kind returns the
      // g result directly, with no float conversion.
      float result;
      switch (this.kind) {
         case 0:
            result = AndroidInputDispatcher.k(this.dispatcher);
            break;
         case 1:
            result = AndroidInputDispatcher.j(this.dispatcher);
            break;
         default:
            return AndroidInputDispatcher.g(this.dispatcher);
      }

      return result;
   }
}

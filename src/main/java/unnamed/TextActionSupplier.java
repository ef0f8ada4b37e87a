/*
 * Function0 that stores a text string and, when invoked, passes it to one of four TextActionsKt
 * calls selected by kind.
 */
package unnamed;

import androidx.compose.ui.test.TextActionsKt;

import kotlin.jvm.functions.Function0;

public final class TextActionSupplier implements Function0 {
   public final String text;
   // Selects which body this instance runs.
   public final int kind;

   public TextActionSupplier(String text, int kind) {
      this.kind = kind;
      this.text = text;
   }

   @Override
   public final Object invoke() {
      // Only kinds 0 to 2 are matched exactly; every other value, including negatives, falls
      // through to the f call.
      switch (this.kind) {
         case 0:
            return TextActionsKt.d(this.text);
         case 1:
            return TextActionsKt.j(this.text);
         case 2:
            return TextActionsKt.e(this.text);
         default:
            return TextActionsKt.f(this.text);
      }
   }
}

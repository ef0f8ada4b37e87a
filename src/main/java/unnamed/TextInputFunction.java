/*
 * Function1 that pairs a stored text with the argument given at invoke time. Kind 0 takes a String
 * argument for ActionsKt, while the other kinds take a Function1 for TextActionsKt, so the
 * argument type follows the kind.
 */
package unnamed;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.TextActionsKt;

import kotlin.jvm.functions.Function1;

public final class TextInputFunction implements Function1 {
   public final String text;
   // Selects which body this instance runs.
   public final int kind;

   public TextInputFunction(String text, int kind) {
      this.kind = kind;
      this.text = text;
   }

   @Override
   public final Object invoke(Object arg) {
      switch (this.kind) {
         case 0:
            return ActionsKt.i(this.text, (String)arg);
         case 1:
            return TextActionsKt.h(this.text, (Function1)arg);
         default:
            return TextActionsKt.i(this.text, (Function1)arg);
      }
   }
}

/*
 * Function0 that runs one ActionsKt call with a stored target and integer id. Kinds 0 and 1 treat
 * the target as a SemanticsNode, and any other kind treats it as an ArrayList. The target passed
 * to the constructor must therefore match the kind, or the cast in invoke fails.
 */
package unnamed;

import androidx.compose.ui.test.ActionsKt;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

public final class ActionSupplier implements Function0 {
   public final Object target;
   public final int id;
   // Selects which body this instance runs.
   public final int kind;

   public ActionSupplier(Object target, int id, int kind) {
      this.kind = kind;
      this.target = target;
      this.id = id;
   }

   @Override
   public final Object invoke() {
      Object result;
      switch (this.kind) {
         case 0:
            result = ActionsKt.f((SemanticsNode)this.target, this.id);
            break;
         case 1:
            result = ActionsKt.m((SemanticsNode)this.target, this.id);
            break;
         default:
            result = ActionsKt.h((ArrayList)this.target, this.id);
      }

      return result;
   }
}

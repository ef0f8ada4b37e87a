/*
 * Function1 that binds one SemanticsMatcher and applies it through one of eight calls picked by
 * kind. Kinds 0 to 5 expect a single SemanticsNode argument. Kinds 6 and above expect an Iterable
 * of nodes, so the caller must pair the kind with the matching argument type.
 */
package unnamed;

import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsSelectorKt;

import kotlin.jvm.functions.Function1;

public final class SemanticsMatcherFunction implements Function1 {
   public final SemanticsMatcher matcher;
   // Selects which body this instance runs.
   public final int kind;

   public SemanticsMatcherFunction(SemanticsMatcher matcher, int kind) {
      this.kind = kind;
      this.matcher = matcher;
   }

   @Override
   public final Object invoke(Object arg) {
      // Each result is returned as the callee gives it; an argument of the wrong type for the kind
      // throws ClassCastException before any call.
      switch (this.kind) {
         case 0:
            return FiltersKt.c(this.matcher, (SemanticsNode)arg);
         case 1:
            return FiltersKt.h(this.matcher, (SemanticsNode)arg);
         case 2:
            return FiltersKt.k(this.matcher, (SemanticsNode)arg);
         case 3:
            return FiltersKt.m(this.matcher, (SemanticsNode)arg);
         case 4:
            return FiltersKt.l(this.matcher, (SemanticsNode)arg);
         case 5:
            return SemanticsMatcher.c(this.matcher, (SemanticsNode)arg);
         case 6:
            return SemanticsSelectorKt.e(this.matcher, (Iterable)arg);
         default:
            return SemanticsSelectorKt.d(this.matcher, (Iterable)arg);
      }
   }
}

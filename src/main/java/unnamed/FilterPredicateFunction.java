/*
 * Function1 that applies one of five FiltersKt predicates to a SemanticsNode. The kind fixed at
 * construction chooses the predicate, and its inputs are stored as fields. The three-argument
 * constructor stores a String for kinds 0 to 3. The two-argument constructor stores a List and
 * sets kind 4, the only body that reads the value as a List.
 */
package unnamed;

import androidx.compose.ui.test.FiltersKt;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class FilterPredicateFunction implements Function1 {
   /**
    * Holds a String for kinds 0 to 3 and a List for kind 4; the casts in invoke rely on this
    * pairing.
    */
   public final Object value;
   public final boolean includeDescendants;
   // Selects which filter this instance runs.
   public final int kind;

   public FilterPredicateFunction(String value, boolean includeDescendants, int kind) {
      this.kind = kind;
      this.value = value;
      this.includeDescendants = includeDescendants;
   }

   @Override
   public final Object invoke(Object arg) {
      // The primitive result is boxed on return, so callers receive a Boolean.
      boolean result;
      switch (this.kind) {
         case 0:
            result = FiltersKt.a((String)this.value, this.includeDescendants, (SemanticsNode)arg);
            break;
         case 1:
            result = FiltersKt.n((String)this.value, this.includeDescendants, (SemanticsNode)arg);
            break;
         case 2:
            result = FiltersKt.i((String)this.value, this.includeDescendants, (SemanticsNode)arg);
            break;
         case 3:
            result = FiltersKt.e((String)this.value, this.includeDescendants, (SemanticsNode)arg);
            break;
         default:
            // Kind 4 passes the flag before the list, the reverse of the other calls.
            result = FiltersKt.b(this.includeDescendants, (List)this.value, (SemanticsNode)arg);
            break;
      }

      return result;
   }

   public FilterPredicateFunction(boolean includeDescendants, List values) {
      this.kind = 4;
      this.includeDescendants = includeDescendants;
      this.value = values;
   }
}

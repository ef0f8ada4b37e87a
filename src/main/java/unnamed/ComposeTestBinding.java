/*
 * Function2 that stores a subject and a function and combines them with the two arguments supplied
 * at invoke time. Kind 0 checks bounds for a SemanticsNodeInteraction, using a density argument
 * and a node argument. Kind 1 sends a Composer and an Integer to the newer state restoration
 * tester, and any other kind sends them to the junit4 one.
 */
package unnamed;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.test.BoundsAssertionsKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.StateRestorationTester;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposeTestBinding implements Function2 {
   public final Object subject;
   public final Function function;
   // Selects which body this instance runs.
   public final int kind;

   public ComposeTestBinding(Object subject, Function function, int kind) {
      this.kind = kind;
      this.subject = subject;
      this.function = function;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      // Both the subject cast and the function cast depend on the kind, so the constructor must
      // receive a subject whose type fits the chosen kind.
      switch (this.kind) {
         case 0:
            return BoundsAssertionsKt.l((SemanticsNodeInteraction)this.subject, (Function1)this.function, (ComposeDensity)first, (SemanticsNode)second);
         case 1:
            return StateRestorationTester.c((StateRestorationTester)this.subject, (Function2)this.function, (Composer)first, (Integer)second);
         default:
            return androidx.compose.ui.test.junit4.StateRestorationTester.d((androidx.compose.ui.test.junit4.StateRestorationTester)this.subject,
                  (Function2)this.function, (Composer)first, (Integer)second);
      }
   }
}

/*
 * Function1 with thirty bodies, each passing its single argument to one static call, so one class
 * serves as many different lambdas. The kind set at construction decides both the call and the
 * cast applied to the argument. The casts are to Function0, InputScope, TestRuleScope,
 * SemanticsNode, TouchInjectionScope, TestRule, IdlingResource, Byte, Map.Entry or Iterable.
 * Nothing else is stored, so an instance holds only its kind.
 */
package unnamed;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.AndroidActions;
import androidx.compose.ui.test.AndroidImageHelpers_androidKt;
import androidx.compose.ui.test.BoundsAssertionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.GestureScopeKt;
import androidx.compose.ui.test.IdlingResource;
import androidx.compose.ui.test.IdlingResourceRegistry;
import androidx.compose.ui.test.SelectorsKt;
import androidx.compose.ui.test.SemanticsSelectorKt;
import androidx.compose.ui.test.TouchInjectionScope;
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule_androidKt;

import com.brivetia.singbox.reliability.PhoneFeatureAcceptanceTest;
import com.brivetia.singbox.reliability.PhoneProtocolInstrumentationTest;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.junit.rules.TestRule;

public final class ActionDispatchFunction implements Function1 {
   // Selects which body this instance runs.
   public final int kind;

   /**
    * The kind must match the argument type callers will pass; a mismatch only shows up at invoke
    * time, as a ClassCastException.
    */
   public ActionDispatchFunction(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object arg) {
      Object result;
      switch (this.kind) {
         case 0:
            result = ActionsKt.l((Function0)arg);
            break;
         case 1:
            result = ActionsKt.e((InputScope)arg);
            break;
         case 2:
            result = ActionsKt.d((TestRuleScope)arg);
            break;
         case 3:
            result = ActionsKt.c((SemanticsNode)arg);
            break;
         case 4:
            // Kinds 4 and 14 to 19 all take a TouchInjectionScope, each sending it to a different
            // call.
            result = AndroidActions.b((TouchInjectionScope)arg);
            break;
         case 5:
            // Kind 5 uses the imported v2 rule helper. Kinds 6 and 7 spell out the junit4 package
            // in full because that simple class name is already taken by the import.
            result = AndroidComposeTestRule_androidKt.b((TestRule)arg);
            break;
         case 6:
            result = androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt.a((TestRule)arg);
            break;
         case 7:
            result = androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt.c((TestRule)arg);
            break;
         case 8:
            result = AndroidImageHelpers_androidKt.a((SemanticsNode)arg);
            break;
         case 9:
            result = AndroidImageHelpers_androidKt.b((SemanticsNode)arg);
            break;
         case 10:
            result = BoundsAssertionsKt.d((TestRuleScope)arg);
            break;
         case 11:
            result = FiltersKt.f((SemanticsNode)arg);
            break;
         case 12:
            result = FiltersKt.j((SemanticsNode)arg);
            break;
         case 13:
            result = FiltersKt.g((SemanticsNode)arg);
            break;
         case 14:
            result = GestureScopeKt.l((TouchInjectionScope)arg);
            break;
         case 15:
            result = GestureScopeKt.q((TouchInjectionScope)arg);
            break;
         case 16:
            result = GestureScopeKt.i((TouchInjectionScope)arg);
            break;
         case 17:
            result = GestureScopeKt.f((TouchInjectionScope)arg);
            break;
         case 18:
            result = GestureScopeKt.z((TouchInjectionScope)arg);
            break;
         case 19:
            result = GestureScopeKt.m((TouchInjectionScope)arg);
            break;
         case 20:
            result = IdlingResourceRegistry.b((IdlingResource)arg);
            break;
         case 21:
            // Kinds 21 and 22 call helpers in this app's own reliability tests rather than the
            // Compose test library: formatByte takes a Byte and formatThreadEntry takes a
            // Map.Entry.
            result = PhoneFeatureAcceptanceTest.formatByte((Byte)arg);
            break;
         case 22:
            result = PhoneProtocolInstrumentationTest.formatThreadEntry((Map.Entry)arg);
            break;
         case 23:
            // Kinds 23 to 28 each send a SemanticsNode to a different SelectorsKt call.
            result = SelectorsKt.b((SemanticsNode)arg);
            break;
         case 24:
            result = SelectorsKt.d((SemanticsNode)arg);
            break;
         case 25:
            result = SelectorsKt.a((SemanticsNode)arg);
            break;
         case 26:
            result = SelectorsKt.f((SemanticsNode)arg);
            break;
         case 27:
            result = SelectorsKt.c((SemanticsNode)arg);
            break;
         case 28:
            result = SelectorsKt.e((SemanticsNode)arg);
            break;
         // Every value from 29 upward, and any negative value, reaches this body and treats the
         // argument as an Iterable.
         default:
            result = SemanticsSelectorKt.a((Iterable)arg);
      }

      return result;
   }
}

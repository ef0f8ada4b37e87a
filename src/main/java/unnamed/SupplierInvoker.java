/*
 * A no-argument callback that holds no state beyond a type code and returns the result of one of
 * seven static or companion library calls.
 */
package unnamed;

import androidx.compose.ui.test.AndroidComposeUiTestEnvironment;
import androidx.compose.ui.test.AndroidInputDispatcher;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.junit4.StateRestorationTester;

import kotlin.jvm.functions.Function0;

public final class SupplierInvoker implements Function0 {
    public final int type;

    public SupplierInvoker(int type) {
        this.type = type;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Codes 3 and 4 call StateRestorationTester classes from two packages, which is why the
        // second is fully qualified. Code 6 and any unmatched code, negatives included, reach
        // TextActionsKt.a.
        switch (this.type) {
            case 0:
                return AndroidComposeUiTestEnvironment.AndroidComposeUiTestImpl.a();
            case 1:
                return AndroidInputDispatcher.l();
            case 2:
                return ((SemanticsMatcher.Companion) null).c();
            case 3:
                return StateRestorationTester.c();
            case 4:
                return androidx.compose.ui.test.StateRestorationTester.f();
            case 5:
                return TextActionsKt.b();
            default:
                return TextActionsKt.a();
        }
    }
}

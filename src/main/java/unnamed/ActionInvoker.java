/*
 * Wraps two captured objects and a type code into a no-argument callback. Invoke hands both
 * objects to one of four test helpers, casts them to the list, rule, test or key-event types that
 * branch expects, and returns the helper's result.
 */
package unnamed;

import android.view.KeyEvent;

import androidx.compose.ui.test.AndroidActions;
import androidx.compose.ui.test.ComposeAccessibilityValidator;
import androidx.compose.ui.test.ComposeUiTest;
import androidx.compose.ui.test.ComposeUiTestKt;
import androidx.compose.ui.test.KeyInputHelpersKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.junit.rules.TestRule;

public final class ActionInvoker implements Function0 {
    public final int type;
    public final Object first;
    public final Object second;

    public ActionInvoker(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Codes 0 to 2 each name a helper; every other code, negatives included, falls to
        // KeyInputHelpersKt, with first cast to KeyEventTarget and second to KeyEvent.
        switch (this.type) {
            case 0:
                return AndroidActions.a((List) this.first, (ComposeAccessibilityValidator) this.second);
            case 1:
                return AndroidComposeTestRule.a((Function1) this.first, (TestRule) this.second);
            case 2:
                return ComposeUiTestKt.b((ComposeUiTest) this.first, (SemanticsMatcher) this.second);
            default:
                return KeyInputHelpersKt.a((KeyEventTarget) this.first, (KeyEvent) this.second);
        }
    }
}

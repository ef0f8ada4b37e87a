/*
 * Acts as a JUnit TestRule whose apply step is delegated, by type code, to one of three static
 * helpers that receive the statement and description unchanged.
 */
package unnamed;

import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule_androidKt;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public final class RuleApplier implements TestRule {
    public final int type;

    public RuleApplier(int type) {
        this.type = type;
    }

    @Override // org.junit.rules.TestRule
    public final Statement apply(Statement statement, Description description) {
        switch (this.type) {
            case 0:
                // The v2 helper class has the same simple name as the junit4 one, so the other two
                // branches spell out the full package name.
                return AndroidComposeTestRule_androidKt.a(statement, description);
            case 1:
                return androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt.d(statement, description);
            default:
                return androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt.e(statement, description);
        }
    }
}

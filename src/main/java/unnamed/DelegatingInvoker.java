/*
 * Holds two captured values and a type code. On invoke it passes them, together with the single
 * argument, to one of five library helpers, casting each value to the type that helper takes. The
 * role of the argument varies by branch: an AdapterDataLoaderAction, a TestNode, an Iterable or a
 * Function0.
 */
package unnamed;

import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.SemanticsNodeInteractionCollection;
import androidx.compose.ui.test.TextActionsKt;
import androidx.test.espresso.DataInteraction;
import androidx.test.espresso.action.AdapterDataLoaderAction;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.hamcrest.Matcher;

public final class DelegatingInvoker implements Function1 {

    /**
     * Codes 0 to 3 have their own branch; any other value, negatives included, takes the
     * TextActionsKt branch.
     */
    public final int type;
    public final Object first;
    public final Object second;

    public DelegatingInvoker(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // The casts are not checked until invoke runs, so a value stored under the wrong code
        // fails here with ClassCastException rather than at construction.
        switch (this.type) {
            case 0:
                return DataInteraction.DisplayDataMatcher.a((Matcher) this.first, (Matcher) this.second, (AdapterDataLoaderAction) arg);
            case 1:
                return FiltersKt.d((String[]) this.first, (List) this.second, (TestNode) arg);
            case 2:
                return ((SemanticsMatcher.Companion) null).b((PropertyKey) this.first, this.second, (TestNode) arg);
            case 3:
                return SemanticsNodeInteractionCollection.a((SemanticsNodeInteractionCollection) this.first, (String) this.second, (Iterable) arg);
            default:
                return TextActionsKt.c((SemanticsNodeInteraction) this.first, (TestNode) this.second, (Function0) arg);
        }
    }
}

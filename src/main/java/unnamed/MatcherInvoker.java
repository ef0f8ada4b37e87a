/*
 * Builds a Boolean predicate on a TestNode from a single PropertyKey, routed through a Companion
 * helper chosen by the type code.
 */
package unnamed;

import androidx.compose.ui.test.SemanticsMatcher;

import kotlin.jvm.functions.Function1;

public final class MatcherInvoker implements Function1 {
    public final int type;
    public final PropertyKey key;

    public MatcherInvoker(PropertyKey key, int type) {
        this.type = type;
        this.key = key;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // Code 0 uses a; every other code uses d.
        return Boolean.valueOf(this.type != 0 ? ((SemanticsMatcher.Companion) null).d(this.key, (TestNode) arg) : ((SemanticsMatcher.Companion) null).a(this.key, (TestNode) arg));
    }
}

/*
 * Applies a stored SemanticsSelector to an Iterable argument through SemanticsSelectorKt.b.
 */
package unnamed;

import androidx.compose.ui.test.SemanticsSelector;
import androidx.compose.ui.test.SemanticsSelectorKt;

import kotlin.jvm.functions.Function1;

public final class SelectorInvoker implements Function1 {
        public final int type;
        public final SemanticsSelector selector;

        /**
         * Any int is accepted, and there is no switch in this class, so whatever the code means is
         * decided by the helper it is forwarded to.
         */
        public SelectorInvoker(SemanticsSelector selector, int type) {
            this.type = type;
            this.selector = selector;
        }

        @Override // kotlin.jvm.functions.Function1
        public final Object invoke(Object arg) {
            // The type value itself is handed on as the first argument.
            return SemanticsSelectorKt.b(this.type, this.selector, (Iterable) arg);
        }
    }

/*
 * Pairs a node interaction with a text string and, when given an Iterable, hands all three to one
 * of two static SemanticsNodeInteraction helpers.
 */
package unnamed;

import androidx.compose.ui.test.SemanticsNodeInteraction;

import kotlin.jvm.functions.Function1;

public final class InteractionInvoker implements Function1 {
        public final int type;
        public final SemanticsNodeInteraction interaction;
        public final String text;

        public InteractionInvoker(SemanticsNodeInteraction interaction, String text, int type) {
            this.type = type;
            this.interaction = interaction;
            this.text = text;
        }

        @Override // kotlin.jvm.functions.Function1
        public final Object invoke(Object arg) {
            // The cast runs before the switch, so a non-Iterable argument fails whatever code is
            // set; code 0 picks a and any other code picks b.
            Iterable iterable = (Iterable) arg;
            switch (this.type) {
                case 0:
                    return SemanticsNodeInteraction.a(this.interaction, this.text, iterable);
                default:
                    return SemanticsNodeInteraction.b(this.interaction, this.text, iterable);
            }
        }
    }

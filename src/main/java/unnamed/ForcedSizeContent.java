/*
 * Binds a host, constraints, a long value and inner content into a two-argument composable
 * callback that forwards all of them to DensityForcedSizeKt.c.
 */
package unnamed;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.test.DensityForcedSizeKt;

import kotlin.jvm.functions.Function2;

public final class ForcedSizeContent implements Function2 {

        public final MeasureHost host;
        public final SizeConstraints constraints;
        public final long value;
        public final Function2 content;

        public ForcedSizeContent(long value, Function2 content, MeasureHost host, SizeConstraints constraints) {
            this.host = host;
            this.constraints = constraints;
            this.value = value;
            this.content = content;
        }

        @Override // kotlin.jvm.functions.Function2
        public final Object invoke(Object first, Object second) {
            // The Composer and the Integer come from the caller; a null second argument makes the
            // unboxing throw NullPointerException.
            Composer composer = (Composer) first;
            int intValue = ((Integer) second).intValue();
            return DensityForcedSizeKt.c(this.host, this.constraints, this.value, this.content, composer, intValue);
        }
    }

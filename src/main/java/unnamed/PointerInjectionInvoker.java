/*
 * Captures two long values and a float, then on each invoke forwards them, together with a boxed
 * Long argument, to a mouse, touch or trackpad injection helper chosen by the type code.
 */
package unnamed;

import androidx.compose.ui.test.MouseInjectionScopeKt;
import androidx.compose.ui.test.TouchInjectionScopeKt;
import androidx.compose.ui.test.TrackpadInjectionScopeKt;

import kotlin.jvm.functions.Function1;

public final class PointerInjectionInvoker implements Function1 {
    public final int type;
    public final long first;
    public final long second;
    public final float amount;

    public PointerInjectionInvoker(long first, long second, float amount, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.amount = amount;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // Code 0 selects the mouse helper and codes 1 to 3 three touch helpers; 4 and any other
        // code select the trackpad helper. Every branch unboxes the argument, so a null or
        // non-Long argument throws before any helper runs.
        switch (this.type) {
            case 0:
                return MouseInjectionScopeKt.a(this.first, this.second, this.amount, ((Long) arg).longValue());
            case 1:
                return TouchInjectionScopeKt.b(this.first, this.second, this.amount, ((Long) arg).longValue());
            case 2:
                return TouchInjectionScopeKt.d(this.first, this.second, this.amount, ((Long) arg).longValue());
            case 3:
                return TouchInjectionScopeKt.c(this.first, this.second, this.amount, ((Long) arg).longValue());
            default:
                return TrackpadInjectionScopeKt.b(this.first, this.second, this.amount, ((Long) arg).longValue());
        }
    }
}

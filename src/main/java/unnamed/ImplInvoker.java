/*
 * Turns a MultiModalInjectionScopeImpl into a no-argument callback that calls one of two static
 * helpers on it.
 */
package unnamed;

import androidx.compose.ui.test.MultiModalInjectionScopeImpl;

import kotlin.jvm.functions.Function0;

public final class ImplInvoker implements Function0 {
        public final int type;
        /**
         * Fixed at construction, so every call acts on the same scope instance.
         */
        public final MultiModalInjectionScopeImpl scope;

        public ImplInvoker(MultiModalInjectionScopeImpl scope, int type) {
            this.type = type;
            this.scope = scope;
        }

        @Override // kotlin.jvm.functions.Function0
        public final Object invoke() {
            // Code 0 selects b; every other code, whether negative or above 1, selects a.
            switch (this.type) {
                case 0:
                    return MultiModalInjectionScopeImpl.b(this.scope);
                default:
                    return MultiModalInjectionScopeImpl.a(this.scope);
            }
        }
    }

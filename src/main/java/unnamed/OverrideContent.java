/*
 * Wraps a target object, a content function and a flags int into a two-argument composable
 * callback. On invoke it passes them, with the caller's Composer and int, to one of five override
 * or state-restoration helpers chosen by the type code.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.platform.PlatformTextInputSession;
import androidx.compose.ui.test.DeviceConfigurationOverride;
import androidx.compose.ui.test.DeviceConfigurationOverrideKt;
import androidx.compose.ui.test.DeviceConfigurationOverride_androidKt;
import androidx.compose.ui.test.PlatformTextInputMethodOverrideKt;
import androidx.compose.ui.test.junit4.StateRestorationTester;

import kotlin.Function;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class OverrideContent implements Function2 {
    public final int type;
    public final Object target;
    public final Function content;
    /**
     * Passed unchanged as the third argument of every helper; nothing here reads or changes it.
     */
    public final int flags;

    /**
     * The type code is the last parameter and flags the one before it, so swapping the two ints
     * still compiles but selects the wrong branch.
     */
    public OverrideContent(Object target, Function content, int flags, int type) {
        this.type = type;
        this.target = target;
        this.content = content;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        // Codes 0 to 2 cast content to Function2, while codes 3 and above, and negatives, cast it
        // to Function3, so the content must match the code. The last two branches use two
        // different StateRestorationTester classes from separate packages.
        switch (this.type) {
            case 0:
                return DeviceConfigurationOverrideKt.a((DeviceConfigurationOverride) this.target, (Function2) this.content, this.flags, (Composer) first, ((Integer) second).intValue());
            case 1:
                return DeviceConfigurationOverride_androidKt.a((Configuration) this.target, (Function2) this.content, this.flags, (Composer) first, ((Integer) second).intValue());
            case 2:
                return PlatformTextInputMethodOverrideKt.a((PlatformTextInputSession) this.target, (Function2) this.content, this.flags, (Composer) first, ((Integer) second).intValue());
            case 3:
                return StateRestorationTester.f((StateRestorationTester) this.target, (Function3) this.content, this.flags, (Composer) first, ((Integer) second).intValue());
            default:
                return androidx.compose.ui.test.StateRestorationTester.e((androidx.compose.ui.test.StateRestorationTester) this.target, (Function3) this.content, this.flags, (Composer) first, ((Integer) second).intValue());
        }
    }
}

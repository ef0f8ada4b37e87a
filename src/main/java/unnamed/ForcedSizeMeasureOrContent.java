/*
 * Captures a long value and content and forwards them to one of two DensityForcedSizeKt helpers.
 * Which helper is used is fixed by the constructor that built the instance.
 */
package unnamed;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.test.DensityForcedSizeKt;

import kotlin.jvm.functions.Function2;

public final class ForcedSizeMeasureOrContent implements Function2 {
    public final int type;

    public final long value;
    public final Function2 content;

    /**
     * Passing the long first selects type 0, whose invoke treats its two arguments as a
     * MeasureHost and a SizeConstraints.
     */
    public ForcedSizeMeasureOrContent(long value, Function2 content) {
        this.type = 0;
        this.value = value;
        this.content = content;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.type) {
            case 0:
                return DensityForcedSizeKt.d(this.value, this.content, (MeasureHost) first, (SizeConstraints) second);
            default:
                return DensityForcedSizeKt.g(this.value, this.content, (Composer) first, ((Integer) second).intValue());
        }
    }

    /**
     * Passing the content first selects type 1, the Composer and int path.
     */
    public ForcedSizeMeasureOrContent(Function2 content, long value) {
        this.type = 1;
        this.content = content;
        this.value = value;
    }

}

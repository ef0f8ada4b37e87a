/*
 * Runnable over a shared Ref.BooleanRef, so any change a helper makes to the ref is seen by every
 * other holder of the same ref.
 */
package unnamed

import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.android.WindowCapture_androidKt
import kotlin.jvm.internal.Ref

/** Runnable that runs one of two captured lambda bodies on [ref], selected by [id]. */
class BooleanRefRunnable(
    @JvmField val ref: Ref.BooleanRef,
    @JvmField val id: Int,
) : Runnable {

    override fun run() {
        // Id 0 selects AndroidComposeUiTestEnvironment.b, and any other id selects
        // WindowCapture_androidKt.c.
        when (id) {
            0 -> AndroidComposeUiTestEnvironment.b(ref)
            else -> WindowCapture_androidKt.c(ref)
        }
    }
}

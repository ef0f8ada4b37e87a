/*
 * Holds a target and an argument as a Runnable. When run, it casts both and calls one of three
 * helpers picked by id, with no result returned.
 */
package unnamed

import android.view.View
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.android.WindowCapture_androidKt
import androidx.test.core.app.ActivityScenario
import kotlin.jvm.internal.Ref

/** Runnable that runs one of several captured two-value lambda bodies, selected by [id]. */
class RunnableDispatcher(
    @JvmField val target: Any?,
    @JvmField val id: Int,
    @JvmField val argument: Any?,
) : Runnable {

    override fun run() {
        // Ids 0 and 1 expect a View and a Ref.BooleanRef. Every other id passes an
        // ActivityScenario and an ActivityAction to ActivityScenario.d.
        when (id) {
            0 -> AndroidComposeUiTestEnvironment.c(target as View, argument as Ref.BooleanRef)
            1 -> WindowCapture_androidKt.b(target as View, argument as Ref.BooleanRef)
            else -> ActivityScenario.d(
                target as ActivityScenario<*>,
                argument as ActivityScenario.ActivityAction<*>,
            )
        }
    }
}

/*
 * Packs three captured values into a no-argument function. Invoking it casts each value to the
 * type its helper needs, calls one of five static helpers chosen by id, and returns the result.
 * Casts happen only on invoke, so wrong types surface there as ClassCastException.
 */
package unnamed

import android.graphics.Rect
import android.view.Window
import androidx.compose.ui.test.ActionsKt
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.TestContext
import androidx.compose.ui.test.android.WindowCapture_androidKt
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.internal.MainDispatcherFactory
import kotlinx.coroutines.test.internal.TestMainDispatcherFactory

/** Runs one of several captured three-value lambda bodies, selected by [id]. */
class ThreeArgThunkDispatcher(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val id: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Ids 0 to 3 are explicit. Every other id reaches WindowCapture_androidKt.d, which needs a
        // Window, a TestContext and a Rect in that order.
        return when (id) {
            0 -> ActionsKt.n(first as ea3, second as ma3, third as Function1<*, *>)
            1 -> ActionsKt.k(first as ea3, second as Ref.FloatRef, third as Ref.FloatRef)
            2 -> AndroidComposeUiTestEnvironment.AndroidComposeUiTestImpl.b(
                first as l10,
                second as AndroidComposeUiTestEnvironment,
                third as Function2<*, *, *>,
            )
            3 -> TestMainDispatcherFactory.a(
                first as MainDispatcherFactory,
                second as ArrayList<*>,
                third as TestMainDispatcherFactory,
            )
            else -> WindowCapture_androidKt.d(first as Window, second as TestContext, third as Rect)
        }
    }
}

/*
 * Adapts one captured value into a no-argument function: invoking it routes by id to one of ten
 * static helpers and returns that helper's result. The target is stored untyped and cast only at
 * call time, to the type the chosen helper expects. A target that does not match its id therefore
 * throws ClassCastException on invoke, not at construction.
 */
package unnamed

import androidx.compose.ui.test.AbstractMainTestClock
import androidx.compose.ui.test.ActionsKt
import androidx.compose.ui.test.ComposeUiTest_androidKt
import androidx.compose.ui.test.EspressoLink
import androidx.compose.ui.test.TestMonotonicFrameClock
import androidx.compose.ui.test.android.WindowCapture_androidKt
import androidx.test.espresso.IdlingResource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.internal.TestMainDispatcher
import mockwebserver3.MockWebServer

/** Runs one of several captured lambda bodies, selected by [id]. */
class ReturningThunkDispatcher(
    @JvmField val target: Any?,
    @JvmField val id: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Ids 0 to 8 pick their listed helpers. Any other id, negative ones included, falls
        // through to WindowCapture_androidKt.f, which needs a Ref.BooleanRef.
        return when (id) {
            0 -> AbstractMainTestClock.a(target as AbstractMainTestClock)
            1 -> ActionsKt.b(target)
            2 -> ActionsKt.g(target as ma3)
            3 -> ComposeUiTest_androidKt.a(target as Ref.ObjectRef<*>)
            4 -> EspressoLink.a(target as IdlingResource.ResourceCallback)
            5 -> MockWebServer.a(target as MockWebServer)
            6 -> TestCoroutineScheduler.a(target as TestCoroutineScheduler)
            7 -> TestMainDispatcher.a(target as CoroutineDispatcher)
            8 -> TestMonotonicFrameClock.a(target as TestMonotonicFrameClock)
            else -> WindowCapture_androidKt.f(target as Ref.BooleanRef)
        }
    }
}

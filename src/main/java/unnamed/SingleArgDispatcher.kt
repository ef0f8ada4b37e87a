/*
 * Turns a fixed captured target into a one-argument function. Each call casts the target and the
 * incoming argument to the types expected by one of nine static helpers, chooses that helper by
 * id, and returns its result. One instance can be called many times with different arguments while
 * the target stays the same.
 */
package unnamed

import android.view.InputEvent
import android.view.View
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.AndroidInputDispatcher_androidKt
import androidx.compose.ui.test.BoundsAssertionsKt
import androidx.compose.ui.test.DensityForcedSizeKt
import androidx.compose.ui.test.IdlingResourceRegistry
import androidx.compose.ui.test.SemanticsSelectorKt
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.unit.DpRect
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.test.TestScopeImpl

/** Runs one of several captured one-argument lambda bodies, selected by [id]. */
class SingleArgDispatcher(
    @JvmField val target: Any?,
    @JvmField val id: Int,
) : Function1<Any?, Any?> {

    override fun invoke(argument: Any?): Any? {
        // Ids 0 to 7 map to their listed helpers, and every other id goes to TestScopeImpl.a,
        // which takes the argument as a Throwable. Casts run on each call, so an argument of the
        // wrong type fails only that call, with ClassCastException.
        return when (id) {
            // For id 0 the argument must be a boxed Long, so a null argument throws here.
            0 -> AndroidComposeUiTestEnvironment.a(target as AndroidComposeUiTestEnvironment, argument as Long)
            1 -> AndroidInputDispatcher_androidKt.a(target as View, argument as InputEvent)
            2 -> BoundsAssertionsKt.j(target as Ref.ObjectRef<*>, argument as DpRect)
            3 -> DensityForcedSizeKt.a(target as ArrayList<*>, argument as ch2)
            4 -> DensityForcedSizeKt.f(target as dh2, argument as ch2)
            5 -> IdlingResourceRegistry.a(target as IdlingResourceRegistry, argument as String)
            6 -> SemanticsSelectorKt.c(target as Function1<*, *>, argument as Iterable<*>)
            7 -> StateRestorationTester.b(target as StateRestorationTester, argument as no0)
            else -> TestScopeImpl.a(target as TestScopeImpl, argument as Throwable)
        }
    }
}

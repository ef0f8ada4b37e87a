/*
 * Wraps a shared Ref.ObjectRef as an ActivityScenario action. When the scenario performs it, the
 * current activity is passed with the ref to one of two helpers chosen by id.
 */
package unnamed

import android.app.Activity
import androidx.compose.ui.test.ComposeUiTest_androidKt
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt
import androidx.test.core.app.ActivityScenario
import kotlin.jvm.internal.Ref

/** Activity action that runs one of two captured lambda bodies, selected by [id]. */
class ActivityActionDispatcher(
    @JvmField val ref: Ref.ObjectRef<*>,
    @JvmField val id: Int,
) : ActivityScenario.ActivityAction<Activity> {

    override fun perform(activity: Activity) {
        // The cast throws ClassCastException if the activity is not an l10. Id 0 uses the
        // test-rule helper, and any other id uses the ComposeUiTest helper.
        val hostActivity = activity as l10
        when (id) {
            0 -> AndroidComposeTestRule_androidKt.b(ref, hostActivity)
            else -> ComposeUiTest_androidKt.b(ref, hostActivity)
        }
    }
}

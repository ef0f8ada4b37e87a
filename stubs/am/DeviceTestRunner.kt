/*
 * Part of the `am instrument` stand-in: the Robolectric runner that AndroidJUnit4 delegates to. It
 * hands the run's -e arguments to InstrumentationRegistry inside the sandbox before the test
 * instance is made.
 */
package am

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

class DeviceTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        super.beforeTest(sandbox, method, bootstrappedMethod)
        sandbox.robolectricClassLoader.loadClass(Arguments::class.java.name)
            .getMethod("register")
            .invoke(null)
    }
}

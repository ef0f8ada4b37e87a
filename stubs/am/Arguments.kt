/*
 * Part of the `am instrument` stand-in, loaded inside the sandbox: registers the run's -e
 * arguments as InstrumentationRegistry.getArguments().
 */
package am

import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry

object Arguments {
    @JvmStatic
    fun register() {
        val bundle = Bundle()
        System.getProperties().stringPropertyNames()
            .filter { it.startsWith(Instrument.ARGUMENT_PREFIX) }
            .forEach { bundle.putString(it.removePrefix(Instrument.ARGUMENT_PREFIX), System.getProperty(it)) }
        InstrumentationRegistry.registerInstance(InstrumentationRegistry.getInstrumentation(), bundle)
    }
}

/*
 * Stand-in for the phone's `am instrument -w -e key value ... -e class Class#method`: runs one
 * test method of the project under Robolectric, with the -e pairs as the instrumentation
 * arguments, and prints the outcome and where the app's files and reports are.
 */
package am

import java.io.File
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.Result
import kotlin.system.exitProcess

object Instrument {
    const val ARGUMENT_PREFIX = "am.arg."

    /** The device folder that holds the app's files, cache and external cache across runs. */
    fun deviceDir(): File = File(System.getProperty("device.dir", "target/device")).absoluteFile

    fun run(args: Array<String>): Result {
        val arguments = linkedMapOf<String, String>()
        var index = 0
        while (index < args.size) {
            when (args[index]) {
                "-e" -> {
                    require(index + 2 < args.size) { "-e needs a key and a value" }
                    arguments[args[index + 1]] = args[index + 2]
                    index += 3
                }
                else -> index += 1 // -w and -r: this runner always waits and prints plain text
            }
        }
        val target = requireNotNull(arguments["class"]) { "Missing -e class Class#method" }
        System.getProperties().stringPropertyNames()
            .filter { it.startsWith(ARGUMENT_PREFIX) }
            .forEach(System::clearProperty)
        arguments.forEach { (key, value) -> System.setProperty(ARGUMENT_PREFIX + key, value) }
        System.setProperty("android.junit.runner", DeviceTestRunner::class.java.name)
        val testClass = Class.forName(target.substringBefore('#'))
        val request = if ('#' in target) {
            Request.method(testClass, target.substringAfter('#'))
        } else {
            Request.aClass(testClass)
        }
        val result = JUnitCore().run(request)
        result.failures.forEach { println("FAILURE ${it.testHeader}: ${it.trace}") }
        println("${result.runCount - result.failureCount} passed, ${result.failureCount} failed")
        println("reports: ${deviceDir()}")
        return result
    }

    @JvmStatic
    fun main(args: Array<String>) {
        exitProcess(if (run(args).wasSuccessful()) 0 else 1)
    }
}

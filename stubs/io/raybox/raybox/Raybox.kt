/*
 * Small working replacement for the proxy core library (a gomobile binding that is not served):
 * a command server that runs a mixed (SOCKS5) inbound with CONNECT and UDP ASSOCIATE and carries
 * the traffic through a direct outbound, writing its log to the configured file.
 */
package io.raybox.raybox

object Raybox {
    internal const val THREAD_PREFIX = "raybox-"

    fun version(): String = "replacement-1.0"

    /** A stack dump of the core's own worker threads. */
    fun goroutineDump(): String =
        Thread.getAllStackTraces().filterKeys { it.name.startsWith(THREAD_PREFIX) }.entries
            .joinToString("\n\n") { (thread, stack) -> "${thread.name}:\n  " + stack.joinToString("\n  ") }

    fun newCommandServer(handler: CommandServerHandler, platformInterface: PlatformInterface) =
        CommandServer(handler, platformInterface)
}

/** Options that override parts of a config; this core has none. */
class OverrideOptions

/** Told by the command server when the service it ran has closed. */
interface CommandServerHandler {
    fun postServiceClose()
}

/** The platform the core runs on; it hands every log line to it. */
interface PlatformInterface {
    fun writeLog(message: String)
}

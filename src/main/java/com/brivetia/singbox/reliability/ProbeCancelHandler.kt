/*
 * Unregisters the probe receiver when its wait ends. The receiver may already be unregistered
 * after a result, so failures are ignored.
 */
package com.brivetia.singbox.reliability

import kotlinx.coroutines.CoroutineScope

internal class ProbeCancelHandler(
    private val scope: CoroutineScope,
    private val test: PhoneVpnAcceptanceTest,
    private val receiver: ProbeResultReceiver
) : (Throwable?) -> Unit {
    /**
     * The throwable is ignored; the receiver is unregistered the same way on cancel and on normal
     * completion.
     */
    override fun invoke(cause: Throwable?) {
        runCatching { test.context.unregisterReceiver(receiver) }
    }
}

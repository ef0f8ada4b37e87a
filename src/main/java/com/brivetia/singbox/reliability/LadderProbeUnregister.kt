/*
 * Completion callback that unregisters the probe receiver from the test's context, whatever the
 * end cause.
 */
package com.brivetia.singbox.reliability

import kotlinx.coroutines.CoroutineScope

/** On cancellation, unregister the receiver. */
internal class LadderProbeUnregister(
    private val scope: CoroutineScope,
    private val test: PhoneSsLadderAcceptanceTest,
    private val receiver: LadderProbeReceiver,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // runCatching absorbs the error thrown when the receiver has already unregistered itself
        // on success.
        runCatching { test.context.unregisterReceiver(receiver) }
    }
}

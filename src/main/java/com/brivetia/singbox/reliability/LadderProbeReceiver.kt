/*
 * Takes broadcast JSON payloads, keeps only the one whose runId matches this run, and resumes the
 * waiting coroutine with that raw JSON after unregistering itself.
 */
package com.brivetia.singbox.reliability

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** BroadcastReceiver that captures probe responses matching the run id. */
internal class LadderProbeReceiver(
    private val test: PhoneSsLadderAcceptanceTest,
    private val continuation: CancellableContinuation<String>,
    private val probeRunId: String,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val json = intent.getStringExtra("json").orEmpty()
        val payload = test.parseProbe(json)
        // Broadcasts for other runs, or any arriving after the coroutine was cancelled or resumed,
        // are dropped, which keeps resume from being called twice.
        if (continuation.isActive &&
            payload["runId"]?.asString == probeRunId
        ) {
            runCatching { test.context.unregisterReceiver(this) }
            continuation.resume(json)
        }
    }
}

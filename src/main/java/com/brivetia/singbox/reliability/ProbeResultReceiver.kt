/*
 * Resumes a waiting coroutine with the first probe broadcast whose caseId and runId match this
 * node and run. It unregisters itself at that point, and drops all other broadcasts.
 */
package com.brivetia.singbox.reliability

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

internal class ProbeResultReceiver(
    private val test: PhoneVpnAcceptanceTest,
    private val continuation: CancellableContinuation<String>,
    private val nodeId: String
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing "json" extra becomes an empty string before parsing.
        val json = intent.getStringExtra("json").orEmpty()
        val payload = test.parseProbe(json)
        // A continuation that is no longer active, or a result from another case or run, is left
        // for other receivers.
        if (!continuation.isActive ||
            payload["caseId"]?.asString != nodeId ||
            payload["runId"]?.asString != test.requireArgument("runId")
        ) {
            return
        }
        // Unregistered before resuming so a later broadcast cannot resume the continuation twice.
        runCatching { ctx.unregisterReceiver(this) }
        continuation.resume(json)
    }
}

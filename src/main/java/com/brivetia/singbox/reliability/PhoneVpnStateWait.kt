/*
 * Polls the runtime state every 250 ms until it matches the expected state and that state's extra
 * conditions, and never returns false, so only the caller's timeout ends a failed wait.
 */
package com.brivetia.singbox.reliability

import com.brivetia.singbox.ipc.DataPlaneStatus
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.service.ServiceState

import kotlinx.coroutines.delay

// Polls the runtime state until it matches the expected state; the caller bounds the wait.
internal suspend fun PhoneVpnAcceptanceTest.awaitStateReached(expected: ServiceState): Boolean {
    while (true) {
        val snapshot = VpnStateStore.getRuntimeStateSnapshot()
        // STOPPED also needs core mode NONE and no pending entries, so a stopped state with queued
        // work keeps waiting.
        val noPending = !(expected == ServiceState.STOPPED &&
            (VpnStateStore.mode != VpnStateStore.CoreMode.NONE || VpnStateStore.pending.isNotEmpty()))
        // RUNNING also needs data-plane readiness READY; every other state matches on its ordinal
        // alone.
        val readyOk = expected != ServiceState.RUNNING ||
            snapshot.readiness.status == DataPlaneStatus.READY
        if (snapshot.stateOrdinal == expected.ordinal && noPending && readyOk) {
            return true
        }
        delay(250)
    }
}

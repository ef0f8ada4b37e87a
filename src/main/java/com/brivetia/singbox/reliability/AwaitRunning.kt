/*
 * Polls the shared runtime snapshot every 250 ms until the service is running with a ready data
 * plane; it never returns false, so only cancellation ends it.
 */
package com.brivetia.singbox.reliability

import com.brivetia.singbox.ipc.DataPlaneStatus
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.service.ServiceState
import kotlinx.coroutines.delay

/** Spin until RuntimeState becomes RUNNING + readiness READY. */
internal suspend fun awaitRunning(): Boolean {
    while (true) {
        // Both checks read one snapshot, so state and readiness come from the same moment.
        val runtime = VpnStateStore.getRuntimeStateSnapshot()
        if (runtime.stateOrdinal == ServiceState.RUNNING.ordinal &&
            runtime.readiness.status == DataPlaneStatus.READY
        ) return true
        delay(250)
    }
}

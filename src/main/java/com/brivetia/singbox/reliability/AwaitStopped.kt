/*
 * Polls every 250 ms until the runtime state is stopped and the core mode is back to NONE; it
 * never returns false, so only cancellation ends it.
 */
package com.brivetia.singbox.reliability

import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.service.ServiceState
import kotlinx.coroutines.delay

/** Spin until RuntimeState becomes STOPPED and CoreMode reset. */
internal suspend fun awaitStopped(): Boolean {
    while (true) {
        if (VpnStateStore.getRuntimeStateSnapshot().stateOrdinal ==
            ServiceState.STOPPED.ordinal &&
            VpnStateStore.mode == VpnStateStore.CoreMode.NONE
        ) return true
        delay(250)
    }
}

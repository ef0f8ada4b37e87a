/*
 * Suspends, polling every 250 ms, until nothing reports the VPN as active, running or starting.
 */
package com.brivetia.singbox.repository

import com.brivetia.singbox.ipc.SingBoxRemote
import com.brivetia.singbox.ipc.VpnStateStore
import kotlinx.coroutines.delay

private suspend fun awaitStopped() {
    while (VpnStateStore.active || SingBoxRemote.isRunning.value || SingBoxRemote.isStarting.value) {
        delay(250)
    }
}

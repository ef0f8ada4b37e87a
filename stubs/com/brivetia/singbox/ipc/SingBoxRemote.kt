/*
 * Plain stand-in for the app under test: the UI side's view of the VPN service, kept in step with
 * VpnStateStore whenever that store changes.
 */
package com.brivetia.singbox.ipc

import com.brivetia.singbox.service.ServiceState
import kotlinx.coroutines.flow.MutableStateFlow

object SingBoxRemote {
    val state = MutableStateFlow(ServiceState.STOPPED)
    val isRunning = MutableStateFlow(false)
    val isStarting = MutableStateFlow(false)
    @Volatile
    private var lastSync = System.currentTimeMillis()

    fun isBound(): Boolean = VpnStateStore.active

    fun getLastSyncAge(): Long = System.currentTimeMillis() - lastSync

    internal fun sync(serviceState: ServiceState) {
        state.value = serviceState
        isRunning.value = serviceState == ServiceState.RUNNING
        isStarting.value = serviceState == ServiceState.STARTING
        lastSync = System.currentTimeMillis()
    }
}

/*
 * Plain stand-in for the app under test: starts and stops its VPN service. No tunnel is built here;
 * the service's lifecycle is the state in VpnStateStore and SingBoxRemote.
 */
package com.brivetia.singbox.manager

import android.content.Context
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.model.TrafficCaptureMode
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.service.manager.VpnStopInitiator

object VpnServiceManager {
    /** Fails, with lastError set, unless a profile is active and its selected node is one of its nodes. */
    fun startVpn(context: Context, mode: TrafficCaptureMode): Result<Unit> {
        val repository = ConfigRepository.getInstance(context)
        val profileId = repository.activeProfileId.value
        val nodeId = repository.activeNodeId.value
        val error = when {
            profileId == null -> "no active profile"
            repository.nodes.value.none { it.id == nodeId } -> "active node $nodeId is not in profile $profileId"
            else -> null
        }
        if (error != null) {
            VpnStateStore.stopped(error)
            return Result.failure(IllegalStateException("VPN did not start: $error"))
        }
        VpnStateStore.setSelectedNode(profileId!!, nodeId)
        VpnStateStore.running(
            when (mode) {
                TrafficCaptureMode.VPN -> VpnStateStore.CoreMode.VPN
                TrafficCaptureMode.PROXY_ONLY -> VpnStateStore.CoreMode.PROXY
                TrafficCaptureMode.ROOT_TRANSPARENT -> VpnStateStore.CoreMode.ROOT
            },
        )
        return Result.success(Unit)
    }

    fun stopVpn(context: Context, initiator: VpnStopInitiator): Result<Unit> {
        VpnStateStore.stopped()
        return Result.success(Unit)
    }
}

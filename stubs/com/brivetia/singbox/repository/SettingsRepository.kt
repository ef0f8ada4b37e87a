/* Plain stand-in for the app under test: the settings as the screens change them, through SettingsStore. */
package com.brivetia.singbox.repository

import android.content.Context
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.manager.VpnServiceManager
import com.brivetia.singbox.model.RoutingMode
import com.brivetia.singbox.model.RuleSet
import com.brivetia.singbox.model.TrafficCaptureMode
import com.brivetia.singbox.repository.store.SettingsStore
import com.brivetia.singbox.service.manager.VpnStopInitiator

class SettingsRepository private constructor(private val context: Context) {
    private val store get() = SettingsStore.getInstance(context)
    val settings get() = store.settings

    /** With restartIfRunning, a running VPN is restarted in its mode so the new routing applies. */
    fun setRoutingMode(mode: RoutingMode, restartIfRunning: Boolean) {
        check(store.updateSettingsAndWait { it.copy(routingMode = mode) }) { "settings not stored" }
        if (restartIfRunning && VpnStateStore.active) {
            val captureMode = when (VpnStateStore.mode) {
                VpnStateStore.CoreMode.PROXY -> TrafficCaptureMode.PROXY_ONLY
                VpnStateStore.CoreMode.ROOT -> TrafficCaptureMode.ROOT_TRANSPARENT
                else -> TrafficCaptureMode.VPN
            }
            VpnServiceManager.stopVpn(context, VpnStopInitiator.USER).getOrThrow()
            VpnServiceManager.startVpn(context, captureMode).getOrThrow()
        }
    }

    fun setRuleSets(ruleSets: List<RuleSet>) {
        check(store.updateSettingsAndWait { it.copy(ruleSets = ruleSets) }) { "settings not stored" }
    }

    companion object : PerApplication<SettingsRepository>(::SettingsRepository)
}

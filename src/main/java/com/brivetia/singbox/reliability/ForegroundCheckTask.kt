/*
 * Runnable that runs one of three foreground checks on the thread it is posted to, chosen by kind.
 * Each check writes its result into the shared boolean ref.
 */
package com.brivetia.singbox.reliability

import kotlin.jvm.internal.Ref

internal class ForegroundCheckTask(
    val ref: Ref.BooleanRef,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            KIND_LATENCY -> PhoneVpnForegroundCheck.updateResumedFlag(ref)
            KIND_LIFECYCLE -> PhoneVpnForegroundCheck.updateResumedFlag(ref)
            else -> PhoneVpnForegroundCheck.updateResumedFlag(ref)
        }
    }

    companion object {
        const val KIND_LATENCY: Int = 0

        const val KIND_LIFECYCLE: Int = 1

        const val KIND_PHONE_VPN: Int = 2
    }
}

/*
 * Waits until MainActivity is in the RESUMED lifecycle stage by running a check on the main thread
 * every 250 ms. ForegroundCheckTask, built with KIND_PHONE_VPN, routes to updateResumedFlag, which
 * writes the result into a shared boolean ref.
 */
package com.brivetia.singbox.reliability

import android.app.Instrumentation

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

import com.brivetia.singbox.MainActivity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal object PhoneVpnForegroundCheck {
    fun updateResumedFlag(ref: Ref.BooleanRef) {
        // Overwrites the flag on every call, so an activity that has left RESUMED clears it again.
        ref.element = ActivityLifecycleMonitorRegistry
            .getInstance()
            .getActivitiesInStage(Stage.RESUMED)
            .any { it is MainActivity }
    }

    // Checks on the main thread until MainActivity is resumed; the caller bounds the wait.
    suspend fun awaitForeground(instrumentation: Instrumentation): Boolean {
        val resumed = Ref.BooleanRef()
        while (!resumed.element) {
            // runOnMainSync blocks until the task finishes, so the flag is already set when the
            // next line reads it.
            instrumentation.runOnMainSync(ForegroundCheckTask(resumed, ForegroundCheckTask.KIND_PHONE_VPN))
            if (!resumed.element) {
                delay(250)
            }
        }
        return true
    }
}

/*
 * Runs an on-device acceptance check that every node of a chosen profile reports a positive
 * latency. The test first waits for the VPN core to be fully stopped and brings the main activity
 * to the foreground. It then switches the repository to the profile named by the instrumentation
 * arguments, runs the latency test and writes a JSON report to the external cache directory.
 * Whatever the outcome, the finally block restores the previously active profile and node, waits
 * for the save job, and checks that the restore held.
 */
package com.brivetia.singbox.reliability

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.GsonBuilder
import com.brivetia.singbox.MainActivity
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.ipc.VpnStateStore.CoreMode
import com.brivetia.singbox.manager.VpnServiceManager
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.awaitInitialProfilesLoaded
import com.brivetia.singbox.repository.saveProfilesImmediate
import com.brivetia.singbox.repository.setActiveProfileAndWait
import com.brivetia.singbox.repository.testAllNodesLatency
import com.brivetia.singbox.service.manager.VpnStopInitiator
import java.io.File
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneLatencyAcceptanceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val arguments = InstrumentationRegistry.getArguments()
    private val gson = GsonBuilder().create()

    @Test
    fun allImportedNodesHaveLatency() = runBlocking {
        awaitStopped()
        foregroundApp()

        val profileId = requireArgument("profileId")
        val repository = ConfigRepository.getInstance(context)
        repository.awaitInitialProfilesLoaded()
        // Captured before switching so the finally block can put them back.
        val originalProfile = repository.activeProfileId.value
        val originalNode = repository.activeNodeId.value
        // The optional nodeId argument is a comma-separated list with blank entries dropped, so
        // "a,,b" gives [a, b]; when it is absent or lists no id, every node of the profile is
        // tested.
        val selectedNodes = arguments.getString("nodeId")
            ?.split(',')
            ?.filter(String::isNotBlank)
            ?.takeIf(List<String>::isNotEmpty)

        try {
            // The first selected node becomes active; with no selection, null is passed.
            repository.setActiveProfileAndWait(profileId, selectedNodes?.first())
            val expectedNodes = repository.nodes.value.toList()
                .filter { selectedNodes == null || it.id in selectedNodes }
            // Without a selection, the profile must hold exactly 16 nodes; with one, every listed
            // id must exist in the profile, so a mistyped id fails here.
            Assert.assertEquals(
                "Unexpected latency test node count",
                selectedNodes?.size ?: 16,
                expectedNodes.size,
            )
            // Synchronized so that result callbacks can add to it concurrently.
            val results = Collections.synchronizedList(mutableListOf<LatencyResult>())
            val reportFile = File(context.externalCacheDir, "${requireArgument("runId")}-latency.json")
            // The callback rewrites the report after each result, holding the list's lock while it
            // adds and writes, so partial progress stays on disk if the run stops early; a latency
            // of zero or below counts as a failure.
            repository.testAllNodesLatency(expectedNodes.map { it.id }) { nodeId, latency ->
                val node = expectedNodes.first { it.id == nodeId }
                synchronized(results) {
                    results.add(LatencyResult(node.name, latency, latency > 0))
                    reportFile.writeText(gson.toJson(results), Charsets.UTF_8)
                }
            }
            // Sorted by node name so the final report has a stable order.
            results.sortBy { it.name }
            val report = gson.toJson(results)
            reportFile.writeText(report, Charsets.UTF_8)
            // Catches nodes whose callback never fired.
            Assert.assertEquals("All nodes must return latency", expectedNodes.size, results.size)
            Assert.assertTrue("See ${reportFile.absolutePath}", results.all { it.passed })
        } finally {
            // Restore the profile and node that were active before the test
            if (originalProfile != null) {
                repository.setActiveProfileAndWait(originalProfile, originalNode)
            } else {
                // With no earlier profile, both flows are cleared directly and saved at once.
                repository._activeProfileId.value = null
                repository._activeNodeId.value = null
                repository.saveProfilesImmediate()
            }
            // Waits for any pending save so the restored selection is persisted before the check.
            repository.saveProfilesJob?.join()
            check(
                repository.activeProfileId.value == originalProfile &&
                    repository.activeNodeId.value == originalNode
            )
        }
    }

    private suspend fun awaitStopped() {
        // Returns at once when the store already shows the VPN inactive with mode NONE.
        if (!VpnStateStore.active && VpnStateStore.mode == CoreMode.NONE) return
        VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
        // Polls every 250 ms for up to 45 s; a timeout raises an error.
        withTimeoutOrNull(45_000) {
            while (VpnStateStore.active || VpnStateStore.mode != CoreMode.NONE) {
                delay(250)
            }
        } ?: error("VPN did not stop before latency acceptance")
    }

    private suspend fun foregroundApp() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        withTimeoutOrNull(45_000) {
            var resumed = false
            while (!resumed) {
                // The resumed-activity lookup runs on the main thread; the loop polls every 250 ms
                // for up to 45 s.
                instrumentation.runOnMainSync { resumed = checkMainActivityResumed() }
                if (!resumed) delay(250)
            }
        } ?: error("KunBox activity did not resume")
    }

    @Suppress("DEPRECATION")
    private fun checkMainActivityResumed(): Boolean {
        return ActivityLifecycleMonitorRegistry.getInstance()
            .getActivitiesInStage(Stage.RESUMED)
            .any { it is MainActivity }
    }

    /**
     * A missing or blank argument throws IllegalArgumentException carrying the argument name.
     */
    private fun requireArgument(name: String): String =
        arguments.getString(name)?.takeIf(String::isNotBlank) ?: throw IllegalArgumentException(name)

    /**
     * passed is true only for latencyMs above zero, and name holds the node name rather than its
     * id.
     */
    data class LatencyResult(val name: String, val latencyMs: Long, val passed: Boolean)
}

/*
 * Instrumented tests that stop and start the VPN service, set the active profile and node, and
 * launch an external probe activity whose JSON reply arrives by broadcast. launchProbe registers a
 * receiver, starts the probe and waits for a reply that matches this run and case. parseProbe
 * turns that reply into a JsonObject, and probePhase adds a stateSnapshot and brings MainActivity
 * back to the front. Every input comes from instrumentation arguments. Results are written as JSON
 * under externalCacheDir/<runId>, where dozeSequence also trades flag files with an external
 * driver.
 */
package com.brivetia.singbox.reliability

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.brivetia.singbox.MainActivity
import com.brivetia.singbox.ipc.DataPlaneStatus
import com.brivetia.singbox.ipc.SingBoxRemote
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.manager.VpnServiceManager
import com.brivetia.singbox.model.TrafficCaptureMode
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.awaitInitialProfilesLoaded
import com.brivetia.singbox.repository.setActiveProfileAndWait
import com.brivetia.singbox.service.ServiceState
import com.brivetia.singbox.service.manager.VpnStopInitiator
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import unnamed.ReceiverRegistrar

/**
 * Phone-oriented lifecycle acceptance tests.
 *
 * They drive VPN state, bring the app to the foreground and launch a separate
 * probe app's ProbeActivity in its own task, collecting its result over a broadcast.
 */
@RunWith(AndroidJUnit4::class)
class PhoneLifecycleAcceptanceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Instrumentation arguments for this run; requireArgument reads from them each time it is
     * called, and the other code never caches a value.
     */
    private val arguments = InstrumentationRegistry.getArguments()
    private val gson = GsonBuilder().create()

    /**
     * Returns the named argument, or throws IllegalStateException naming it when the argument is
     * absent or blank, so a test stops before it touches the VPN.
     */
    private fun requireArgument(name: String): String =
        arguments.getString(name)?.takeIf { it.isNotBlank() }
            ?: error("Missing instrumentation argument $name")

    /**
     * Builds externalCacheDir/<runId>/<phase>.json; for example, runId "r1" and phase "stop" give
     * .../r1/stop.json.
     */
    private fun resultFile(phase: String): File =
        File(File(context.externalCacheDir, requireArgument("runId")), "$phase.json")

    private fun writeResult(phase: String, result: JsonObject) {
        // File.writeText does not create missing parent directories, so the run directory is made
        // first.
        File(context.externalCacheDir, requireArgument("runId")).mkdirs()
        resultFile(phase).writeText(gson.toJson(result), Charsets.UTF_8)
    }

    /**
     * Gathers state from VpnStateStore, SingBoxRemote and ConfigRepository into one object.
     * expectedState holds the RUNNING ordinal so a reader can compare it with stateOrdinal.
     * lastError is cut to 200 characters, and null profile or node ids are stored as "".
     */
    private fun stateSnapshot(): JsonObject =
        JsonObject().apply {
            val store = VpnStateStore.getRuntimeStateSnapshot()
            addProperty("stateOrdinal", store.stateOrdinal)
            addProperty("expectedState", ServiceState.RUNNING.ordinal)
            addProperty("generation", store.generation)
            addProperty("readiness", store.readiness.status.name)
            addProperty("lastError", store.lastError.take(200))
            addProperty("active", VpnStateStore.active)
            addProperty("mode", VpnStateStore.mode.name)
            addProperty("pending", VpnStateStore.pending)
            addProperty("selectedProfileId", VpnStateStore.selectedProfileId)
            addProperty("selectedNodeId", VpnStateStore.selectedNodeId)
            addProperty("remoteState", SingBoxRemote.state.value.name)
            addProperty("remoteRunning", SingBoxRemote.isRunning.value)
            addProperty("remoteBound", SingBoxRemote.isBound())
            addProperty("remoteSyncAgeMs", SingBoxRemote.getLastSyncAge())
            addProperty("profileId", ConfigRepository.getInstance(context).activeProfileId.value ?: "")
            addProperty("nodeId", ConfigRepository.getInstance(context).activeNodeId.value ?: "")
        }

    /**
     * Any reply that throws or parses to null, such as an empty string, becomes {"passed":false},
     * so callers always get an object.
     */
    private fun parseProbe(json: String): JsonObject =
        runCatching { gson.fromJson(json, JsonObject::class.java) }.getOrNull()
            ?: JsonObject().apply { addProperty("passed", false) }

    /**
     * Polls every 250 ms for at most 45 s, which is about 180 checks. Ready needs both the RUNNING
     * state and a READY data plane. A timeout returns false rather than throwing.
     */
    private suspend fun awaitRunning(): Boolean =
        withTimeoutOrNull(45_000L) {
            var ready = false
            while (!ready) {
                val snapshot = VpnStateStore.getRuntimeStateSnapshot()
                ready = snapshot.stateOrdinal == ServiceState.RUNNING.ordinal &&
                    snapshot.readiness.status == DataPlaneStatus.READY
                if (!ready) delay(250L)
            }
            true
        } ?: false

    private suspend fun awaitStopped(): Boolean =
        withTimeoutOrNull(45_000L) {
            // Keeps waiting until both conditions hold: the state is STOPPED and the core mode is
            // NONE. A STOPPED state with a leftover mode still counts as not stopped.
            while (VpnStateStore.getRuntimeStateSnapshot().stateOrdinal != ServiceState.STOPPED.ordinal ||
                VpnStateStore.mode != VpnStateStore.CoreMode.NONE
            ) {
                delay(250L)
            }
            true
        } ?: false

    private suspend fun foregroundApp() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as the application context.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        withTimeoutOrNull(45_000L) {
            var resumed = false
            while (!resumed) {
                // The lifecycle monitor is read on the main thread through runOnMainSync, and the
                // result is copied into the local flag.
                instrumentation.runOnMainSync {
                    resumed = ActivityLifecycleMonitorRegistry.getInstance()
                        .getActivitiesInStage(Stage.RESUMED)
                        .any { it is MainActivity }
                }
                // After 45 s the withTimeoutOrNull result is discarded, so this returns quietly
                // even if MainActivity never resumed.
                if (!resumed) delay(250L)
            }
        }
    }

    /**
     * Returns the probe's raw JSON string. After 300 s the wait is cancelled and a fixed
     * {"passed":false,"error":"probe timeout"} string is returned instead.
     */
    private suspend fun launchProbe(
        packageName: String,
        caseId: String,
        udpSizes: String
    ): String = withTimeoutOrNull(300_000L) {
        val runId = requireArgument("runId")
        suspendCancellableCoroutine<String> { continuation ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // A missing extra becomes "". It parses to {"passed":false}, which has no
                    // caseId, so the broadcast is ignored.
                    val json = intent.getStringExtra("json").orEmpty()
                    val result = parseProbe(json)
                    // Only accept the result that belongs to this run and case.
                    if (continuation.isActive &&
                        result.get("caseId")?.asString == caseId &&
                        result.get("runId")?.asString == requireArgument("runId")
                    ) {
                        // The receiver is removed before resuming, and runCatching absorbs the
                        // error if the cancellation handler already removed it.
                        runCatching { context.unregisterReceiver(this) }
                        continuation.resume(json)
                    }
                }
            }
            // The receiver is registered before the probe starts, so a fast reply cannot arrive
            // unheard.
            ReceiverRegistrar.registerLifecycleReceiver(
                context,
                receiver,
                IntentFilter(PROBE_RESULT_ACTION)
            )
            val intent = Intent().apply {
                // The probe activity is expected to be named ProbeActivity at the package root;
                // for example, package "a.b" gives "a.b.ProbeActivity".
                component = ComponentName(packageName, "$packageName.ProbeActivity")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("runId", runId)
                putExtra("caseId", caseId)
                putExtra("udpSizes", udpSizes)
                putExtra("resultPackage", context.packageName)
            }
            runCatching { context.startActivity(intent) }
                .onFailure {
                    // If startActivity throws, the receiver is removed and the continuation
                    // resumes at once with a fixed failure string; no broadcast is awaited.
                    runCatching { context.unregisterReceiver(receiver) }
                    continuation.resume("""{"passed":false,"error":"launch failed"}""")
                }
            // Runs when withTimeoutOrNull cancels the wait, so the receiver does not outlive the
            // call.
            continuation.invokeOnCancellation {
                runCatching { context.unregisterReceiver(receiver) }
            }
        }
    } ?: """{"passed":false,"error":"probe timeout"}"""

    /**
     * The case id is the nodeId argument. The snapshot is taken right after the probe returns,
     * before MainActivity is brought back. passed is true only when the probe reported the boolean
     * true.
     */
    private suspend fun probePhase(probePackage: String): JsonObject {
        val caseId = requireArgument("nodeId")
        val probeResult = parseProbe(
            launchProbe(
                probePackage,
                caseId,
                arguments.getString("udpSizes").orEmpty()
            )
        )
        val state = stateSnapshot()
        foregroundApp()
        return JsonObject().apply {
            add("probe", probeResult)
            add("state", state)
            addProperty("passed", probeResult.get("passed")?.asBoolean == true)
        }
    }

    // Waits for an external driver to create the flag file in the run directory, then probes.
    private suspend fun awaitPhase(
        runDir: File,
        flagName: String,
        probePackage: String
    ): JsonObject {
        // Polls once a second for up to PHASE_TIMEOUT_MS. The existence check is repeated after
        // the loop, so a flag that appears on the last tick still counts.
        val deadline = System.currentTimeMillis() + PHASE_TIMEOUT_MS
        while (!File(runDir, flagName).exists() && System.currentTimeMillis() < deadline) {
            delay(1_000L)
        }
        if (!File(runDir, flagName).exists()) {
            return JsonObject().apply {
                addProperty("passed", false)
                addProperty("error", "phase timeout: $flagName")
            }
        }
        return probePhase(probePackage)
    }

    @Test
    fun dozeSequence() = runBlocking {
        val runId = requireArgument("runId")
        val repository = ConfigRepository.getInstance(context)
        // Profiles must be loaded before setActiveProfileAndWait can select one.
        repository.awaitInitialProfilesLoaded()
        val runDir = File(context.externalCacheDir, runId).apply { mkdirs() }
        val overall = JsonObject()
        try {
            foregroundApp()
            // Stopping first means the start begins from a confirmed STOPPED state with the
            // requested profile and node.
            VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
            check(awaitStopped()) { "VPN did not stop before doze" }
            repository.setActiveProfileAndWait(
                requireArgument("profileId"),
                requireArgument("nodeId")
            )
            VpnServiceManager.startVpn(context, TrafficCaptureMode.VPN).getOrThrow()
            check(awaitRunning()) { "VPN did not start before doze" }

            overall.add("before", probePhase(requireArgument("probePackage")))
            File(runDir, "ready.flag").writeText("1")
            overall.add("idle", awaitPhase(runDir, "idle.flag", requireArgument("probePackage")))
            File(runDir, "idle-done.flag").writeText("1")
            overall.add("after", awaitPhase(runDir, "wake.flag", requireArgument("probePackage")))
        } catch (error: Throwable) {
            VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
            val stopped = awaitStopped()
            // Counts as stopped only if the stop finished and no pending value is left in
            // VpnStateStore.
            overall.addProperty("stopped", stopped && VpnStateStore.pending.isEmpty())
            overall.add("finalState", stateSnapshot())
            File(runDir, "doze-result.json").writeText(gson.toJson(overall), Charsets.UTF_8)
            throw error
        }
        VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
        val stopped = awaitStopped()
        overall.addProperty("stopped", stopped && VpnStateStore.pending.isEmpty())
        overall.add("finalState", stateSnapshot())
        File(runDir, "doze-result.json").writeText(gson.toJson(overall), Charsets.UTF_8)
        // Passes only when the VPN stopped and the before, idle and after phases all reported
        // true. A missing phase object counts as failed.
        assertTrue(
            "See ${File(runDir, "doze-result.json").absolutePath}",
            overall.get("stopped").asBoolean &&
                listOf("before", "idle", "after").all {
                    overall.getAsJsonObject(it)?.get("passed")?.asBoolean == true
                }
        )
    }

    @Test
    fun probeCurrentVpn() = runBlocking {
        val phase = requireArgument("phase")
        val caseId = requireArgument("nodeId")
        val probe = parseProbe(
            launchProbe(
                requireArgument("probePackage"),
                caseId,
                arguments.getString("udpSizes").orEmpty()
            )
        )
        val output = JsonObject().apply {
            addProperty("phase", phase)
            add("probe", probe)
            add("state", stateSnapshot())
            addProperty("passed", probe.get("passed")?.asBoolean == true)
        }
        writeResult(phase, output)
        assertTrue(
            "See ${resultFile(phase).absolutePath}",
            output.get("passed").asBoolean
        )
    }

    @Test
    fun startVpn() = runBlocking {
        val repository = ConfigRepository.getInstance(context)
        repository.awaitInitialProfilesLoaded()
        VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
        check(awaitStopped()) { "VPN did not stop before start" }
        repository.setActiveProfileAndWait(
            requireArgument("profileId"),
            requireArgument("nodeId")
        )
        VpnServiceManager.startVpn(context, TrafficCaptureMode.VPN).getOrThrow()
        check(awaitRunning()) {
            "VPN did not start: lastError=${VpnStateStore.getRuntimeStateSnapshot().lastError.take(200)}"
        }
        writeResult("start", JsonObject().apply { addProperty("passed", true) })
    }

    @Test
    fun stopVpn() = runBlocking {
        VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
        val stopped = awaitStopped()
        val output = JsonObject().apply {
            addProperty("stopped", stopped)
            add("state", stateSnapshot())
            addProperty("passed", stopped)
        }
        writeResult("stop", output)
        assertTrue("VPN did not stop", stopped)
    }

    @Test
    fun snapshot() = runBlocking {
        val phase = requireArgument("phase")
        writeResult(
            phase,
            JsonObject().apply {
                addProperty("phase", phase)
                add("state", stateSnapshot())
                addProperty("passed", true)
            }
        )
    }

    private companion object {
        /**
         * Action the receiver in launchProbe filters on; a probe reply must be broadcast with it
         * to be seen.
         */
        const val PROBE_RESULT_ACTION = "com.brivetia.phoneprobe.RESULT"
        /**
         * 15 × 60 × 1,000 = 900,000 ms, the wait for each driver flag.
         */
        const val PHASE_TIMEOUT_MS = 15 * 60 * 1_000L
    }
}

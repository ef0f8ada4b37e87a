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
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.manager.VpnServiceManager
import com.brivetia.singbox.model.TrafficCaptureMode
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.awaitInitialProfilesLoaded
import com.brivetia.singbox.repository.saveProfilesImmediate
import com.brivetia.singbox.repository.setActiveProfileAndWait
import com.brivetia.singbox.service.ServiceState
import com.brivetia.singbox.service.manager.VpnStopInitiator
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert
import org.junit.Test
import org.junit.runner.RunWith
import unnamed.ReceiverRegistrar

/**
 * Instrumentation test that drives the real VPN service on a device. It records the current
 * profile, node, core mode and running flag, then runs each selected node in VPN mode. For each
 * node it launches an external probe app and collects that app's JSON verdict through a broadcast.
 * It then restores the recorded state and writes JSON reports under the external cache directory,
 * in a folder named after runId. The constants in the companion object bound every wait.
 */
@RunWith(AndroidJUnit4::class)
class PhoneVpnAcceptanceTest {
    internal val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Instrumentation arguments: runId, profileId and probePackage are read through
     * requireArgument, while nodeId and udpSizes are optional.
     */
    private val arguments = InstrumentationRegistry.getArguments()
    internal val gson = GsonBuilder().create()

    /**
     * Polls every STATE_POLL_MS for up to START_TIMEOUT_MS and returns false on timeout instead of
     * throwing, so callers either wrap it in check or record a failure.
     */
    internal suspend fun awaitState(expected: ServiceState): Boolean =
        withTimeoutOrNull(START_TIMEOUT_MS) {
            while (true) {
                // Settled means no transition is pending and the snapshot's stored ordinal
                // matches. For example, a RUNNING ordinal with mode still NONE keeps the loop
                // polling.
                val settled = VpnStateStore.pending.isNullOrEmpty() &&
                    VpnStateStore.getRuntimeStateSnapshot().stateOrdinal == expected.ordinal
                // STOPPED also requires an inactive store with mode NONE. Every other expected
                // state requires an active store with some mode other than NONE.
                val reached = if (expected == ServiceState.STOPPED) {
                    settled && !VpnStateStore.active && VpnStateStore.mode == VpnStateStore.CoreMode.NONE
                } else {
                    settled && VpnStateStore.active && VpnStateStore.mode != VpnStateStore.CoreMode.NONE
                }
                if (reached) {
                    break
                }
                delay(STATE_POLL_MS)
            }
            true
        } ?: false

    /**
     * Brings MainActivity to the front and suspends until the lifecycle monitor reports it
     * RESUMED, or fails after START_TIMEOUT_MS.
     */
    internal suspend fun foregroundApp() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // NEW_TASK is required because this is the application context, not an activity.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        val resumed = withTimeoutOrNull(START_TIMEOUT_MS) {
            var mainActivityResumed = false
            while (!mainActivityResumed) {
                // Lets queued main-thread work drain before each check.
                instrumentation.waitForIdleSync()
                // The lifecycle monitor is queried on the main thread, which
                // ActivityLifecycleMonitor requires.
                instrumentation.runOnMainSync {
                    mainActivityResumed = ActivityLifecycleMonitorRegistry.getInstance()
                        .getActivitiesInStage(Stage.RESUMED)
                        .any { it is MainActivity }
                }
                if (!mainActivityResumed) {
                    delay(STATE_POLL_MS)
                }
            }
            true
        }
        // On timeout resumed is null, so this throws IllegalStateException.
        check(resumed == true) { "KunBox activity did not resume" }
    }

    /**
     * Returns the probe's raw JSON and never throws on timeout. After PROBE_TIMEOUT_MS it returns
     * a synthetic failure object instead.
     */
    internal suspend fun launchProbe(
        packageName: String,
        nodeId: String,
        httpsOnly: Boolean = false,
        requireProxyIp: Boolean = false,
    ): String = withTimeoutOrNull(PROBE_TIMEOUT_MS) {
        val runId = requireArgument("runId")
        // The receiver is registered before the activity starts, so a fast reply cannot arrive
        // before anyone is listening.
        suspendCancellableCoroutine<String> { continuation ->
            val resultReceiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    // Only the broadcast whose caseId equals this nodeId counts. The receiver
                    // unregisters itself on that first match, and a missing result extra becomes
                    // an empty string.
                    if (intent.getStringExtra("caseId") != nodeId) {
                        return
                    }
                    context.unregisterReceiver(this)
                    continuation.resume(intent.getStringExtra("result").orEmpty())
                }
            }
            ReceiverRegistrar.registerVpnResultReceiver(
                context,
                resultReceiver,
                IntentFilter("com.brivetia.phoneprobe.RESULT"),
            )
            // The probe activity is addressed as "<package>.ProbeActivity". resultPackage tells it
            // where to send its RESULT broadcast, and udpSizes is passed empty when the argument
            // is absent.
            val intent = Intent()
                .setComponent(ComponentName(packageName, "$packageName.ProbeActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("runId", runId)
                .putExtra("caseId", nodeId)
                .putExtra("resultPackage", context.packageName)
                .putExtra("udpSizes", arguments.getString("udpSizes").orEmpty())
                .putExtra("httpsOnly", httpsOnly)
                .putExtra("requireProxyIp", requireProxyIp)
            try {
                context.startActivity(intent)
            } catch (error: Throwable) {
                context.unregisterReceiver(resultReceiver)
                continuation.resume("""{"passed":false,"error":"${safeError(error)}"}""")
            }
            // On timeout cancellation the receiver is removed, so it cannot catch a later case's
            // broadcast.
            continuation.invokeOnCancellation { context.unregisterReceiver(resultReceiver) }
        }
    } ?: """{"passed":false,"error":"probe timeout"}"""

    /**
     * Any parse exception, or a null result (for example from an empty string), becomes
     * {"passed":false}. Malformed probe output is therefore a failure, never an exception.
     */
    internal fun parseProbe(json: String): JsonObject =
        runCatching {
            gson.fromJson(json, JsonObject::class.java)
                ?: JsonObject().apply { addProperty("passed", false) }
        }.getOrElse { JsonObject().apply { addProperty("passed", false) } }

    internal fun requireArgument(name: String): String {
        // A blank value counts as missing.
        val value = arguments.getString(name)?.takeIf {
            it.isNotBlank()
        }
        checkNotNull(value) { "Missing $name instrumentation argument" }
        return value
    }

    /**
     * Per-node record. started is set only after RUNNING is reached, stopped reports the cleanup
     * wait, probe stays null if the probe never launched, and passed equals failures being empty.
     */
    data class NodeVpnResult(
        val nodeId: String,
        val tag: String,
        val started: Boolean,
        val stopped: Boolean,
        val probe: String?,
        val failures: List<String>,
        val passed: Boolean,
    )

    /**
     * Serialized whole into vpn-result.json. The restored fields are read from live state after
     * restoreOriginal has run.
     */
    data class MatrixResult(
        val runId: String,
        val profileId: String,
        val selectedTags: List<String>,
        val results: List<NodeVpnResult>,
        val scope: String,
        val originalRunning: Boolean,
        val originalMode: String,
        val restoredRunning: Boolean,
        val restoredMode: String,
        val failures: List<String>,
        val passed: Boolean,
    )

    /**
     * Stops the service and waits for STOPPED, reapplies or clears the original selection, and
     * restarts in the original mode if it was running. It then checks both live state and
     * selection. It throws at the first mismatch, and each caller decides whether that is recorded
     * or propagated.
     */
    internal suspend fun restoreOriginal(
        repository: ConfigRepository,
        originalProfileId: String?,
        originalNodeId: String?,
        originalMode: VpnStateStore.CoreMode,
        originalRunning: Boolean,
    ) {
        VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
        check(awaitState(ServiceState.STOPPED)) { "VPN did not stop before restore" }
        if (originalProfileId != null) {
            // Restoring a deleted profile is treated as an error rather than silently falling
            // back.
            check(repository.profiles.value.any { it.id == originalProfileId }) { "original profile missing" }
            repository.setActiveProfileAndWait(originalProfileId, originalNodeId)
        } else {
            // There was no active selection before the run: clear it and persist.
            repository._activeProfileId.value = null
            repository._activeNodeId.value = null
            repository.saveProfilesImmediate()
        }
        if (originalRunning) {
            // Maps the stored core mode back to the capture mode startVpn expects. A running flag
            // paired with NONE is contradictory, so it raises an error.
            val mode = when (originalMode) {
                VpnStateStore.CoreMode.VPN -> TrafficCaptureMode.VPN
                VpnStateStore.CoreMode.PROXY -> TrafficCaptureMode.PROXY_ONLY
                VpnStateStore.CoreMode.ROOT -> TrafficCaptureMode.ROOT_TRANSPARENT
                VpnStateStore.CoreMode.NONE -> error("original running state has no mode")
            }
            VpnServiceManager.startVpn(context, mode).getOrThrow()
            check(awaitState(ServiceState.RUNNING)) { "original service did not start" }
        }
        check(
            VpnStateStore.active == originalRunning &&
                VpnStateStore.mode == originalMode,
        ) { "original service state was not restored" }
        check(
            repository.activeProfileId.value == originalProfileId &&
                repository.activeNodeId.value == originalNodeId,
        ) { "original selection was not restored" }
    }

    /**
     * Never throws: every problem goes into failures. The order is foreground, stop, select,
     * start, probe, and the finally block always stops again so the next node begins from STOPPED.
     */
    private suspend fun runNode(
        repository: ConfigRepository,
        profileId: String,
        nodeId: String,
        tag: String,
    ): NodeVpnResult {
        val failures = mutableListOf<String>()
        var started = false
        var stopped = false
        var probe: String? = null
        try {
            foregroundApp()
            VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
            check(awaitState(ServiceState.STOPPED)) { "VPN did not stop before start" }
            repository.setActiveProfileAndWait(profileId, nodeId)
            VpnServiceManager.startVpn(context, TrafficCaptureMode.VPN).getOrThrow()
            // The message is built only on failure. It carries lastError cut to 160 characters
            // plus pending, mode, generation and readiness, to show how far startup got.
            check(awaitState(ServiceState.RUNNING)) {
                val snapshot = VpnStateStore.getRuntimeStateSnapshot()
                "VPN did not start: lastError=${snapshot.lastError.orEmpty().take(160)}" +
                    ", state=${snapshot.stateOrdinal}, pending=${VpnStateStore.pending}" +
                    ", mode=${VpnStateStore.mode}, generation=${snapshot.generation}" +
                    ", readiness=${snapshot.readiness.status}"
            }
            started = true
            probe = launchProbe(requireArgument("probePackage"), nodeId)
            val probeResult = parseProbe(probe)
            // Both flags must be literally true, and a missing key counts as false. For example,
            // {"passed":true} alone yields the single failure "probe vpnTransport=false".
            if (probeResult.get("vpnTransport")?.asBoolean != true) {
                failures += "probe vpnTransport=false"
            }
            if (probeResult.get("passed")?.asBoolean != true) {
                failures += "probe reported failure"
            }
        } catch (error: Throwable) {
            // Catches check failures and service errors alike, keeping only the masked message.
            failures += safeError(error)
        } finally {
            // The stop is wrapped separately so that a failing stop still lets the STOPPED wait
            // run and be recorded.
            runCatching { VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow() }
                .onFailure { failures += "stop failed: ${safeError(it)}" }
            stopped = awaitState(ServiceState.STOPPED)
            if (!stopped) failures += "VPN did not reach STOPPED"
        }
        return NodeVpnResult(nodeId, tag, started, stopped, probe, failures, failures.isEmpty())
    }

    // Masks credential-like fragments so they do not end up in the reports.
    private fun safeError(error: Throwable): String {
        // Falls back to the class simple name when there is no message.
        val message = error.message ?: error.javaClass.simpleName
        // Case-insensitive; each keyword plus the following run of characters up to a comma,
        // semicolon or space becomes keyword=***, with the keyword's case kept. For example, "bad
        // Password=abc; x" becomes "bad Password=***; x", and the result is capped at 240
        // characters.
        return Regex("(?i)(uuid|password|token|private[_ -]?key|certificate|secret)[^,; ]*")
            .replace(message, "$1=***")
            .take(240)
    }

    /**
     * Full matrix run. It throws on setup problems, but per-node and restore problems only feed
     * the final assertion, after vpn-result.json has been written.
     */
    @Test fun realVpnMatrix() = runBlocking {
        val runId = requireArgument("runId")
        val profileId = requireArgument("profileId")
        val resultDir = File(context.externalCacheDir, runId).apply { mkdirs() }
        val repository = ConfigRepository.getInstance(context)
        // Profiles must be loaded before the active selection is read, or the recorded originals
        // could be empty.
        repository.awaitInitialProfilesLoaded()
        foregroundApp()
        val originalProfileId = repository.activeProfileId.value
        val originalNodeId = repository.activeNodeId.value
        val originalMode = VpnStateStore.mode
        val originalRunning = VpnStateStore.active
        // Stops only if something is active or has a mode, but always waits for STOPPED.
        if (
            VpnStateStore.active ||
            VpnStateStore.mode != VpnStateStore.CoreMode.NONE) {
            VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
        }
        check(awaitState(ServiceState.STOPPED)) { "service did not finish initial cleanup" }
        // An unknown profileId leaves nodes empty, so the size requirement below fails.
        val profile = repository.profiles.value.firstOrNull { it.id == profileId }
        val nodes = profile?.let {
            // Activating the profile makes repository.nodes list its nodes, and toList copies that
            // list.
            repository.setActiveProfileAndWait(it.id)
            repository.nodes.value.toList()
        }.orEmpty()
        // nodeId is a comma-separated list matched exactly, with no trimming. Profile order is
        // kept, unknown ids are dropped, and an empty match fails the require below.
        val selectedNodes = arguments.getString("nodeId")
            ?.split(',')
            ?.let { selected -> nodes.filter { it.id in selected } }
            ?: nodes
        val results = mutableListOf<NodeVpnResult>()
        val matrixFailures = mutableListOf<String>()
        // Written before any node runs, so the pre-run selection is on disk even if the run
        // aborts.
        File(resultDir, "original.json").writeText(
            gson.toJson(
                mapOf(
                    "profileId" to originalProfileId,
                    "nodeId" to originalNodeId,
                    "mode" to originalMode.name,
                    "running" to originalRunning,
                ),
            ),
        )
        try {
            require(nodes.size == 16) { "Expected 16 HK nodes, got ${nodes.size}" }
            require(selectedNodes.isNotEmpty()) { "No matching node" }
            selectedNodes.forEach { node ->
                results += runNode(repository, profileId, node.id, node.name)
                // Rewritten after every node with all results so far.
                File(resultDir, "progress.json").writeText(gson.toJson(results))
            }
        } finally {
            // Restore runs even if a node run throws. Its failure is recorded, not thrown, so the
            // report is still written.
            runCatching {
                restoreOriginal(
                    repository,
                    originalProfileId,
                    originalNodeId,
                    originalMode,
                    originalRunning,
                )
            }.onFailure { matrixFailures += "restore failed: ${safeError(it)}" }
        }
        // scope depends only on whether nodeId was given, so "a,b" still reads single-node-smoke.
        // passed needs every selected node run and passing, no restore failure, and live state and
        // selection equal to the originals.
        val matrix = MatrixResult(
            runId = runId,
            profileId = profileId,
            selectedTags = results.map { it.tag },
            results = results,
            scope = if (arguments.getString("nodeId") == null) {
                "full-16"
            } else {
                "single-node-smoke"
            },
            originalRunning = originalRunning,
            originalMode = originalMode.name,
            restoredRunning = VpnStateStore.active,
            restoredMode = VpnStateStore.mode.name,
            failures = matrixFailures,
            passed = results.size == selectedNodes.size &&
                results.all { it.passed } &&
                matrixFailures.isEmpty() &&
                VpnStateStore.active == originalRunning &&
                VpnStateStore.mode == originalMode &&
                repository.activeProfileId.value == originalProfileId &&
                repository.activeNodeId.value == originalNodeId,
        )
        File(resultDir, "vpn-result.json").writeText(
            gson.toJson(matrix),
            Charsets.UTF_8,
        )
        // The assertion message points at the report file.
        Assert.assertTrue("See ${File(resultDir, "vpn-result.json").absolutePath}", matrix.passed)
    }

    /**
     * Probes one node with httpsOnly set. There is no initial stop before the originals are
     * captured, and a restore failure here is thrown rather than recorded.
     */
    @Test fun realRuleSetTraffic() = runBlocking {
        val profileId = requireArgument("profileId")
        val nodeId = requireArgument("nodeId")
        val repository = ConfigRepository.getInstance(context)
        repository.awaitInitialProfilesLoaded()
        foregroundApp()
        val originalProfileId = repository.activeProfileId.value
        val originalNodeId = repository.activeNodeId.value
        val originalMode = VpnStateStore.mode
        val originalRunning = VpnStateStore.active
        val probe = try {
            VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
            check(awaitState(ServiceState.STOPPED)) { "VPN did not stop before start" }
            repository.setActiveProfileAndWait(profileId, nodeId)
            VpnServiceManager.startVpn(context, TrafficCaptureMode.VPN).getOrThrow()
            check(awaitState(ServiceState.RUNNING)) { "VPN did not start" }
            launchProbe(requireArgument("probePackage"), nodeId, httpsOnly = true)
        } finally {
            restoreOriginal(
                repository,
                originalProfileId,
                originalNodeId,
                originalMode,
                originalRunning,
            )
        }
        // The raw probe JSON doubles as the assertion message.
        Assert.assertTrue(probe, parseProbe(probe).get("passed")?.asBoolean == true)
    }

    /** Runs RealRuleSetTrafficScenario: proxy, direct and block rule-set routing in turn. */
    @Test fun realRuleSetTrafficScenario() = runBlocking {
        RealRuleSetTrafficScenario(this@PhoneVpnAcceptanceTest).run()
    }

    private companion object {
        /**
         * Timeouts in milliseconds: 300 s per probe and 45 s per state or resume wait. At the 250
         * ms poll interval, one 45 s wait makes at most about 180 checks.
         */
        const val PROBE_TIMEOUT_MS = 300_000L
        const val START_TIMEOUT_MS = 45_000L
        const val STATE_POLL_MS = 250L
    }
}

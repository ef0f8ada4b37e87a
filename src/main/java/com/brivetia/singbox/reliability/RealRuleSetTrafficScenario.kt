/*
 * Checks rule-set routing end to end by sending one local domain rule through proxy, direct and
 * block outbounds in turn, each time starting the VPN, running the external probe app against a
 * host unique to that mode and reading the core log for the match. Before changing anything it
 * exports all data and saves the original profile, node and settings. Its finally block always
 * stops the VPN and restores them, even on failure. Each mode adds one result map, and the closing
 * assertion needs all three to pass.
 */
package com.brivetia.singbox.reliability

import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.manager.VpnServiceManager
import com.brivetia.singbox.model.AppSettings
import com.brivetia.singbox.model.RoutingMode
import com.brivetia.singbox.model.RuleSet
import com.brivetia.singbox.model.RuleSetOutboundMode
import com.brivetia.singbox.model.RuleSetType
import com.brivetia.singbox.model.TrafficCaptureMode
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.DataExportRepository
import com.brivetia.singbox.repository.SettingsRepository
import com.brivetia.singbox.repository.awaitInitialProfilesLoaded
import com.brivetia.singbox.repository.setActiveProfileAndWait
import com.brivetia.singbox.repository.store.SettingsStore
import com.brivetia.singbox.service.ServiceState
import com.brivetia.singbox.service.manager.VpnStopInitiator

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.junit.Assert.assertTrue

internal class RealRuleSetTrafficScenario(private val test: PhoneVpnAcceptanceTest) {
    suspend fun run() {
        val repository = ConfigRepository.getInstance(test.context)
        repository.awaitInitialProfilesLoaded()
        test.foregroundApp()
        // The VPN must already be stopped, because the scenario starts and stops it itself and
        // restores with originalRunning set to false.
        check(!VpnStateStore.active && test.awaitState(ServiceState.STOPPED)) { "Stop VPN before rule test" }
        val originalProfile = repository.activeProfileId.value
        val originalNode = repository.activeNodeId.value
        val originalSettings = SettingsRepository.getInstance(test.context).settings.value
        val store = SettingsStore.getInstance(test.context)
        // The run directory is named by the runId argument and holds the backup, the rule file,
        // the core log read below, and the progress and result files.
        val runDirectory = File(test.context.externalCacheDir, test.requireArgument("runId")).apply { mkdirs() }
        File(runDirectory, "backup.json").writeText(
            DataExportRepository.getInstance(test.context).exportAllData().getOrThrow(),
        )
        val rulesFile = File(runDirectory, "rules.json").apply {
            // A source-format rule set matching a single domain; all three modes share this file
            // and differ only in outbound.
            writeText("""{"version":3,"rules":[{"domain":["www.cloudflare.com"]}]}""")
        }
        val results = mutableListOf<Map<String, Any>>()
        try {
            listOf(
                RuleSetOutboundMode.PROXY,
                RuleSetOutboundMode.DIRECT,
                RuleSetOutboundMode.BLOCK,
            ).forEach { outbound ->
                val host = "${test.requireArgument("runId")}-${outbound.name.lowercase()}"
                // With runId "r1" and DIRECT, host is "r1-direct". It serves as both the rule set
                // name and the probe target, and log lines are picked by the "[r1-direct]" tag.
                val ruleSet = RuleSet(
                    name = host,
                    type = RuleSetType.LOCAL,
                    format = "source",
                    path = rulesFile.absolutePath,
                    outboundMode = outbound,
                )
                // Built from originalSettings, not the current settings, so each mode starts from
                // the same base; check throws if the update is not confirmed.
                check(store.updateSettingsAndWait { withRuleSetRouting(ruleSet, originalSettings) })
                // The profile and node under test are activated again on every pass before the VPN
                // starts.
                repository.setActiveProfileAndWait(
                    test.requireArgument("profileId"),
                    test.requireArgument("nodeId"),
                )
                test.foregroundApp()
                VpnServiceManager.startVpn(test.context, TrafficCaptureMode.VPN).getOrThrow()
                check(test.awaitState(ServiceState.RUNNING)) { "rule VPN failed to start: $outbound" }
                val probe = test.parseProbe(
                    test.launchProbe(
                        test.requireArgument("probePackage"),
                        host,
                        requireProxyIp = true,
                    ),
                )
                // The outbound the core is expected to log for a matched rule
                val expectedOutbound = if (outbound == RuleSetOutboundMode.BLOCK) {
                    "predefined(NOERROR)"
                } else {
                    "route(${outbound.name})"
                }
                // Keeps the last read after a timeout, so a log without the expected outbound can
                // still leave matching lines here; it is empty while the log file does not exist.
                var logs = emptyList<String>()
                // Wait up to five seconds for the rule match to show up in the core log; a timeout
                // leaves outboundLogged false.
                val outboundLogged = withTimeoutOrNull(5_000L) {
                    while (true) {
                        logs = File(runDirectory, "singbox.log")
                            .takeIf(File::isFile)
                            ?.readLines()
                            ?.filter { "[$host]" in it }
                            .orEmpty()
                        if (expectedOutbound in logs.joinToString("\n")) {
                            return@withTimeoutOrNull
                        }
                        delay(200)
                    }
                } != null
                // Stopping before judging the result lets the next mode start from the stopped
                // state.
                VpnServiceManager.stopVpn(test.context, VpnStopInitiator.UNKNOWN).getOrThrow()
                check(test.awaitState(ServiceState.STOPPED))
                // A missing https object or passed field counts as false.
                val httpsPass = probe.get("https")?.asJsonObject?.get("passed")?.asBoolean == true
                val expectedHttps = outbound != RuleSetOutboundMode.BLOCK
                // Passing needs VPN transport, a tagged log line with the expected outbound, and
                // HTTPS success everywhere except BLOCK. PROXY must also report the fixed trace IP.
                val pass = probe.get("vpnTransport")?.asBoolean == true &&
                    outboundLogged &&
                    httpsPass == expectedHttps &&
                    (outbound != RuleSetOutboundMode.PROXY ||
                        probe.getAsJsonObject("trace")?.get("ip")?.asString == "203.0.113.40")
                results += mapOf(
                    "mode" to outbound.name,
                    "probe" to probe,
                    "matches" to logs,
                    "passed" to pass,
                )
                // Rewritten after every mode so finished results survive if a later mode throws.
                File(runDirectory, "progress.json").writeText(test.gson.toJson(results))
            }
        } finally {
            // Runs again here to cover a throw between start and stop; if the VPN is already
            // stopped, this simply waits for STOPPED.
            VpnServiceManager.stopVpn(test.context, VpnStopInitiator.UNKNOWN).getOrThrow()
            check(test.awaitState(ServiceState.STOPPED))
            // Settings are restored before profile and node, then checked below against the saved
            // value.
            check(store.updateSettingsAndWait { originalSettings })
            test.restoreOriginal(
                repository,
                originalProfile,
                originalNode,
                VpnStateStore.CoreMode.NONE,
                originalRunning = false,
            )
            check(store.settings.value == originalSettings) {
                "rule settings not restored"
            }
        }
        // Reached only when every mode ran and the restore in finally did not throw.
        File(runDirectory, "result.json").writeText(test.gson.toJson(results))
        // The size check needs exactly one result per mode, three in all.
        assertTrue(
            "See ${runDirectory.absolutePath}",
            results.size == 3 && results.all { result -> result["passed"] == true },
        )
    }

    companion object {
        /**
         * Clears rules, app rules and app groups so only the given rule set decides routing, and
         * turns on debug logging so matches show up in the core log.
         */
        fun withRuleSetRouting(set: RuleSet, settings: AppSettings) = settings.copy(
            routingMode = RoutingMode.RULE,
            debugLoggingEnabled = true,
            rules = emptyList(),
            ruleSets = listOf(set),
            appRules = emptyList(),
            appGroups = emptyList(),
        )
    }
}

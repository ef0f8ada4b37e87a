/*
 * Runs the VPN jobs (node matrix, rule-set traffic and its per-mode scenario) through Device. A
 * MockWebServer named by the phoneprobe.traceUrl property answers the trace requests. Each test
 * queues the trace responses the job should see, then checks vpn-result.json, progress and backup
 * files in the run folder, and that stored VPN state and settings end as they began. Before each
 * test the device folder is wiped and the server started; afterwards the property is cleared and
 * the server closed.
 */
package am

import am.Device.PROBE
import am.Device.external
import am.Device.files
import am.Device.pass
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class VpnJobsTest {
    private val vpn = "reliability.PhoneVpnAcceptanceTest"
    private val trace = MockWebServer()

    @Before
    fun reset() {
        Device.reset()
        trace.start()
        System.setProperty("phoneprobe.traceUrl", trace.url("/cdn-cgi/trace").toString())
    }

    @After
    fun stop() {
        System.clearProperty("phoneprobe.traceUrl")
        trace.close()
    }

    /**
     * Reads external-cache/<runId>/vpn-result.json as one object.
     */
    private fun result(runId: String) = JsonParser.parseString(external("$runId/vpn-result.json").readText()).asJsonObject

    @Test
    fun matrixRunsEveryNodeAndRestores() {
        val profileId = Device.importSixteen()
        // With no nodeId the job covers all sixteen nodes as scope full-16; no VPN ran beforehand,
        // so restoredRunning is false.
        pass("$vpn#realVpnMatrix", "runId" to "m", "profileId" to profileId, "probePackage" to PROBE)
        val full = result("m")
        assertEquals("full-16", full["scope"].asString)
        assertEquals(16, full["results"].asJsonArray.size())
        assertFalse(full["restoredRunning"].asBoolean)
        // drop(2) makes a and b node-2 and node-3.
        val (a, b) = Device.nodeIds(profileId).drop(2)
        // A VPN running before the run is running again after it.
        pass("reliability.PhoneLifecycleAcceptanceTest#startVpn", "runId" to "s", "profileId" to profileId, "nodeId" to a)
        // With the comma-separated pair the scope is single-node-smoke, and results come back in
        // the order given.
        pass("$vpn#realVpnMatrix", "runId" to "s", "profileId" to profileId, "probePackage" to PROBE, "nodeId" to "$a,$b")
        assertEquals("single-node-smoke", result("s")["scope"].asString)
        assertTrue(result("s")["originalRunning"].asBoolean && result("s")["restoredRunning"].asBoolean)
        assertEquals(listOf(a, b), result("s")["results"].asJsonArray.map { it.asJsonObject["nodeId"].asString })
    }

    @Test
    fun ruleSetTrafficProbesHttps() {
        val profileId = Device.importSixteen()
        val args = arrayOf("runId" to "t", "profileId" to profileId, "nodeId" to Device.nodeIds(profileId)[0], "probePackage" to PROBE)
        // One queued reply per run: the first run gets this 200 body, the second gets the 503
        // queued below, which the job reports as HTTP 503.
        trace.enqueue(MockResponse().setBody("fl=1\nip=203.0.113.40\n"))
        pass("$vpn#realRuleSetTraffic", *args)
        trace.enqueue(MockResponse().setResponseCode(503))
        assertTrue(Device.failure("$vpn#realRuleSetTraffic", *args).contains("HTTP 503"))
        // Even after the failed run, the stored VPN state must not be marked active.
        assertFalse(files("vpn-state.json").readText().contains("\"active\":true"))
    }

    @Test
    fun scenarioRunsEveryModeAndRestores() {
        val profileId = Device.importSixteen()
        files("settings.json").writeText(Device.ROUTING_OFF_SETTINGS)
        // Three replies, one for each mode: PROXY, DIRECT and BLOCK.
        repeat(3) { trace.enqueue(MockResponse().setBody("ip=203.0.113.40\n")) }
        // A match logged with another outbound than the mode's does not pass the mode.
        external("rs").mkdirs()
        // This log line is written before the job runs; PROXY counts it as its one match but still
        // does not pass.
        external("rs/singbox.log").writeText("[rs-proxy] match rule_set => route(DIRECT)\n")
        val message = Device.failure(
            "$vpn#realRuleSetTrafficScenario",
            "runId" to "rs",
            "profileId" to profileId,
            "nodeId" to Device.nodeIds(profileId)[1],
            "probePackage" to PROBE,
        )
        // Without the core's log on a phone, no mode can pass: it fails at its last assertion.
        assertTrue(message, message.contains("See ") && message.endsWith("/rs"))
        // Progress lists the modes in the order they ran.
        val progress = JsonParser.parseString(external("rs/progress.json").readText()).asJsonArray
        assertEquals(listOf("PROXY", "DIRECT", "BLOCK"), progress.map { it.asJsonObject["mode"].asString })
        assertEquals(1, progress[0].asJsonObject["matches"].asJsonArray.size())
        assertFalse(progress[0].asJsonObject["passed"].asBoolean)
        assertTrue(external("rs/backup.json").exists())
        assertEquals(Device.ROUTING_OFF_SETTINGS, files("settings.json").readText())
    }
}

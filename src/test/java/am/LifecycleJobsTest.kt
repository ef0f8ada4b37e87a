/*
 * Runs the lifecycle jobs (stop, snapshot, start, probe and doze sequence) through Device and
 * checks the JSON files each writes under external-cache/<runId>. Tests share nothing but the
 * device folder, which reset wipes beforehand, so any test that needs a profile imports the
 * sixteen nodes first. The doze test runs a driver thread that answers the job's flag files in a
 * fixed order.
 */
package am

import am.Device.PROBE
import am.Device.external
import am.Device.failure
import am.Device.pass
import com.google.gson.JsonParser
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class LifecycleJobsTest {
    /**
     * Each test appends #method; Device.job puts the package in front.
     */
    private val lifecycle = "reliability.PhoneLifecycleAcceptanceTest"

    /**
     * Parses a whole file as one JSON object; it throws if the file is missing.
     */
    private fun json(file: File) = JsonParser.parseString(file.readText()).asJsonObject

    @Before
    fun reset() = Device.reset()

    @Test
    fun stopAndSnapshotReportTheLiveState() {
        pass("$lifecycle#stopVpn", "runId" to "r1")
        val stop = json(external("r1/stop.json"))
        assertTrue(stop["stopped"].asBoolean)
        // With nothing running, the stop report's mode is NONE, and the later snapshot reports
        // remoteState STOPPED.
        assertEquals("NONE", stop["state"].asJsonObject["mode"].asString)
        pass("$lifecycle#snapshot", "runId" to "r1", "phase" to "idle")
        assertEquals("STOPPED", json(external("r1/idle.json"))["state"].asJsonObject["remoteState"].asString)
    }

    @Test
    fun runWithoutRunIdNamesTheArgument() {
        // failure requires exactly one failure and returns its exception text, which must name the
        // missing runId.
        assertTrue(failure("$lifecycle#stopVpn").contains("Missing instrumentation argument runId"))
    }

    @Test
    fun startProbeAndStop() {
        val profileId = Device.importSixteen()
        // Index 3 is node-3 in sixteen's order.
        val nodeId = Device.nodeIds(profileId)[3]
        assertTrue(failure("$lifecycle#startVpn", "runId" to "r", "profileId" to profileId, "nodeId" to "missing")
            .contains("VPN did not start"))
        pass("$lifecycle#startVpn", "runId" to "r", "profileId" to profileId, "nodeId" to nodeId)
        assertTrue(json(external("r/start.json"))["passed"].asBoolean)
        // Both probes share these arguments through the spread; only phase differs.
        val probe = arrayOf("runId" to "r", "nodeId" to nodeId, "probePackage" to PROBE, "udpSizes" to "1,1200")
        pass("$lifecycle#probeCurrentVpn", "phase" to "up", *probe)
        val up = json(external("r/up.json"))
        assertTrue(up["probe"].asJsonObject["vpnTransport"].asBoolean)
        assertEquals(nodeId, up["state"].asJsonObject["selectedNodeId"].asString)
        pass("$lifecycle#stopVpn", "runId" to "r")
        // After the stop, the probe job must fail and still write down.json with passed false; the
        // failure text is not used.
        failure("$lifecycle#probeCurrentVpn", "phase" to "down", *probe)
        assertTrue(!json(external("r/down.json"))["passed"].asBoolean)
    }

    @Test
    fun dozeSequenceWithTheDriver() {
        val profileId = Device.importSixteen()
        val runDir = external("doze")
        val driver = thread {
            // The driver waits for ready.flag and writes idle.flag, then waits for idle-done.flag
            // and writes wake.flag, checking every 100 ms.
            for ((wait, make) in listOf("ready.flag" to "idle.flag", "idle-done.flag" to "wake.flag")) {
                while (!File(runDir, wait).exists()) Thread.sleep(100)
                File(runDir, make).writeText("1")
            }
        }
        pass(
            "$lifecycle#dozeSequence",
            "runId" to "doze",
            "profileId" to profileId,
            "nodeId" to Device.nodeIds(profileId)[0],
            "probePackage" to PROBE,
        )
        // join waits until the driver has written both flags.
        driver.join()
        val result = json(File(runDir, "doze-result.json"))
        assertTrue(result["stopped"].asBoolean)
        // Each of the three phases must have passed.
        listOf("before", "idle", "after").forEach { assertTrue(result[it].asJsonObject["passed"].asBoolean) }
    }
}

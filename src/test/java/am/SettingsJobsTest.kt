/*
 * Runs the rule-set and profile jobs through Device, with a MockWebServer that the
 * singbox.ruleSetMirror property points at. The tests check the download, the generated config,
 * and that settings.json and profiles.json end exactly as they began. Before each test the device
 * folder is wiped and the server started; afterwards the property is cleared and the server
 * closed, so neither leaks into the next test.
 */
package am

import am.Device.external
import am.Device.files
import am.Device.pass
import com.google.gson.JsonParser
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SettingsJobsTest {
    private val ruleSetJob = "repository.PhoneRuleSetAcceptanceTest#downloadEnableAndGenerateRuleSet"
    private val ruleServer = MockWebServer()

    @Before
    fun reset() {
        Device.reset()
        ruleServer.start()
        // removeSuffix drops the trailing slash, so the base ends in /rules and the file is
        // requested as /rules/geosite-category-ads-all.srs.
        System.setProperty("singbox.ruleSetMirror", ruleServer.url("/rules").toString().removeSuffix("/"))
    }

    @After
    fun stop() {
        System.clearProperty("singbox.ruleSetMirror")
        ruleServer.close()
    }

    @Test
    fun ruleSetIsDownloadedEnabledAndRestored() {
        val profileId = Device.importSixteen()
        // The device starts with rule routing off: the job turns it on and must put it back.
        files("settings.json").writeText(Device.ROUTING_OFF_SETTINGS)
        // This exact text is compared at the end: the job must put settings back unchanged.
        val before = files("settings.json").readText()
        // The body is read back later from the saved file's path, which shows the response was
        // stored byte for byte.
        ruleServer.enqueue(MockResponse().setBody("SRS\u0001rules"))
        pass(ruleSetJob, "profileId" to profileId, "resultFile" to "ruleset.json")
        // The first recorded request shows the download went to the mirror, not to the url in the
        // stored settings.
        assertEquals("/rules/geosite-category-ads-all.srs", ruleServer.takeRequest().path)
        val summary = JsonParser.parseString(external("ruleset.json").readText()).asJsonObject
        assertEquals("geosite-category-ads-all", summary["tag"].asString)
        assertTrue(summary["enabled"].asBoolean)
        assertEquals("SRS\u0001rules", File(summary["path"].asString).readText())
        // The first rule set and first rule in the config must match the enabled rule set and its
        // BLOCK outbound mode.
        val route = JsonParser.parseString(File(summary["config"].asString).readText()).asJsonObject["route"].asJsonObject
        assertEquals("geosite-category-ads-all", route["rule_set"].asJsonArray[0].asJsonObject["tag"].asString)
        assertEquals("block", route["rules"].asJsonArray[0].asJsonObject["outbound"].asString)
        assertEquals(before, files("settings.json").readText())
    }

    @Test
    fun failedDownloadLeavesSettingsAlone() {
        val profileId = Device.importSixteen()
        // The only queued response is a 404, so the download fails.
        ruleServer.enqueue(MockResponse().setResponseCode(404))
        val result = Device.job(ruleSetJob, "profileId" to profileId, "resultFile" to "ruleset.json")
        assertFalse(result.wasSuccessful())
        // This test never writes settings.json, so its absence shows the failed job created none;
        // there is no result file either.
        assertFalse(files("settings.json").exists())
        assertFalse(external("ruleset.json").exists())
    }

    @Test
    fun profileExportBackupAndCleanup() {
        val original = Device.importSixteen()
        val before = files("profiles.json").readText()
        // A second subscription with nodes a and b is served only while the job runs.
        Device.server { Device.subscription(listOf("a", "b")) }.use { server ->
            pass(
                "reliability.PhoneProfileAcceptanceTest#exportBackupAndCleanupProfiles",
                "prefix" to "t1",
                "subscriptionUrl" to server.url("/sub").toString(),
            )
        }
        // The backup named after prefix t1 holds both the imported t1-json profile and the
        // original profile id.
        assertTrue(external("t1-backup.json").readText().contains("t1-json"))
        assertTrue(external("t1-backup.json").readText().contains(original))
        // profiles.json equal to its earlier text shows the cleanup removed only the test profile.
        assertEquals(before, files("profiles.json").readText())
    }
}

/*
 * Exercises the remote subscription jobs: import, duplicate import, update and cleanup, isolated
 * import, and an unreachable URL. Device.server's body lambda reads a local variable on each
 * request, so a test changes what the next fetch returns by reassigning that variable. Results are
 * checked through the result files in external-cache and the stored profiles.json.
 */
package am

import am.Device.external
import am.Device.failure
import am.Device.files
import am.Device.pass
import am.Device.sixteen
import am.Device.subscription
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SubscriptionJobsTest {
    private val subscriptions = "repository.PhoneRemoteSubscriptionAcceptanceTest"
    /**
     * The sixteen names minus the first; serving these on update makes the node list change.
     */
    private val fifteen = sixteen - "wppt-early"

    @Before
    fun reset() = Device.reset()

    @Test
    fun importThenUpdateAndCleanup() {
        // The dispatcher reads this on every request, so reassigning it below changes only later
        // responses.
        var served = sixteen
        Device.server { subscription(served) }.use { server ->
            val url = server.url("/sub").toString()
            val profileId = Device.import(url)
            assertTrue(external("import.json").readText().contains("SUB · HK · wppt-early"))
            val again = arrayOf("profileName" to "hk", "subscriptionUrl" to url, "resultFile" to "again.json")
            // A second import under the same profile name must fail.
            assertTrue(failure("$subscriptions#importRemoteSubscription", *again).contains("test profile already exists"))
            served = fifteen
            // The update fetch now sees fifteen nodes and reports SuccessWithChanges; the cleanup
            // then removes the profile.
            pass("$subscriptions#updateRemoteSubscriptionAndCleanup", "profileId" to profileId, "resultFile" to "update.json")
            assertTrue(external("update.json").readText().contains("SuccessWithChanges"))
            assertFalse(files("profiles.json").readText().contains(profileId))
            // Two requests, the import and the update: the test expects the refused duplicate
            // import made none.
            assertEquals(2, server.requestCount)
        }
    }

    @Test
    fun updateWithTheSameNodesFails() {
        Device.server { subscription(sixteen) }.use { server ->
            val profileId = Device.import(server.url("/sub").toString())
            // Uses job, not pass, because a failure is expected here.
            val result = Device.job(
                "$subscriptions#updateRemoteSubscriptionAndCleanup",
                "profileId" to profileId,
                "resultFile" to "update.json",
            )
            // The same nodes must give an unexpected update result, and the profile must stay
            // stored.
            assertTrue(result.failures.single().message.orEmpty().contains("unexpected update result"))
            assertTrue(files("profiles.json").readText().contains(profileId))
        }
    }

    @Test
    fun isolatedImportLeavesTheDeviceAsItWas() {
        val original = Device.importSixteen()
        val before = files("profiles.json").readText()
        // With rule routing off, an enabled rule set stays out of the generated config.
        files("settings.json").writeText(Device.ROUTING_OFF_SETTINGS.replace("\"enabled\":false", "\"enabled\":true"))
        var served = sixteen
        // also switches to fifteen after building each body, so the first request gets sixteen
        // nodes and every later one gets fifteen.
        Device.server { subscription(served).also { served = fifteen } }.use { server ->
            pass(
                "$subscriptions#importUpdateAndCleanupIsolatedSubscription",
                "subscriptionUrl" to server.url("/sub").toString(),
                "resultFile" to "isolated.json",
            )
        }
        val result = JsonParser.parseString(external("isolated.json").readText()).asJsonObject
        assertTrue(result["passed"].asBoolean)
        val route = JsonParser.parseString(File(result["config"].asString).readText()).asJsonObject["route"].asJsonObject
        assertEquals(0, route["rule_set"].asJsonArray.size())
        // The backup file's name is resultFile plus "-backup.json", and it must contain the
        // original profile id.
        assertTrue(external("isolated.json-backup.json").readText().contains(original))
        assertEquals(before, files("profiles.json").readText())
    }

    @Test
    fun unreachableSubscriptionFailsTheImport() {
        // freePort opens a socket and closes it again, so the port is most likely unused and the
        // connection is refused.
        val port = Device.freePort()
        val message = failure(
            "$subscriptions#importRemoteSubscription",
            "profileName" to "gone",
            "subscriptionUrl" to "http://127.0.0.1:$port/sub",
            "resultFile" to "gone.json",
        )
        // The message is also the assertion text, so a mismatch shows what came back.
        assertTrue(message, message.contains("ConnectException"))
        // A failed import writes no result file.
        assertFalse(external("gone.json").exists())
    }
}

/*
 * Instrumented acceptance tests run the shared ConfigRepository against a live subscription given
 * as instrumentation arguments, and check how importing and refreshing change a profile's outbound
 * tags. Each test first brings the VPN/proxy down through awaitStopped, then waits for the initial
 * profile load, because the checks read profiles.value directly. Results go as JSON to a file
 * under externalCacheDir, named by the resultFile argument. The third test snapshots profiles,
 * selection, settings and configs, runs import and update inside runCatching, then deletes its
 * profile, restores the selection and compares every snapshot before rethrowing any earlier
 * failure.
 */
package com.brivetia.singbox.repository

import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import com.brivetia.singbox.ipc.SingBoxRemote
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.manager.VpnServiceManager
import com.brivetia.singbox.model.ProfileType
import com.brivetia.singbox.model.SubscriptionUpdateResult
import com.brivetia.singbox.service.manager.VpnStopInitiator
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneRemoteSubscriptionAcceptanceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Holds the key/value arguments passed to the instrumentation run; the tests read profileId,
     * profileName, subscriptionUrl and resultFile from it.
     */
    private val arguments: Bundle = InstrumentationRegistry.getArguments()
    private val gson = Gson()

    /**
     * A null value and a blank value both fail through error(), so an empty argument counts as
     * missing.
     */
    private fun requireArgument(name: String): String =
        arguments.getString(name)?.takeIf { it.isNotBlank() } ?: error("Missing $name instrumentation argument")

    private fun requireStopped() {
        // Fails fast with IllegalStateException if any of the three flags is set; unlike
        // awaitStopped, it never tries to stop anything.
        check(!VpnStateStore.active && !SingBoxRemote.isRunning.value && !SingBoxRemote.isStarting.value) {
            "Stop VPN/proxy before remote subscription acceptance"
        }
    }

    private suspend fun awaitStopped() {
        // stopVpn is called only when some flag is set, so an already stopped device skips both
        // the stop call and the wait.
        if (VpnStateStore.active || SingBoxRemote.isRunning.value || SingBoxRemote.isStarting.value) {
            // getOrThrow turns a failed stop Result into an exception before any polling starts.
            VpnServiceManager.stopVpn(context, VpnStopInitiator.UNKNOWN).getOrThrow()
            val stopped =
                withTimeoutOrNull(45_000) {
                    while (VpnStateStore.active || SingBoxRemote.isRunning.value || SingBoxRemote.isStarting.value) {
                        // Polls every 250 ms, which is about 180 checks before the timeout.
                        delay(250)
                    }
                    true
                }
            check(stopped == true) { "VPN/proxy did not stop before remote subscription acceptance" }
        }
    }

    @Test
    fun updateRemoteSubscriptionAndCleanup() =
        runBlocking {
            awaitStopped()
            val repository = ConfigRepository.getInstance(context)
            // Without this wait, profiles.value could still be empty and the single() below would
            // throw.
            repository.awaitInitialProfilesLoaded()
            val profileId = requireArgument("profileId")
            // single() throws if no profile, or more than one profile, has this id.
            val profile = repository.profiles.value.single { it.id == profileId }
            // Direct and block outbounds are dropped so only proxy nodes are counted; a missing
            // config gives an empty list, which then fails the size check.
            val before =
                repository.loadConfig(profile.id)
                    ?.outbounds
                    ?.filterNot { it.type == "direct" || it.type == "block" }
                    .orEmpty()
            // Counting works on a set of tags, so duplicate tags would collapse and lower the
            // count.
            val beforeTags = before.map { it.tag }.toSet()
            check(beforeTags.size == 16)

            // Any other result type, such as an update with no changes, fails the test.
            val result = repository.updateProfile(profile.id)
            check(result is SubscriptionUpdateResult.SuccessWithChanges) { "unexpected update result: $result" }
            val after =
                repository.loadConfig(profile.id)
                    ?.outbounds
                    ?.filterNot { it.type == "direct" || it.type == "block" }
                    .orEmpty()
            val afterTags = after.map { it.tag }.toSet()
            check(afterTags.size == 15) { "expected 15 updated nodes, got ${afterTags.size}" }
            check(afterTags != beforeTags)
            // With 16 tags before, 15 after and exactly one tag in the difference, the other 15
            // must all survive, so no new tag can appear.
            check((beforeTags - afterTags) == setOf("SUB · HK · wppt-early"))
            check(
                repository.allNodes.value.none {
                    it.name == "SUB · HK · wppt-early"
                },
            ) { "removed subscription node remained in node index" }
            // The file is written only after every check passes, so a failing run leaves no result
            // from this test.
            File(context.externalCacheDir, requireArgument("resultFile")).writeText(
                gson.toJson(
                    mapOf(
                        "before" to beforeTags,
                        "after" to afterTags,
                        "result" to result.toString(),
                    ),
                ),
                Charsets.UTF_8,
            )
            // Deletion happens only on success; if a check fails, the profile stays on the device.
            repository.deleteProfile(profile.id)
            Assert.assertTrue(repository.profiles.value.none { it.id == profile.id })
        }

    @Test
    fun importRemoteSubscription() =
        runBlocking {
            awaitStopped()
            val repository = ConfigRepository.getInstance(context)
            repository.awaitInitialProfilesLoaded()
            val sourceName = requireArgument("profileName")
            val subscriptionUrl = requireArgument("subscriptionUrl")
            // Refuses to run when a profile with this name already exists, so the checks cannot
            // pick up an older profile.
            check(repository.profiles.value.none { it.name == sourceName }) { "test profile already exists" }

            val profile = repository.importFromSubscription(sourceName, subscriptionUrl).getOrThrow()
            val imported =
                repository.loadConfig(profile.id)
                    ?.outbounds
                    ?.filterNot { it.type == "direct" || it.type == "block" }
                    .orEmpty()
            check(profile.type == ProfileType.Subscription)
            check(profile.url == subscriptionUrl)
            check(imported.size == 16) { "expected 16 subscription nodes, got ${imported.size}" }
            // Every imported tag must carry the "SUB · " prefix.
            check(imported.all { it.tag.startsWith("SUB · ") }) {
                "subscription tags were not imported"
            }

            // Waits for the pending save so the import is persisted before the result is reported;
            // this test does not delete the profile.
            repository.saveProfilesJob?.join()
            File(context.externalCacheDir, requireArgument("resultFile")).writeText(
                gson.toJson(
                    mapOf(
                        "profileId" to profile.id,
                        "nodes" to imported.map { it.tag },
                    ),
                ),
                Charsets.UTF_8,
            )
        }

    @Test
    fun importUpdateAndCleanupIsolatedSubscription() =
        runBlocking {
            awaitStopped()
            val repository = ConfigRepository.getInstance(context)
            repository.awaitInitialProfilesLoaded()

            val originalProfiles = repository.profiles.value
            val originalProfileIds = originalProfiles.map { it.id }.toSet()
            // Both ids can be null; the restore branch below depends on which of them are.
            val originalSelection = repository.activeProfileId.value to repository.activeNodeId.value
            val originalSettings = SettingsRepository.getInstance(context).settings.value

            // Full data export, kept beside the result file as a backup.
            val originalData =
                DataExportRepository.getInstance(context).exportAllData().getOrThrow()
            // A null config is recorded as well, and it must still be null after cleanup.
            val originalConfigs =
                originalProfileIds.associateWith { repository.loadConfig(it) }
            val resultFile = File(context.externalCacheDir, requireArgument("resultFile"))
            File(
                context.externalCacheDir,
                "${resultFile.name}-backup.json",
            ).writeText(originalData)

            // Collects fields as steps succeed and is written to the result file twice, before and
            // after the failure is rethrown.
            val marker = mutableMapOf<String, Any?>()
            // Set right after the import, so cleanup can still delete the profile if a later check
            // throws.
            var importedProfileId: String? = null
            // runCatching keeps the first failing check from skipping cleanup; the failure is
            // rethrown near the end.
            val failure =
                runCatching {
                    val imported =
                        repository.importFromSubscription(
                            "phone-sub-${UUID.randomUUID()}",
                            requireArgument("subscriptionUrl"),
                        ).getOrThrow()
                    importedProfileId = imported.id
                    val importedNodes =
                        (repository.loadConfig(imported.id) ?: error("import config missing"))
                            .outbounds
                            .orEmpty()
                            .filter { it.tag.startsWith("SUB · ") }
                    check(importedNodes.size == 16) {
                        "expected 16 imported nodes, got ${importedNodes.size}: ${importedNodes.map { it.tag }}"
                    }

                    val update = repository.updateProfile(imported.id)
                    check(update is SubscriptionUpdateResult.SuccessWithChanges)
                    val updatedNodes =
                        repository.loadConfig(imported.id)
                            ?.outbounds
                            ?.filter { it.tag.startsWith("SUB · ") }
                            .orEmpty()
                    check(updatedNodes.size == 15)
                    val removed =
                        importedNodes.map { it.tag }.toSet() - updatedNodes.map { it.tag }.toSet()
                    check(removed == setOf("SUB · HK · wppt-early"))
                    // Each surviving node must equal its pre-update version, so the update only
                    // removed one node; fieldsPreserved records this.
                    updatedNodes.forEach { node ->
                        val sourceNode = importedNodes.single { it.tag == node.tag }
                        check(sourceNode == node)
                    }

                    // Makes the imported profile active so that repository.nodes reflects it for
                    // the check below.
                    repository.setActiveProfileAndWait(imported.id)
                    check(repository.nodes.value.none { it.name == "SUB · HK · wppt-early" })
                    val runtimeConfig =
                        repository.generateConfigFile(imported.id)
                            ?: error("subscription runtime config missing")

                    marker["before"] = importedNodes.map { it.tag }
                    marker["after"] = updatedNodes.map { it.tag }
                    marker["profileId"] = imported.id
                    marker["config"] = runtimeConfig.path
                    marker["fieldsPreserved"] = true
                }

            // Cleanup runs whether or not the checks above failed.
            importedProfileId?.let { id ->
                check(id !in originalProfileIds)
                repository.deleteProfile(id)
            }

            val (originalProfileId, originalNodeId) = originalSelection
            if (originalProfileId == null) {
                // With no profile originally active, both ids are cleared through the backing
                // flows and saved at once.
                repository._activeProfileId.value = null
                repository._activeNodeId.value = null
                repository.saveProfilesImmediate()
            } else {
                // Restores the profile first; if activeNodeId differs afterward, the node is set
                // by hand below.
                repository.setActiveProfileAndWait(originalProfileId, originalNodeId)
                check(repository.activeProfileId.value == originalProfileId) {
                    "profile restore mismatch expected=$originalProfileId actual=${repository.activeProfileId.value}"
                }
                originalNodeId?.let { targetNodeId ->
                    if (repository.activeNodeId.value != targetNodeId) {
                        // The node must exist in the restored profile's node list, because its
                        // name becomes the selected-node label in VpnStateStore.
                        val node =
                            repository.nodes.value.firstOrNull { it.id == targetNodeId }
                                ?: error("original node missing after profile restore: $targetNodeId")
                        repository._activeNodeId.value = targetNodeId
                        VpnStateStore.setSelectedNode(originalProfileId, targetNodeId)
                        VpnStateStore.setSelectedNodeLabel(node.name)
                        repository.saveProfilesImmediate()
                    }
                } ?: run {
                    repository._activeNodeId.value = null
                    VpnStateStore.setSelectedNode(originalProfileId, null)
                    VpnStateStore.setSelectedNodeLabel(null)
                    repository.saveProfilesImmediate()
                }
            }
            // Waits for any pending save so the following checks see the persisted state.
            repository.saveProfilesJob?.join()
            check(repository.profiles.value.map { it.id }.toSet() == originalProfileIds) {
                "profile cleanup changed profile ids"
            }
            // Compares each config by equality with its snapshot, including configs that were
            // null.
            originalConfigs.forEach { (id, config) ->
                check(repository.loadConfig(id) == config) { "profile cleanup changed original config" }
            }
            check(SettingsRepository.getInstance(context).settings.value == originalSettings) {
                "profile cleanup changed settings"
            }
            check(repository.activeProfileId.value == originalProfileId && repository.activeNodeId.value == originalNodeId) {
                "selection restore mismatch expected=$originalSelection actual=${repository.activeProfileId.value to repository.activeNodeId.value}"
            }
            marker["cleanupAndRestore"] = true
            // Written before the rethrow so the cleanup outcome is recorded even when the main
            // section failed; passed is added only after getOrThrow succeeds.
            resultFile.writeText(gson.toJson(marker))
            failure.getOrThrow()
            marker["passed"] = true
            resultFile.writeText(gson.toJson(marker))
        }
}

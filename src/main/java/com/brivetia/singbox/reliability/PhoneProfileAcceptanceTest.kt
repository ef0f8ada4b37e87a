/*
 * Imports one profile from the subscription given as an instrumentation argument, then checks in
 * turn that the export lists every profile, that a backup restores the imported profile, and that
 * deleting the test profiles leaves the original profiles, configs and settings as they were.
 */
package com.brivetia.singbox.reliability

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.GsonBuilder
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.DataExportRepository
import com.brivetia.singbox.repository.SettingsRepository
import com.brivetia.singbox.repository.awaitInitialProfilesLoaded
import com.brivetia.singbox.repository.deleteProfile
import com.brivetia.singbox.repository.loadConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneProfileAcceptanceTest {
    internal val context: Context = ApplicationProvider.getApplicationContext()
    private val arguments = InstrumentationRegistry.getArguments()
    internal val gson = GsonBuilder().create()

    private fun requireArgument(name: String): String =
        arguments.getString(name)?.takeIf { it.isNotBlank() } ?: error("Missing $name instrumentation argument")

    /**
     * Writes the export to backupFile, deletes the profile, restores it from that file and checks
     * that the profile and its config came back equal.
     */
    internal suspend fun verifyBackupRestore(repository: ConfigRepository, profileId: String, backupFile: File) {
        val exporter = DataExportRepository.getInstance(context)
        val profile = repository.profiles.value.single { it.id == profileId }
        val config = repository.loadConfig(profileId)
        backupFile.writeText(exporter.exportAllData().getOrThrow())
        repository.deleteProfile(profileId)
        check(repository.profiles.value.none { it.id == profileId }) { "profile not deleted before restore" }
        exporter.importData(backupFile.readText()).getOrThrow()
        check(repository.profiles.value.any { it == profile }) { "profile not restored from backup" }
        check(repository.loadConfig(profileId) == config) { "config not restored from backup" }
    }

    @Test
    fun exportBackupAndCleanupProfiles() = runBlocking {
        val prefix = requireArgument("prefix")
        val repository = ConfigRepository.getInstance(context)
        repository.awaitInitialProfilesLoaded()
        val originalProfiles = repository.profiles.value.associateBy { it.id }
        val originalConfigs = originalProfiles.keys
            .mapNotNull { id -> repository.loadConfig(id)?.let { id to it } }
            .toMap()
        val originalSettings = SettingsRepository.getInstance(context).settings.value
        val imported = mapOf(
            "json" to repository.importFromSubscription("$prefix-json", requireArgument("subscriptionUrl"))
                .getOrThrow().id,
        )
        verifyExportedProfiles(repository, originalProfiles, originalConfigs)
        verifyImportedProfileBackup(imported, repository, prefix, originalSettings, originalConfigs)
        verifyRemainingProfiles(imported, repository, prefix, originalProfiles, originalConfigs, originalSettings)
    }
}

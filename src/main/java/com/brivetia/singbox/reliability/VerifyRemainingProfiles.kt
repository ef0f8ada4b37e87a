/*
 * Deletes each imported profile after confirming it is new and carries the test prefix, then
 * requires the profile ids, configs and settings to match the snapshots taken before the test.
 */
package com.brivetia.singbox.reliability

import com.brivetia.singbox.model.AppSettings
import com.brivetia.singbox.model.ProfileUi
import com.brivetia.singbox.model.SingBoxConfig
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.SettingsRepository
import com.brivetia.singbox.repository.deleteProfile
import com.brivetia.singbox.repository.loadConfig

internal suspend fun PhoneProfileAcceptanceTest.verifyRemainingProfiles(
    imported: Map<String, String>,
    repository: ConfigRepository,
    prefix: String,
    originalProfiles: Map<String, ProfileUi>,
    originalConfigs: Map<String, SingBoxConfig>,
    originalSettings: AppSettings
) {
    // Only newly imported, prefixed test profiles may be deleted.
    imported.values.forEach { id ->
        check(
            !originalProfiles.containsKey(id) &&
                repository.profiles.value.any {
                    // With prefix "t1", a name such as "t1-json" passes but "t1json" does not.
                    it.id == id && it.name.startsWith("$prefix-")
                }
        ) { "test profile identity mismatch" }
        // Each deletion comes right after its own check, so a mismatch stops the loop before that
        // profile is removed.
        repository.deleteProfile(id)
    }
    // Set equality fails both on leftover test profiles and on lost originals.
    check(repository.profiles.value.map { it.id }.toSet() == originalProfiles.keys)
    originalConfigs.forEach { (id, config) ->
        check(repository.loadConfig(id) == config)
    }
    check(SettingsRepository.getInstance(context).settings.value == originalSettings)
}

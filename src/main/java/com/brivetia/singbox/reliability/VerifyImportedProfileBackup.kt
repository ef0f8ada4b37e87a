/*
 * Backs up and restores the imported JSON profile, then requires that settings and every original
 * config still equal the caller's snapshots.
 */
package com.brivetia.singbox.reliability

import com.brivetia.singbox.model.AppSettings
import com.brivetia.singbox.model.SingBoxConfig
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.SettingsRepository
import com.brivetia.singbox.repository.loadConfig
import java.io.File

internal suspend fun PhoneProfileAcceptanceTest.verifyImportedProfileBackup(
    imported: Map<String, String>,
    repository: ConfigRepository,
    prefix: String,
    originalSettings: AppSettings,
    originalConfigs: Map<String, SingBoxConfig>
) {
    // Throws IllegalStateException when no profile was imported under the "json" key.
    val jsonId = checkNotNull(imported["json"]) { "JSON profile missing" }
    // With prefix "t1", the file is "t1-backup.json" in the external cache directory.
    val backupFile = File(context.externalCacheDir, "$prefix-backup.json")
    verifyBackupRestore(repository, jsonId, backupFile)
    check(SettingsRepository.getInstance(context).settings.value == originalSettings)
    originalConfigs.forEach { (id, config) ->
        check(repository.loadConfig(id) == config)
    }
}

/*
 * Plain stand-in for the app under test: exports every profile with its config, and the settings,
 * as one JSON document, and restores from such a document.
 */
package com.brivetia.singbox.repository

import android.content.Context
import com.brivetia.singbox.model.AppSettings
import com.brivetia.singbox.model.ProfileUi
import com.brivetia.singbox.model.SingBoxConfig
import com.brivetia.singbox.repository.store.SettingsStore
import com.google.gson.Gson

class DataExportRepository private constructor(private val context: Context) {
    private data class ExportedProfile(val profile: ProfileUi, val config: SingBoxConfig?)

    private data class ExportData(val version: Int, val settings: AppSettings, val profiles: List<ExportedProfile>)

    private val gson = Gson()

    suspend fun exportAllData(): Result<String> = runCatching {
        val repository = ConfigRepository.getInstance(context)
        gson.toJson(
            ExportData(
                1,
                SettingsStore.getInstance(context).settings.value,
                repository.profiles.value.map { ExportedProfile(it, repository.loadConfig(it.id)) },
            ),
        )
    }

    /** Puts back every exported profile with its config, replacing one of the same id, and the settings. */
    suspend fun importData(json: String): Result<Unit> = runCatching {
        val data = gson.fromJson(json, ExportData::class.java)
        val repository = ConfigRepository.getInstance(context)
        data.profiles.forEach { repository.putProfile(it.profile, checkNotNull(it.config) { "no config for ${it.profile.id}" }) }
        check(SettingsStore.getInstance(context).updateSettingsAndWait { data.settings }) { "settings not stored" }
    }

    companion object : PerApplication<DataExportRepository>(::DataExportRepository)
}

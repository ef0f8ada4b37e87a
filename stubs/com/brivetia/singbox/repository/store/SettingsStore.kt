/* Plain stand-in for the app under test: its settings, kept in settings.json in the app's files. */
package com.brivetia.singbox.repository.store

import android.content.Context
import com.brivetia.singbox.model.AppSettings
import com.brivetia.singbox.repository.PerApplication
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsStore private constructor(context: Context) {
    private val gson = Gson()
    private val file = File(context.filesDir, "settings.json")
    private val state = MutableStateFlow(
        file.takeIf(File::isFile)?.let { gson.fromJson(it.readText(), AppSettings::class.java) } ?: AppSettings(),
    )
    val settings: StateFlow<AppSettings> = state

    /** Applies the change and stores it; true once the stored file holds the new settings. */
    @Synchronized
    fun updateSettingsAndWait(change: (AppSettings) -> AppSettings): Boolean {
        val updated = change(state.value)
        return runCatching {
            file.writeText(gson.toJson(updated))
            state.value = updated
            gson.fromJson(file.readText(), AppSettings::class.java) == updated
        }.getOrDefault(false)
    }

    companion object : PerApplication<SettingsStore>(::SettingsStore)
}

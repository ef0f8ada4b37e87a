/*
 * Exports all app data and checks that the export lists every original profile id, and that
 * exporting left the live profiles and stored configs unchanged.
 */
package com.brivetia.singbox.reliability

import com.google.gson.JsonObject
import com.brivetia.singbox.model.ProfileUi
import com.brivetia.singbox.model.SingBoxConfig
import com.brivetia.singbox.repository.ConfigRepository
import com.brivetia.singbox.repository.DataExportRepository
import com.brivetia.singbox.repository.loadConfig

internal suspend fun PhoneProfileAcceptanceTest.verifyExportedProfiles(
    repository: ConfigRepository,
    originalProfiles: Map<String, ProfileUi>,
    originalConfigs: Map<String, SingBoxConfig>
) {
    // getOrThrow rethrows any export failure, which ends the test.
    val exported = DataExportRepository.getInstance(context).exportAllData().getOrThrow()
    val root = gson.fromJson(exported, JsonObject::class.java)
    // Reads root.profiles[i].profile.id, so a missing array or field throws instead of failing a
    // check.
    val exportedIds = root
        .getAsJsonArray("profiles")
        .map { it.asJsonObject.getAsJsonObject("profile").get("id").asString }
    // Extra exported ids are allowed, and only missing originals fail.
    check(exportedIds.toSet().containsAll(originalProfiles.keys))
    originalProfiles.forEach { (id, profile) ->
        check(repository.profiles.value.any { it == profile && it.id == id })
    }
    originalConfigs.forEach { (id, config) ->
        check(repository.loadConfig(id) == config)
    }
}

package com.brivetia.singbox.reliability

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

/**
 * The ladder acceptance test, as far as LadderProbeReceiver and LadderProbeUnregister reach it.
 */
class PhoneSsLadderAcceptanceTest {
    internal val context: Context = ApplicationProvider.getApplicationContext()
    private val gson = GsonBuilder().create()

    /**
     * Any reply that throws or parses to null becomes {"passed":false}, so callers always get an
     * object.
     */
    internal fun parseProbe(json: String): JsonObject =
        runCatching { gson.fromJson(json, JsonObject::class.java) }.getOrNull()
            ?: JsonObject().apply { addProperty("passed", false) }
}

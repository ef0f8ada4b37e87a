package com.brivetia.singbox.core

import android.content.Context
import io.raybox.raybox.PlatformInterface
import java.io.File

/** The protocol test's platform: the core's log lines go to phone-protocol-platform.log in the cache. */
class TestPlatformInterface(private val context: Context) : PlatformInterface {
    override fun writeLog(message: String) {
        File(context.cacheDir, "phone-protocol-platform.log").appendText("$message\n")
    }
}

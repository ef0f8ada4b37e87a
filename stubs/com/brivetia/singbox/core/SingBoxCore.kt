/* Plain stand-in for the app under test: sets the proxy core up once for the app. */
package com.brivetia.singbox.core

import android.content.Context
import java.io.File

object SingBoxCore {
    @Volatile
    var workingDir: File? = null
        private set

    /** Makes the core's working folder in the app's files; later calls find it done. */
    @Synchronized
    fun ensureLibboxSetup(context: Context) {
        if (workingDir == null) workingDir = File(context.filesDir, "core").apply { mkdirs() }
    }
}

/*
 * Part of the phone stand-in: the application Robolectric runs the tests in. Its files, cache and
 * external cache lie in the device folder, which lasts across runs as a phone's storage does, and
 * an activity started with an explicit component is created and resumed, as the phone would.
 */
package am

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.brivetia.singbox.ipc.VpnStateStore
import java.io.File
import org.robolectric.Robolectric

class DeviceApplication : Application() {
    private fun deviceFolder(name: String) = File(Instrument.deviceDir(), name).apply { mkdirs() }

    override fun getFilesDir(): File = deviceFolder("files")

    override fun getCacheDir(): File = deviceFolder("cache")

    override fun getExternalCacheDir(): File = deviceFolder("external-cache")

    override fun onCreate() {
        super.onCreate()
        VpnStateStore.attach(this)
    }

    override fun startActivity(intent: Intent) = startActivity(intent, null)

    override fun startActivity(intent: Intent, options: Bundle?) {
        super.startActivity(intent, options)
        val component = intent.component ?: return
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<out Activity>
        Handler(Looper.getMainLooper()).post {
            Robolectric.buildActivity(activityClass, intent).setup()
        }
    }
}

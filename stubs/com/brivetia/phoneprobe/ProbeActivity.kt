/*
 * Plain stand-in for the probe app (another app on the phone): measures what it can here and
 * broadcasts its JSON verdict back to resultPackage. vpnTransport is read from the live state of
 * the app's VPN. With httpsOnly or requireProxyIp it GETs its trace URL, the system property
 * phoneprobe.traceUrl, and reads the ip= line of the body; requireProxyIp also needs that ip.
 */
package com.brivetia.phoneprobe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brivetia.singbox.ipc.VpnStateStore
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ProbeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        thread(name = "probe") {
            val verdict = probe(extras)
            val reply = Intent(RESULT_ACTION)
                .setPackage(extras.getString("resultPackage"))
                .putExtra("json", verdict.toString())
                .putExtra("caseId", extras.getString("caseId"))
                .putExtra("result", verdict.toString())
            runOnUiThread {
                applicationContext.sendBroadcast(reply)
                finish()
            }
        }
    }

    private fun probe(extras: Bundle): JsonObject {
        val verdict = JsonObject()
        verdict.addProperty("runId", extras.getString("runId"))
        verdict.addProperty("caseId", extras.getString("caseId"))
        verdict.addProperty("udpSizes", extras.getString("udpSizes").orEmpty())
        val vpnTransport = VpnStateStore.active && VpnStateStore.mode == VpnStateStore.CoreMode.VPN
        verdict.addProperty("vpnTransport", vpnTransport)
        var passed = vpnTransport
        val requireProxyIp = extras.getBoolean("requireProxyIp")
        if (extras.getBoolean("httpsOnly") || requireProxyIp) {
            val https = JsonObject()
            val trace = JsonObject()
            runCatching {
                val connection = URL(System.getProperty("phoneprobe.traceUrl", TRACE_URL)).openConnection()
                    as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                try {
                    check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                    connection.inputStream.reader().readLines()
                        .firstOrNull { it.startsWith("ip=") }
                        ?.let { trace.addProperty("ip", it.removePrefix("ip=")) }
                } finally {
                    connection.disconnect()
                }
            }.onFailure { https.addProperty("error", it.toString()) }
            https.addProperty("passed", !https.has("error"))
            verdict.add("https", https)
            verdict.add("trace", trace)
            passed = passed && !https.has("error") && (!requireProxyIp || trace.has("ip"))
        }
        verdict.addProperty("passed", passed)
        return verdict
    }

    private companion object {
        const val RESULT_ACTION = "com.brivetia.phoneprobe.RESULT"
        const val TRACE_URL = "https://www.cloudflare.com/cdn-cgi/trace"
    }
}

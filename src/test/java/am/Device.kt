package am

import java.io.File
import java.net.ServerSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.runner.Result

/** Runs jobs through the runner stand-in, as `am instrument` does, on a fresh device folder. */
object Device {
    const val PKG = "com.brivetia.singbox"
    const val PROBE = "com.brivetia.phoneprobe"

    /** Stored settings with rule routing off and the ads rule set disabled. */
    const val ROUTING_OFF_SETTINGS = "{\"routingMode\":\"GLOBAL_PROXY\",\"debugLoggingEnabled\":false,\"rules\":[]," +
        "\"ruleSets\":[{\"name\":\"geosite-category-ads-all\",\"tag\":\"geosite-category-ads-all\",\"type\":\"REMOTE\"," +
        "\"format\":\"binary\",\"path\":\"\",\"url\":\"https://rules.invalid/ads.srs\",\"outboundMode\":\"BLOCK\"," +
        "\"enabled\":false}],\"appRules\":[],\"appGroups\":[]}"

    fun reset() {
        Instrument.deviceDir().deleteRecursively()
    }

    fun job(target: String, vararg arguments: Pair<String, String>): Result =
        Instrument.run((arguments.flatMap { listOf("-e", it.first, it.second) } + listOf("-e", "class", "$PKG.$target")).toTypedArray())

    fun pass(target: String, vararg arguments: Pair<String, String>) =
        job(target, *arguments).also { assertTrue(it.failures.joinToString { f -> f.trace }, it.wasSuccessful()) }

    fun failure(target: String, vararg arguments: Pair<String, String>): String =
        job(target, *arguments).failures.single().exception.toString()

    fun external(name: String) = File(Instrument.deviceDir(), "external-cache/$name")

    fun files(name: String) = File(Instrument.deviceDir(), "files/$name")

    /** A subscription of proxy nodes tagged "SUB · HK · <name>" on the given ports, plus direct and block. */
    fun subscription(names: List<String>, ports: List<Int> = names.map { 9 }): String =
        names.zip(ports).joinToString(",", "{\"outbounds\":[", ",{\"type\":\"direct\",\"tag\":\"direct\"},{\"type\":\"block\",\"tag\":\"block\"}]}") { (name, port) ->
            "{\"type\":\"shadowsocks\",\"tag\":\"SUB · HK · $name\",\"server\":\"127.0.0.1\",\"server_port\":$port,\"method\":\"aes-128-gcm\"}"
        }

    val sixteen = listOf("wppt-early") + (1..15).map { "node-$it" }

    /** A legacy MockWebServer whose custom dispatcher serves what body() gives at that moment. */
    fun server(body: () -> String): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(body())
        }
        start()
    }

    /** Imports the subscription at url through the import job; returns the profile id. */
    fun import(url: String, name: String = "hk"): String {
        pass(
            "repository.PhoneRemoteSubscriptionAcceptanceTest#importRemoteSubscription",
            "profileName" to name,
            "subscriptionUrl" to url,
            "resultFile" to "import.json",
        )
        return Regex("\"profileId\":\"([^\"]+)\"").find(external("import.json").readText())!!.groupValues[1]
    }

    fun importSixteen(ports: List<Int> = sixteen.map { 9 }): String =
        server { subscription(sixteen, ports) }.use { import(it.url("/sub").toString()) }

    /** The node ids of a profile, in profile order, as the app stores them. */
    fun nodeIds(profileId: String): List<String> =
        sixteen.map { java.util.UUID.nameUUIDFromBytes("$profileId/SUB · HK · $it".toByteArray()).toString() }

    fun freePort() = ServerSocket(0).use { it.localPort }
}

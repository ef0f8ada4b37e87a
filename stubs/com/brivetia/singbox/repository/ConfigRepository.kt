/*
 * Plain stand-in for the app under test: its profiles, their configs and the selected profile and
 * node, kept in the app's files (profiles.json and configs/<id>.json). Profiles come from
 * subscriptions: a JSON document whose outbounds are the nodes.
 */
package com.brivetia.singbox.repository

import android.content.Context
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.model.AppSettings
import com.brivetia.singbox.model.LogConfig
import com.brivetia.singbox.model.NodeUi
import com.brivetia.singbox.model.Outbound
import com.brivetia.singbox.model.ProfileType
import com.brivetia.singbox.model.ProfileUi
import com.brivetia.singbox.model.RouteConfig
import com.brivetia.singbox.model.RouteRule
import com.brivetia.singbox.model.RoutingMode
import com.brivetia.singbox.model.RuleSetConfig
import com.brivetia.singbox.model.RuleSetOutboundMode
import com.brivetia.singbox.model.RuleSetType
import com.brivetia.singbox.model.SingBoxConfig
import com.brivetia.singbox.model.SubscriptionUpdateResult
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import com.brivetia.singbox.repository.store.SettingsStore

class ConfigRepository private constructor(private val context: Context) {
    private data class Stored(
        val profiles: List<ProfileUi> = emptyList(),
        val activeProfileId: String? = null,
        val activeNodeId: String? = null,
    )

    /** The path of a runtime config written by generateConfigFile. */
    data class GeneratedConfig(val path: String)

    private val gson = Gson()
    private val profilesFile = File(context.filesDir, "profiles.json")
    private val configsDir = File(context.filesDir, "configs")
    private val stored = profilesFile.takeIf(File::isFile)
        ?.let { gson.fromJson(it.readText(), Stored::class.java) } ?: Stored()

    val profiles = MutableStateFlow(stored.profiles)
    val _activeProfileId = MutableStateFlow(stored.activeProfileId)
    val _activeNodeId = MutableStateFlow(stored.activeNodeId)
    val activeProfileId get() = _activeProfileId
    val activeNodeId get() = _activeNodeId
    val allNodes = MutableStateFlow(profiles.value.flatMap(::nodesOf))
    val nodes = MutableStateFlow(profiles.value.filter { it.id == stored.activeProfileId }.flatMap(::nodesOf))

    /** Saves here complete before they return, so no save is ever left pending. */
    var saveProfilesJob: Job? = null

    internal fun configFile(id: String) = File(configsDir, "$id.json")

    internal fun readConfig(id: String): SingBoxConfig? =
        configFile(id).takeIf(File::isFile)?.let { gson.fromJson(it.readText(), SingBoxConfig::class.java) }

    private fun nodesOf(profile: ProfileUi): List<NodeUi> =
        readConfig(profile.id)?.outbounds.orEmpty().filter(::isNode).map {
            NodeUi(UUID.nameUUIDFromBytes("${profile.id}/${it.tag}".toByteArray()).toString(), it.tag, profile.id)
        }

    @Synchronized
    internal fun save() {
        allNodes.value = profiles.value.flatMap(::nodesOf)
        nodes.value = allNodes.value.filter { it.profileId == _activeProfileId.value }
        profilesFile.writeText(gson.toJson(Stored(profiles.value, _activeProfileId.value, _activeNodeId.value)))
    }

    internal fun putProfile(profile: ProfileUi, config: SingBoxConfig) {
        configsDir.mkdirs()
        configFile(profile.id).writeText(gson.toJson(config))
        profiles.value = profiles.value.filterNot { it.id == profile.id } + profile
        save()
    }

    private suspend fun fetchSubscription(url: String): SingBoxConfig = withContext(Dispatchers.IO) {
        val config = gson.fromJson(httpGet(url, "subscription").decodeToString(), SingBoxConfig::class.java)
        checkNotNull(config?.outbounds?.takeIf { it.any(::isNode) }) { "subscription has no nodes" }
        config
    }

    suspend fun importFromSubscription(name: String, url: String): Result<ProfileUi> = runCatching {
        val config = fetchSubscription(url)
        ProfileUi(UUID.randomUUID().toString(), name, ProfileType.Subscription, url).also { putProfile(it, config) }
    }

    suspend fun updateProfile(id: String): SubscriptionUpdateResult {
        val profile = profiles.value.firstOrNull { it.id == id }
            ?: return SubscriptionUpdateResult.Failed("no profile $id")
        val config = runCatching { fetchSubscription(checkNotNull(profile.url)) }
            .getOrElse { return SubscriptionUpdateResult.Failed(it.message ?: it.toString()) }
        val before = readConfig(id)?.outbounds.orEmpty().filter(::isNode).toSet()
        val after = config.outbounds.orEmpty().filter(::isNode).toSet()
        putProfile(profile, config)
        return if (before == after) {
            SubscriptionUpdateResult.SuccessNoChanges
        } else {
            SubscriptionUpdateResult.SuccessWithChanges((after - before).size, (before - after).size)
        }
    }

    /**
     * Writes the runtime config of the profile with the selected node as the final outbound and,
     * under rule routing, every enabled rule set with the rule that sends it to its outbound.
     */
    suspend fun generateConfigFile(profileId: String): GeneratedConfig? = withContext(Dispatchers.IO) {
        val config = readConfig(profileId) ?: return@withContext null
        val settings: AppSettings = SettingsStore.getInstance(context).settings.value
        val proxies = config.outbounds.orEmpty().filter(::isNode)
        val selected = proxies.firstOrNull { node ->
            nodes.value.any { it.id == _activeNodeId.value && it.name == node.tag }
        } ?: proxies.first()
        val ruleSets = settings.ruleSets.filter { it.enabled && settings.routingMode == RoutingMode.RULE }
        val finalTag = if (settings.routingMode == RoutingMode.GLOBAL_DIRECT) "direct" else selected.tag
        val runtime = SingBoxConfig(
            log = LogConfig(
                if (settings.debugLoggingEnabled) "debug" else "warn",
                File(context.filesDir, "running.log").absolutePath,
            ),
            outbounds = proxies + Outbound("direct", "direct") + Outbound("block", "block"),
            route = RouteConfig(
                ruleSet = ruleSets.map {
                    if (it.type == RuleSetType.LOCAL) {
                        RuleSetConfig(it.tag, "local", it.format, path = it.path)
                    } else {
                        RuleSetConfig(it.tag, "remote", it.format, url = it.url)
                    }
                },
                rules = ruleSets.map {
                    RouteRule(
                        listOf(it.tag),
                        when (it.outboundMode) {
                            RuleSetOutboundMode.PROXY -> selected.tag
                            RuleSetOutboundMode.DIRECT -> "direct"
                            RuleSetOutboundMode.BLOCK -> "block"
                        },
                    )
                },
                final = finalTag,
            ),
        )
        val file = File(context.filesDir, "running.json")
        file.writeText(gson.toJson(runtime))
        GeneratedConfig(file.absolutePath)
    }

    companion object : PerApplication<ConfigRepository>(::ConfigRepository) {
        /** Proxy nodes are the outbounds that are neither direct nor block. */
        fun isNode(outbound: Outbound) = outbound.type != "direct" && outbound.type != "block"
    }
}

/** The body of a GET of url, failing with "<what> HTTP <code>" unless the answer is 200. */
internal fun httpGet(url: String, what: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    try {
        check(connection.responseCode == 200) { "$what HTTP ${connection.responseCode}" }
        return connection.inputStream.readBytes()
    } finally {
        connection.disconnect()
    }
}

/** Profiles are read when the repository is made, so they are loaded once it exists. */
suspend fun ConfigRepository.awaitInitialProfilesLoaded() = Unit

fun ConfigRepository.loadConfig(id: String): SingBoxConfig? = readConfig(id)

fun ConfigRepository.saveProfilesImmediate() = save()

suspend fun ConfigRepository.deleteProfile(id: String) {
    configFile(id).delete()
    profiles.value = profiles.value.filterNot { it.id == id }
    if (_activeProfileId.value == id) {
        _activeProfileId.value = null
        _activeNodeId.value = null
    }
    save()
}

/** Selects the profile and that node (none when nodeId is null) and returns once saved. */
suspend fun ConfigRepository.setActiveProfileAndWait(profileId: String, nodeId: String? = null) {
    check(profiles.value.any { it.id == profileId }) { "no profile $profileId" }
    _activeProfileId.value = profileId
    _activeNodeId.value = nodeId
    save()
    VpnStateStore.setSelectedNode(profileId, nodeId)
    VpnStateStore.setSelectedNodeLabel(nodes.value.firstOrNull { it.id == nodeId }?.name)
}

/**
 * Measures each listed node: the time to open a TCP connection to its server and port, in
 * milliseconds rounded up, or -1 when it can't be reached. Nodes are measured in parallel and
 * onResult is called once per node, on the thread that measured it, as its result comes in.
 */
suspend fun ConfigRepository.testAllNodesLatency(nodeIds: List<String>, onResult: (String, Long) -> Unit) =
    coroutineScope {
        nodeIds.map { nodeId ->
            launch(Dispatchers.IO) {
                val node = allNodes.value.firstOrNull { it.id == nodeId }
                val outbound = node?.let { readConfig(it.profileId) }?.outbounds?.firstOrNull { it.tag == node.name }
                val latency = runCatching {
                    val started = System.nanoTime()
                    Socket().use {
                        it.connect(InetSocketAddress(outbound!!.server, outbound.serverPort!!), 5_000)
                    }
                    maxOf(1L, (System.nanoTime() - started + 999_999) / 1_000_000)
                }.getOrDefault(-1L)
                onResult(nodeId, latency)
            }
        }.joinAll()
    }

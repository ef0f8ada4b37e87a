/*
 * Plain stand-in for the app under test: the VPN's shared state, kept in a file in the app's files
 * so that it outlives one run, as the service's state outlives a test run on a phone.
 */
package com.brivetia.singbox.ipc

import android.content.Context
import com.brivetia.singbox.service.ServiceState
import com.google.gson.Gson
import java.io.File

object VpnStateStore {
    enum class CoreMode { NONE, VPN, PROXY, ROOT }

    data class DataPlaneReadiness(val status: DataPlaneStatus)

    data class RuntimeStateSnapshot(
        val stateOrdinal: Int,
        val generation: Long,
        val readiness: DataPlaneReadiness,
        val lastError: String,
    )

    private data class State(
        val active: Boolean = false,
        val mode: CoreMode = CoreMode.NONE,
        val pending: String = "",
        val stateOrdinal: Int = ServiceState.STOPPED.ordinal,
        val generation: Long = 0,
        val readiness: DataPlaneStatus = DataPlaneStatus.IDLE,
        val lastError: String = "",
        val selectedProfileId: String = "",
        val selectedNodeId: String = "",
        val selectedNodeLabel: String = "",
    )

    private val gson = Gson()
    private var file: File? = null
    @Volatile
    private var state = State()

    /** Loads the stored state of the app whose files hold it. */
    @Synchronized
    fun attach(context: Context) {
        file = File(context.filesDir, "vpn-state.json")
        state = file?.takeIf(File::isFile)?.let { gson.fromJson(it.readText(), State::class.java) } ?: State()
        SingBoxRemote.sync(ServiceState.entries[state.stateOrdinal])
    }

    @Synchronized
    private fun update(change: State.() -> State) {
        state = state.change()
        file?.writeText(gson.toJson(state))
        SingBoxRemote.sync(ServiceState.entries[state.stateOrdinal])
    }

    val active get() = state.active
    val mode get() = state.mode
    val pending get() = state.pending
    val selectedProfileId get() = state.selectedProfileId
    val selectedNodeId get() = state.selectedNodeId

    fun getRuntimeStateSnapshot() = state.let {
        RuntimeStateSnapshot(it.stateOrdinal, it.generation, DataPlaneReadiness(it.readiness), it.lastError)
    }

    fun setSelectedNode(profileId: String, nodeId: String?) =
        update { copy(selectedProfileId = profileId, selectedNodeId = nodeId.orEmpty()) }

    fun setSelectedNodeLabel(label: String?) = update { copy(selectedNodeLabel = label.orEmpty()) }

    internal fun running(mode: CoreMode) = update {
        copy(
            active = true,
            mode = mode,
            pending = "",
            stateOrdinal = ServiceState.RUNNING.ordinal,
            generation = generation + 1,
            readiness = DataPlaneStatus.READY,
            lastError = "",
        )
    }

    /** Stopped; with an error, the start that failed and why. */
    internal fun stopped(error: String? = null) = update {
        copy(
            active = false,
            mode = CoreMode.NONE,
            pending = "",
            stateOrdinal = ServiceState.STOPPED.ordinal,
            readiness = if (error == null) DataPlaneStatus.IDLE else DataPlaneStatus.FAILED,
            lastError = error ?: lastError,
        )
    }
}

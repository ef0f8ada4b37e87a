/* Plain stand-in for the app under test: profiles, their nodes and subscription updates. */
package com.brivetia.singbox.model

enum class ProfileType { Subscription }

data class ProfileUi(
    val id: String,
    val name: String,
    val type: ProfileType,
    val url: String?,
)

/** One proxy node of a profile; its name is the outbound's tag. */
data class NodeUi(val id: String, val name: String, val profileId: String)

sealed class SubscriptionUpdateResult {
    data class SuccessWithChanges(val added: Int, val removed: Int) : SubscriptionUpdateResult()
    object SuccessNoChanges : SubscriptionUpdateResult() {
        override fun toString() = "SuccessNoChanges"
    }
    data class Failed(val error: String) : SubscriptionUpdateResult()
}

/*
 * Plain stand-in for the app under test: the core's JSON config as far as the project reads it,
 * used both for a subscription's outbounds and for the runtime config the app generates.
 */
package com.brivetia.singbox.model

import com.google.gson.annotations.SerializedName

data class SingBoxConfig(
    val log: LogConfig? = null,
    val outbounds: List<Outbound>? = null,
    val route: RouteConfig? = null,
)

data class LogConfig(val level: String, val output: String?)

data class Outbound(
    val type: String,
    val tag: String,
    val server: String? = null,
    @SerializedName("server_port") val serverPort: Int? = null,
)

data class RouteConfig(
    @SerializedName("rule_set") val ruleSet: List<RuleSetConfig>? = null,
    val rules: List<RouteRule>? = null,
    val final: String? = null,
)

data class RuleSetConfig(
    val tag: String,
    val type: String,
    val format: String,
    val url: String? = null,
    val path: String? = null,
)

data class RouteRule(
    @SerializedName("rule_set") val ruleSet: List<String>? = null,
    val outbound: String? = null,
)

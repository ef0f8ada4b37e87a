/* Plain stand-in for the app under test: its settings and rule sets. */
package com.brivetia.singbox.model

enum class RoutingMode { RULE, GLOBAL_PROXY, GLOBAL_DIRECT }

enum class RuleSetType { REMOTE, LOCAL }

enum class RuleSetOutboundMode { PROXY, DIRECT, BLOCK }

data class RuleSet(
    val name: String,
    val tag: String = name,
    val type: RuleSetType = RuleSetType.REMOTE,
    val format: String = "binary",
    val path: String = "",
    val url: String = "",
    val outboundMode: RuleSetOutboundMode = RuleSetOutboundMode.DIRECT,
    val enabled: Boolean = true,
)

data class AppSettings(
    val routingMode: RoutingMode = RoutingMode.RULE,
    val debugLoggingEnabled: Boolean = false,
    val rules: List<String> = emptyList(),
    val ruleSets: List<RuleSet> = listOf(
        RuleSet(
            name = "geosite-category-ads-all",
            url = "https://rules.invalid/geosite-category-ads-all.srs",
            outboundMode = RuleSetOutboundMode.BLOCK,
            enabled = false,
        ),
    ),
    val appRules: List<String> = emptyList(),
    val appGroups: List<String> = emptyList(),
)

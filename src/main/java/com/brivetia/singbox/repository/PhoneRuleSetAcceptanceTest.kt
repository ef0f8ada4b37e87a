/*
 * Instrumented test that downloads the ads rule set, enables it with a block outbound under rule
 * routing, then generates a config for the profile passed as an instrumentation argument. It
 * checks that the rule set is both defined and matched in the route section. Settings change
 * through shared repository singletons, so the finally block restores the saved rule sets and
 * routing mode. A JSON summary is written to the external cache directory.
 */
package com.brivetia.singbox.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import com.brivetia.singbox.ipc.SingBoxRemote
import com.brivetia.singbox.ipc.VpnStateStore
import com.brivetia.singbox.model.RoutingMode
import com.brivetia.singbox.model.RuleSetOutboundMode
import com.brivetia.singbox.model.SingBoxConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class PhoneRuleSetAcceptanceTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val gson = Gson()
    private val arguments = InstrumentationRegistry.getArguments()

    @Test
    fun downloadEnableAndGenerateRuleSet() = runBlocking {
        // Fails fast unless the state store and the remote's running and starting flags all show
        // the VPN as stopped.
        check(!VpnStateStore.active && !SingBoxRemote.isRunning.value && !SingBoxRemote.isStarting.value)
        val configRepository = ConfigRepository.getInstance(context)
        // Waits for the initial profiles so that the profile id below can be resolved.
        configRepository.awaitInitialProfilesLoaded()
        val settingsRepository = SettingsRepository.getInstance(context)
        val ruleSetRepository = RuleSetRepository.getInstance(context)
        val profileId = requireArgument("profileId")
        // Snapshot taken before any change; the finally block restores from it.
        val original = settingsRepository.settings.value
        val target = original.ruleSets
            .first { it.tag == "geosite-category-ads-all" }
            .copy(enabled = true, outboundMode = RuleSetOutboundMode.BLOCK)

        // The download runs before the try, so a failed prefetch ends the test without touching
        // settings.
        check(ruleSetRepository.prefetchRuleSet(target, true, true, true))
        try {
            settingsRepository.setRoutingMode(RoutingMode.RULE, false)
            settingsRepository.setRuleSets(
                original.ruleSets.map { if (it.tag == target.tag) target else it }
            )

            val updated = settingsRepository.settings.value.ruleSets.first { it.tag == target.tag }
            check(updated.enabled)
            val result = checkNotNull(configRepository.generateConfigFile(profileId)) { "config generation failed" }
            val config = gson.fromJson(File(result.path).readText(), SingBoxConfig::class.java)
            // The tag must appear among the rule-set definitions and also in some rule's ruleSet
            // list, or the set would load but match nothing.
            check(config.route?.ruleSet.orEmpty().any { it.tag == updated.tag }) { "rule set definition missing" }
            check(config.route?.rules.orEmpty().any { it.ruleSet?.contains(updated.tag) == true }) {
                "enabled rule set has no route match"
            }

            val summary = mapOf(
                "tag" to updated.tag,
                "enabled" to updated.enabled,
                "path" to ruleSetRepository.getRuleSetPath(updated.tag),
                "config" to result.path,
            )
            File(context.externalCacheDir, requireArgument("resultFile")).writeText(gson.toJson(summary))
        } finally {
            settingsRepository.setRuleSets(original.ruleSets)
            settingsRepository.setRoutingMode(original.routingMode, false)
            // Uses data class equality, so every field of each rule set must match the snapshot.
            Assert.assertTrue(settingsRepository.settings.value.ruleSets == original.ruleSets)
            Assert.assertTrue(settingsRepository.settings.value.routingMode == original.routingMode)
        }
    }

    private fun requireArgument(name: String): String {
        // An absent or blank argument raises IllegalStateException naming the argument.
        return arguments.getString(name)?.takeIf(String::isNotBlank) ?: error("Missing $name")
    }
}

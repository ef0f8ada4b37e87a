/*
 * Plain stand-in for the app under test: downloads remote rule sets into the app's files. The
 * system property singbox.ruleSetMirror, when set, is the base URL the sets are fetched from
 * (<mirror>/<tag>.srs) in place of each set's own URL.
 */
package com.brivetia.singbox.repository

import android.content.Context
import com.brivetia.singbox.model.RuleSet
import com.brivetia.singbox.model.RuleSetType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RuleSetRepository private constructor(private val context: Context) {
    fun getRuleSetPath(tag: String): String = File(File(context.filesDir, "rulesets"), "$tag.srs").absolutePath

    /**
     * True when the rule set is on hand: a local set at its path, a remote one downloaded to
     * getRuleSetPath. A stored copy is kept unless forceUpdate; allowNetwork false never
     * downloads; verify refuses a binary download that lacks the SRS magic.
     */
    suspend fun prefetchRuleSet(
        ruleSet: RuleSet,
        forceUpdate: Boolean,
        allowNetwork: Boolean,
        verify: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        if (ruleSet.type == RuleSetType.LOCAL) return@withContext File(ruleSet.path).isFile
        val target = File(getRuleSetPath(ruleSet.tag))
        if (target.isFile && !forceUpdate) return@withContext true
        if (!allowNetwork) return@withContext false
        val url = System.getProperty("singbox.ruleSetMirror")?.let { "$it/${ruleSet.tag}.srs" } ?: ruleSet.url
        runCatching {
            val body = httpGet(url, "rule set")
            check(!verify || ruleSet.format != "binary" || body.decodeToString(0, minOf(3, body.size)) == "SRS")
            target.parentFile?.mkdirs()
            target.writeBytes(body)
        }.isSuccess
    }

    companion object : PerApplication<RuleSetRepository>(::RuleSetRepository)
}

/*
 * Waits until the running log shows a rule-set match for a host, keeping a copy of the log in the
 * run directory. Matched lines are returned through the snapshot ref, not a return value.
 */
package com.brivetia.singbox.reliability

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal object RuleSetTrafficCheck {
    /**
     * All three substrings must appear; only the host is matched ignoring case, so "EXAMPLE.com"
     * matches host "example.com".
     */
    fun matchesRuleSetLog(ruleSet: String, host: String, line: String): Boolean {
        return line.contains("rule_set=$ruleSet") &&
            line.contains("match[") &&
            line.contains(host, ignoreCase = true)
    }

    // Copies the running log into the run directory until it shows a match; the caller bounds the wait.
    suspend fun awaitRuleSetMatch(
        test: PhoneVpnAcceptanceTest,
        runDir: File,
        tag: String,
        expected: String,
        snapshot: Ref.ObjectRef<List<String>>
    ) {
        // A non-empty snapshot on entry returns at once without reading the log.
        while (snapshot.element.isEmpty()) {
            val log = File(test.context.filesDir, "running.log").readText()
            // Each poll overwrites this copy, so it holds the log as of the last poll.
            File(runDir, "$tag.log").writeText(log)
            snapshot.element = log
                .lineSequence()
                .filter { matchesRuleSetLog(tag, expected, it) }
                .toList()
            if (snapshot.element.isEmpty()) {
                delay(250)
            }
        }
    }
}

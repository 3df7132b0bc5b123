/*
 * Orders two version strings for release and catalog checks. Both are first given to
 * CompatibilityVersion.parse and compared by it. Only when either one fails to parse does
 * parseVersion split each into numeric parts and a pre-release label.
 */
package com.sollevan.autopieapp.data.services

import com.sollevan.autopieapp.domain.model.CompatibilityVersion

/**
 * Version comparison for release and catalog versions.
 */
object GithubApiService {

    /**
     * Compares versions like "1.2.10", "v0.21.2-beta": number by number (missing parts are 0),
     * then a pre-release (text after "-") below the release. Negative, zero or positive.
     */
    fun compareVersions(v1: String, v2: String): Int {
        // Pre-release labels compare part by part ("beta.11" above "beta.2") where both versions parse.
        val parsed1 = CompatibilityVersion.parse(v1)
        val parsed2 = CompatibilityVersion.parse(v2)
        if (parsed1 != null && parsed2 != null) return parsed1.compareTo(parsed2)
        // In the fallback, "1.2.10" against "1.2.9" differs at the third part (10 > 9), so the
        // result is positive.
        val (numbers1, pre1) = parseVersion(v1)
        val (numbers2, pre2) = parseVersion(v2)
        for (i in 0 until maxOf(numbers1.size, numbers2.size)) {
            val difference = numbers1.getOrElse(i) { 0 }.compareTo(numbers2.getOrElse(i) { 0 })
            if (difference != 0) return difference
        }
        return when {
            pre1 == pre2 -> 0
            // With equal numbers, an empty label (a release) ranks above any pre-release, so "1.0"
            // is above "1.0-rc".
            pre1.isEmpty() -> 1
            pre2.isEmpty() -> -1
            else -> pre1.compareTo(pre2)
        }
    }

    private fun parseVersion(version: String): Pair<List<Int>, String> {
        // One leading v or V and any build metadata after '+' are dropped, so "v1.2.0+7" and
        // "1.2.0" give the same parts.
        val text = version.trim().removePrefix("v").removePrefix("V").substringBefore('+')
        val core = text.substringBefore('-')
        val preRelease = text.substringAfter('-', "")
        val numbers = core.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        return numbers to preRelease
    }
}

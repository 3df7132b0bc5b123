package com.sollevan.autopieapp.data.services

/**
 * Version comparison for release and catalog versions.
 */
object GithubApiService {

    /**
     * Compares versions like "1.2.10", "v0.21.2-beta": number by number (missing parts are 0),
     * then a pre-release (text after "-") below the release. Negative, zero or positive.
     */
    fun compareVersions(v1: String, v2: String): Int {
        val (numbers1, pre1) = parseVersion(v1)
        val (numbers2, pre2) = parseVersion(v2)
        for (i in 0 until maxOf(numbers1.size, numbers2.size)) {
            val difference = numbers1.getOrElse(i) { 0 }.compareTo(numbers2.getOrElse(i) { 0 })
            if (difference != 0) return difference
        }
        return when {
            pre1 == pre2 -> 0
            pre1.isEmpty() -> 1
            pre2.isEmpty() -> -1
            else -> pre1.compareTo(pre2)
        }
    }

    private fun parseVersion(version: String): Pair<List<Int>, String> {
        val text = version.trim().removePrefix("v").removePrefix("V").substringBefore('+')
        val core = text.substringBefore('-')
        val preRelease = text.substringAfter('-', "")
        val numbers = core.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        return numbers to preRelease
    }
}

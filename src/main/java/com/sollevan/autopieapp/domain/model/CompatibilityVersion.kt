/*
 * Parses and orders version strings. parse normalises text into three numbers plus an optional
 * label. compareTo orders by those numbers first and uses the label only on a tie, and equals and
 * hashCode agree with it on both fields.
 */
package com.sollevan.autopieapp.domain.model

/**
 * A version such as "0.21.2-beta" or "v1.2": always three [numbers] (missing parts are 0) and an
 * optional pre-release label. A pre-release orders before its release ("0.21.2-beta" < "0.21.2").
 */
class CompatibilityVersion(
    val numbers: List<Int>,
    val preRelease: String? = null,
) : Comparable<CompatibilityVersion> {

    /**
     * Needs at least three numbers on both sides, which parse always supplies. For example, 1.2.0
     * against 1.10.0 returns -1 at the second number, since 2 < 10.
     */
    override fun compareTo(other: CompatibilityVersion): Int {
        for (index in 0 until 3) {
            val comparison = numbers[index].compareTo(other.numbers[index])
            if (comparison != 0) return comparison
        }
        return when {
            preRelease == other.preRelease -> 0
            // Only this side is a release, so it ranks higher: "1.0.0" > "1.0.0-rc".
            preRelease == null -> 1
            other.preRelease == null -> -1
            else -> comparePreRelease(preRelease, other.preRelease)
        }
    }

    override fun equals(other: Any?): Boolean =
        other is CompatibilityVersion && numbers == other.numbers && preRelease == other.preRelease

    override fun hashCode(): Int = 31 * numbers.hashCode() + (preRelease?.hashCode() ?: 0)

    /**
     * Always prints all three numbers, so parsing "v1.2" prints "1.2.0".
     */
    override fun toString(): String =
        numbers.joinToString(".") + (preRelease?.let { "-$it" } ?: "")

    companion object {
        /**
         * Accepts one to three non-negative numeric parts, a leading "v", a "-label" pre-release and
         * ignores "+build" metadata. Returns null for anything else.
         */
        fun parse(text: String): CompatibilityVersion? {
            // Trims whitespace and drops a leading v or V and any build metadata: " v1.2.3+abc"
            // becomes "1.2.3".
            val trimmed = text.trim().removePrefix("v").removePrefix("V").substringBefore('+')
            if (trimmed.isEmpty()) return null
            val core = trimmed.substringBefore('-')
            // A dash with nothing after it gives null. Everything after the first dash is the
            // label, so "1.0-rc-1" has the label "rc-1".
            val preRelease = if ('-' in trimmed) trimmed.substringAfter('-').takeIf { it.isNotEmpty() } ?: return null else null
            val parts = core.split('.')
            if (parts.size > 3) return null
            // An empty or non-numeric part gives null, as in "1..2" or "1.x".
            val numbers = parts.map { part -> part.toIntOrNull()?.takeIf { it >= 0 } ?: return null }
            return CompatibilityVersion(numbers + List(3 - numbers.size) { 0 }, preRelease)
        }

        // Dot-separated identifiers: numeric ones compare as numbers and order before text ones.
        private fun comparePreRelease(first: String, second: String): Int {
            val a = first.split('.')
            val b = second.split('.')
            for (index in 0 until minOf(a.size, b.size)) {
                val x = a[index].toIntOrNull()
                val y = b[index].toIntOrNull()
                val comparison = when {
                    x != null && y != null -> x.compareTo(y)
                    // Numeric identifiers rank lower, so "1" < "alpha". Text compares by character
                    // code, so "beta" > "alpha".
                    x != null -> -1
                    y != null -> 1
                    else -> a[index].compareTo(b[index])
                }
                if (comparison != 0) return comparison
            }
            // When all shared identifiers are equal, the longer label wins: "alpha.1" > "alpha".
            return a.size.compareTo(b.size)
        }
    }
}

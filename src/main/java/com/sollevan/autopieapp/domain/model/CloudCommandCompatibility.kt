package com.sollevan.autopieapp.domain.model

data class CloudCommandCompatibility(
    val autopieMinVersion: String? = null,
    val autopieMaxVersion: String? = null,
) {
    /**
     * Returns null when the version or either bound cannot be parsed. A missing bound sets no
     * limit, and both bounds are inclusive.
     */
    fun isCompatibleWith(version: String): Boolean? {
        val current = CompatibilityVersion.parse(version) ?: return null
        val minimum = autopieMinVersion?.let { current.compareBound(it) ?: return null }
        val maximum = autopieMaxVersion?.let { current.compareBound(it) ?: return null }
        return (minimum == null || minimum >= 0) && (maximum == null || maximum <= 0)
    }
}

/**
 * Compares this version with a bound that may end in wildcard parts ("x" or "*"),
 * e.g. "1.2.x"; only the parts before the first wildcard are compared.
 * Returns null when the bound cannot be parsed.
 */
internal fun CompatibilityVersion.compareBound(bound: String): Int? {
    val parts = bound.trim().removePrefix("v").split('.')
    val wildcardStart = parts.indexOfFirst { it.equals("x", ignoreCase = true) || it == "*" }
    if (wildcardStart >= 0) {
        // Wildcards must run to the end, and a wildcard bound may have at most three parts.
        if (parts.size > 3 || parts.drop(wildcardStart).any { it != "*" && !it.equals("x", ignoreCase = true) }) {
            return null
        }
        // A negative or non-numeric part before the wildcard makes the bound unparseable.
        val boundNumbers = parts.take(wildcardStart).map { it.toIntOrNull()?.takeIf { value -> value >= 0 } ?: return null }
        boundNumbers.forEachIndexed { index, expected ->
            val comparison = numbers[index].compareTo(expected)
            if (comparison != 0) return comparison
        }
        // All compared parts matched, so "1.2.x" equals any 1.2 version. A lone "x" matches
        // everything.
        return 0
    }
    return compareTo(CompatibilityVersion.parse(bound) ?: return null)
}

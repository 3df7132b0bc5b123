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

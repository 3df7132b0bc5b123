package com.sollevan.autopieapp.data.services

/**
 * Termux packages (pkg) and Python packages (pip) that a check found missing.
 */
data class MissingTermuxDependencies(
    val pkg: List<String> = emptyList(),
    val pip: List<String> = emptyList(),
)

package com.sollevan.autopieapp.data

/**
 * An app package: a folder under the app packages directory.
 */
data class InstalledPackageModel(
    val name: String,
    val path: String,
)

package com.sollevan.autopieapp.data

/**
 * What a command runs on: shared text, shared file paths, and the process it belongs to.
 */
data class ShareInputs(
    val inputText: String? = null,
    val inputFiles: List<String>? = null,
    val processId: Int? = null,
)

package com.sollevan.autopieapp.data

/**
 * The outcome of one run. partial means this stage finished and a further step follows. jobKey
 * names the input in notifications (shared text, directory path, or joined extras).
 */
data class CommandResult(
    val success: Boolean,
    val partial: Boolean,
    val jobKey: String,
    val jobType: JobType,
)

package com.sollevan.autopieapp.data.services

import java.io.File

/**
 * What one run of a command in the prefix's shell gave: its exit code, whether it succeeded,
 * whether a further step of a multi-stage command follows, and where its log and output went.
 */
data class ShellRunResult(
    val processId: Int,
    val exitCode: Int,
    val success: Boolean,
    val partial: Boolean,
    val logFile: File,
    val outputFile: File,
    val stoppedByUser: Boolean = false,
)

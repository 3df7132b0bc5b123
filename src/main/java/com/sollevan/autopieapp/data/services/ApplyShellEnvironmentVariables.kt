/*
 * Drops entries whose names fail validation, then runs the generated export commands in the shell
 * for processId under the silent config. Reports whether that shell run succeeded, and returns
 * false on any thrown exception.
 */
package com.sollevan.autopieapp.data.services

import timber.log.Timber

internal suspend fun applyShellEnvironmentVariables(
        variables: Map<String, String>,
        service: ProcessManagerService,
        processId: Int,
): Boolean {
    // Keep only entries with valid names; invalid ones are logged and dropped.
    val safeVariables = variables.filter {
        val isValid = isValidEnvironmentVariableName(it.key)
        if (!isValid) {
            Timber.w("Invalid environment variable name requested: ${it.key}")
        }
        isValid
    }
    if (safeVariables.isEmpty()) {
        // All names were rejected or none were given. An empty map returns true without touching
        // the shell, while a map of only rejected names returns false.
        return variables.isEmpty()
    }

    return try {
        val result = service.getOrCreateShell(processId).run(
                toShellExportCommands(safeVariables),
                service.silentShellConfig(),
        )
        if (!result.isSuccess()) {
            Timber.e("Failed to set shell environment for processId $processId")
        }
        result.isSuccess()
    } catch (error: Exception) {
        Timber.e(error, "Failed to set shell environment for processId $processId")
        false
    }
}

package com.sollevan.autopieapp.data.services

import timber.log.Timber

/**
 * Resolves a variable directly from the shell identified by [processId].
 * Only environment names that satisfy [isValidEnvironmentVariableName] are accepted.
 */
internal suspend fun ProcessManagerService.getShellEnvironmentVariable(
    variableName: String,
    processId: Int
): String? {
    // The name is placed unquoted inside the shell command, so only names passing this check reach
    // it.
    if (!isValidEnvironmentVariableName(variableName)) {
        Timber.w("Invalid environment variable name requested: $variableName")
        return null
    }

    val shell = shells[processId] ?: run {
        Timber.w("No shell found for processId $processId while resolving $variableName")
        return null
    }

    if (!shell.isAlive()) {
        // The two-argument remove drops the entry only if it still maps to this dead shell,
        // leaving any replacement in place.
        shells.remove(processId, shell)
        Timber.w("Shell for processId $processId is not alive while resolving $variableName")
        return null
    }

    // Returns null for an unset variable or any exception; a variable set to an empty string still
    // returns its output.
    return try {
        val result = shell.run(
            // `${VAR+x}` expands to `x` only when VAR is set, so an unset variable makes the command fail
            // while a variable set to an empty string still succeeds.
            "if [ \"\${$variableName+x}\" = x ]; then printf '%s\\n' \"\${$variableName}\"; else false; fi",
            silentShellConfig()
        )
        if (result.isSuccess()) {
            Timber.d("Resolved $variableName from shell for processId $processId")
            result.stdout()
        } else {
            Timber.w("Variable $variableName is not set in shell for processId $processId")
            null
        }
    } catch (exception: Exception) {
        Timber.e(exception, "Failed to read $variableName from shell for processId $processId")
        null
    }
}

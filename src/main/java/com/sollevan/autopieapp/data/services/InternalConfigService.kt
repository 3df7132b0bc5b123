package com.sollevan.autopieapp.data.services

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.ExtraFlags
import com.sollevan.autopieapp.data.hasFlag

/**
 * Values of a command's internal-config extras (flagged INTERNAL_CONFIG, never shown in the
 * options sheet): each such extra's name with its default.
 */
class InternalConfigService {
    // Gson can leave nulls in extras read from commands.json.
    @Suppress("USELESS_ELVIS", "SENSELESS_COMPARISON")
    fun getInternalConfig(command: CommandModel): Map<String, String> =
        command.extras.orEmpty()
            .filter { it != null && hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG) }
            .associate { (it.name ?: "") to (it.default ?: "") }
}

package com.sollevan.autopieapp.data.services

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.ExtraFlags
import com.sollevan.autopieapp.data.hasFlag

/**
 * Values of a command's internal-config extras (flagged INTERNAL_CONFIG, never shown in the
 * options sheet): each such extra's name with its default.
 */
class InternalConfigService {
    fun getInternalConfig(command: CommandModel): Map<String, String> =
        command.extras.orEmpty()
            .filter { hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG) }
            .associate { it.name to it.default }
}

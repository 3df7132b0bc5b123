/*
 * Saves the extras a command was last run with into a JSON file that holds one entry per command.
 * Each call reads the whole file, replaces that command's key and writes the file back, so other
 * commands' entries are kept.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import timber.log.Timber

/**
 * Keeps the extras last given to a command, in command_extra_inputs.json beside commands.json,
 * keyed by the command id (its name when the id is blank). Failures are logged, never thrown.
 */
class StoreCommandExtraInputs(
    private val configPathProvider: AutoPieConfigPathProvider,
) {
    operator fun invoke(command: CommandModel, inputs: List<CommandExtraInput>) {
        try {
            val file = configPathProvider.getConfigFile(FILE_NAME)
            // A missing file, a directory, or text that is not a JSON object all start from an
            // empty object, and the write then replaces that file with this one entry.
            val stored = file.takeIf { it.isFile }
                ?.let { runCatching { JsonParser.parseString(it.readText()).asJsonObject }.getOrNull() }
                ?: JsonObject()
            val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
            // add replaces any earlier entry under the same key, so only the latest inputs are
            // kept.
            stored.add(command.id.ifBlank { command.name }, gson.toJsonTree(inputs))
            // Creates the config folder the first time, before the write.
            file.parentFile?.mkdirs()
            file.writeText(gson.toJson(stored))
        } catch (e: Exception) {
            Timber.e(e, "Unable to store the extras of ${command.name}")
        }
    }

    private companion object {
        const val FILE_NAME = "command_extra_inputs.json"
    }
}

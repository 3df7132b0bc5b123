/*
 * Reads the commands config as a JsonObject, builds its entries and writes it back; the create,
 * clone, edit and debug-mode paths use these helpers. commandConfigEntry merges a CommandModel
 * into an existing entry. writeCommandsConfigObject serializes the whole object with the same Gson
 * settings every time.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

// The commands.json keys that CommandModel writes; an edit replaces all of them.
private val COMMAND_MODEL_KEYS = listOf(
    "id", "type", "name", "description", "command", "exec", "path", "summary", "version", "tags",
    "multiStage", "extras", "steps", "pendingSteps",
)

private val configGson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

/**
 * The commands config to change; throws CommandConfigUnavailable when it can't be read.
 */
internal fun JsonService.requireCommandsConfig(): JsonObject =
    readCommandsConfig() ?: throw ViewModelError.CommandConfigUnavailable

/**
 * Writes the whole config as commands.json does elsewhere: pretty-printed, HTML escaping off.
 */
internal fun JsonService.writeCommandsConfigObject(config: JsonObject) {
    writeCommandsConfig(configGson.toJson(config))
}

/**
 * The commands.json entry of [command] under the key [name]: the keys of [previous] that
 * CommandModel doesn't know are kept, the rest come from [command]. A step list carries only
 * the step ids.
 */
internal fun commandConfigEntry(command: CommandModel, name: String, previous: JsonObject? = null): JsonObject {
    // deepCopy leaves the caller's previous object unchanged while the entry is rebuilt.
    val entry = previous?.deepCopy() ?: JsonObject()
    // Every model key is removed first. Gson omits null fields, so a field that is now null would
    // otherwise keep its old value from the previous entry.
    COMMAND_MODEL_KEYS.forEach { entry.remove(it) }
    val written = command.copy(
        name = name,
        steps = command.steps.map { it.copy(resolved = null) },
        pendingSteps = null,
    )
    // Only the keys Gson produced for the model are added back. Any other key of the previous
    // entry stays as it was.
    configGson.toJsonTree(written).asJsonObject.entrySet().forEach { (key, value) -> entry.add(key, value) }
    return entry
}

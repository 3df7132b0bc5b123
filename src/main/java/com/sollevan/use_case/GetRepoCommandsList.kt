/*
 * Reads command repository JSON from a path into cloud command models, accepting either a nested
 * "commands" object or a top-level map of ids to commands; in both layouts a missing type becomes
 * SHARE and a blank name becomes the id.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class GetRepoCommandsList(private val jsonService: JsonService) {
    operator fun invoke(path: String): List<CloudCommandModel> {
        // A null read is reported as an unavailable repository instead of an empty list.
        val repoJson = jsonService.readRepoList(path) ?: throw ViewModelError.CommandRepoUnavailable
        val gson = Gson()
        val commandsObject = repoJson.getAsJsonObject("commands")
        if (commandsObject != null) {
            return commandsObject.entrySet().map { (commandId, element) ->
                val parsed = gson.fromJson(element, CloudCommandModel::class.java)
                // The map key replaces any parsed id and the template is cleared, so key
                // "share-url" with a blank name gives id and name "share-url".
                parsed.copy(
                    id = commandId,
                    type = parsed.type ?: CommandType.SHARE,
                    name = parsed.name.ifBlank { commandId },
                    commandTemplate = "",
                    summary = parsed.summary,
                )
            }
        }

        // Without a "commands" object the whole document maps command ids to commands
        val type: Type = object : TypeToken<Map<String, CloudCommandModel>>() {}.type
        val commandsMap = gson.fromJson<Map<String, CloudCommandModel>>(repoJson, type)
        // Here a blank key keeps the command's own id, unlike the nested layout.
        return commandsMap.entries.map { (commandId, command) ->
            command.copy(
                id = commandId.ifBlank { command.id },
                type = command.type ?: CommandType.SHARE,
                name = command.name.ifBlank { commandId },
            )
        }
    }
}

package com.sollevan.autopieapp.data.services

import com.google.gson.JsonObject

/**
 * Reads and writes the commands config (commands.json) and reads the catalog JSON. All calls do
 * blocking file IO.
 */
interface JsonService {
    /** The parsed commands config, or null when it is missing or not a JSON object. */
    fun readCommandsConfig(): JsonObject?

    /** Replaces the commands config with [json]. */
    fun writeCommandsConfig(json: String)

    /** The parsed catalog file at [path], or null when it is missing or not a JSON object. */
    fun readRepoList(path: String): JsonObject?
}

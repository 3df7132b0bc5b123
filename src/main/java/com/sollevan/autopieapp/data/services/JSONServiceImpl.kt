/*
 * Implements JsonService on plain files, with the commands config path taken from the injected
 * AutoPieConfigPathProvider. Both reads go through readJsonObject. It returns null for a missing
 * file, for a parse or IO error, and for valid JSON whose top level is not an object. Writes go
 * through a temporary file that is then renamed over the real one.
 */
package com.sollevan.autopieapp.data.services

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The commands config lives at AutoPieConfigPathProvider.getConfigFile("commands.json"), looked
 * up on each call so a changed config location takes effect at once.
 */
class JSONServiceImpl : JsonService, KoinComponent {
    /**
     * Koin resolves this lazily on first access, not when the service is constructed.
     */
    private val configPathProvider: AutoPieConfigPathProvider by inject()

    private fun commandsFile(): File = configPathProvider.getConfigFile(COMMANDS_FILE)

    override fun readCommandsConfig(): JsonObject? = readJsonObject(commandsFile())

    override fun writeCommandsConfig(json: String) {
        val file = commandsFile()
        file.parentFile?.mkdirs()
        // Written to a temporary file first and renamed, so a reader never sees half a file.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(json)
        // When renameTo fails, the file is written directly and the temporary is removed, so that
        // write is not atomic.
        if (!temporary.renameTo(file)) {
            file.writeText(json)
            temporary.delete()
        }
    }

    override fun readRepoList(path: String): JsonObject? = readJsonObject(File(path))

    private fun readJsonObject(file: File): JsonObject? = try {
        if (!file.isFile) {
            Timber.d("JSON file not found: ${file.absolutePath}")
            null
        } else {
            val element = JsonParser.parseString(file.readText())
            if (element.isJsonObject) element.asJsonObject else null
        }
    } catch (e: Exception) {
        Timber.e(e, "Cannot read ${file.absolutePath}")
        null
    }

    companion object {
        const val COMMANDS_FILE = "commands.json"
    }
}

/*
 * Installs catalog commands in three steps: fetch and convert each manifest, merge all of them
 * into commands.json with a single write, then, if asked, hand one combined install script to the
 * process manager. The manifest fetcher is a constructor parameter that defaults to the blocking
 * HTTP fetch, and any String-to-String function can take its place. All of the work runs on
 * Dispatchers.IO. A fetch failure affects only its own id, while a config that exists but cannot
 * be read stops the whole install before anything is written.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.data.services.findMissingTermuxDependencies
import com.sollevan.autopieapp.domain.ViewModelError
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// The command part of a catalog manifest: its id, name, version and commands.json entry.
data class CloudManifestCommand(
    val id: String,
    val name: String,
    val version: String,
    val commandObject: JsonObject,
)

// The installation part of a catalog manifest: packages it needs and its own install script.
data class CloudCommandInstallation(
    val dependencies: CloudInstallDependencies,
    val script: String,
)

/**
 * Installs catalog commands: fetches each manifest for the selected channel, writes the command into
 * commands.json (replacing an entry with the same id under its key, so the installed version is the
 * manifest's "version") and, when asked, installs the missing packages and runs the install scripts
 * through the process manager.
 */
class InstallCloudCommand(
    private val jsonService: JsonService,
    private val appPreferences: AppPreferences,
    private val processManagerService: ProcessManagerService,
    private val configPathProvider: AutoPieConfigPathProvider,
    private val fetchManifest: (String) -> String = ::fetchCloudCommandText,
) {
    // Installs one command; throws when it cannot be fetched or written.
    suspend operator fun invoke(commandId: String, installDependencies: Boolean = true): Boolean =
        installAll(listOf(commandId), installDependencies).isNotEmpty()

    /**
     * Installs every id that resolves and returns those ids. A manifest that fails is logged and
     * skipped; when none resolves the call throws. With [installDependencies] false only
     * commands.json is written (the keyword prompt installs the packages itself).
     */
    suspend fun installAll(commandIds: List<String>, installDependencies: Boolean): List<String> = withContext(Dispatchers.IO) {
        // Ids are trimmed and de-duplicated, so "a" and " a " are fetched only once.
        val ids = commandIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) return@withContext emptyList()
        // The channel is read once, so every id in the call comes from the same branch.
        val channel = CommandsRepositoryChannel.fromPreference(
            appPreferences.getStringSync(AppPreferences.COMMANDS_REPOSITORY_CHANNEL),
        )
        val resolved = ids.mapNotNull { id ->
            try {
                resolve(id, channel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Unable to fetch catalog command $id")
                null
            }
        }
        // Partial success does not throw; the caller then gets back fewer ids than it asked for.
        if (resolved.isEmpty()) {
            throw IllegalStateException("Could not fetch ${ids.joinToString()} from the command catalog.")
        }

        // The config is read after the fetches so that the write starts from the latest file.
        // Without any commands.json yet (first start), the installed commands start it.
        val config = jsonService.readCommandsConfig()
            ?: if (!configPathProvider.getConfigFile("commands.json").exists()) JsonObject()
            else throw ViewModelError.CommandConfigUnavailable
        // Commands are merged in order, so a later command whose name is already taken by another
        // id gets the "(id)" key.
        resolved.forEach { config.putCatalogCommand(it.manifest) }
        jsonService.writeCommandsConfig(GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(config))
        Timber.d("Installed catalog commands: ${resolved.map { it.manifest.id }}")

        if (installDependencies) {
            installPackages(resolved)
        }
        resolved.map { it.manifest.id }
    }

    private fun resolve(commandId: String, channel: CommandsRepositoryChannel): ResolvedCloudCommand {
        val manifest = fetchManifest(cloudCommandFolderUrl(commandId, channel) + "/manifest.yaml")
        val command = manifest.cloudManifestToShareCommandJson()
        // cloudManifestToShareCommandJson always adds id, name and version, so these asString
        // reads find a value.
        val id = command.commandObject.get("id").asString
        // Fetching "a" when its manifest names "b" fails for "a", rather than installing the
        // command under b.
        require(id == commandId) { "The manifest of $commandId names the id $id" }
        // Any dependencies or a non-blank script produce an installation; when both are absent it
        // is null and the command needs nothing installed.
        val installation = command.installDependencies?.let { CloudCommandInstallation(it, command.installScript) }
            ?: command.installScript.takeIf { it.isNotBlank() }?.let { CloudCommandInstallation(CloudInstallDependencies(), it) }
        return ResolvedCloudCommand(
            manifest = CloudManifestCommand(
                id = id,
                name = command.commandObject.get("name").asString,
                version = command.commandObject.get("version").asString,
                commandObject = command.commandObject,
            ),
            installation = installation,
        )
    }

    // Packages already present are skipped; the install scripts always run.
    private suspend fun installPackages(resolved: List<ResolvedCloudCommand>) {
        val installations = resolved.mapNotNull { it.installation }
        if (installations.isEmpty()) return
        // Packages from all commands are combined and de-duplicated before checking which ones are
        // missing.
        val missing = processManagerService.findMissingTermuxDependencies(
            installations.flatMap { it.dependencies.pkg }.distinct(),
            installations.flatMap { it.dependencies.pip }.distinct(),
        )
        // restoreInstallScript returns "" when nothing is missing, so in that case the commands'
        // own scripts run without its set -e line.
        val script = buildString {
            append(restoreInstallScript(missing.pkg, missing.pip))
            installations.map { it.script }.filter { it.isNotBlank() }.forEach { appendLine(it.trimEnd()) }
        }
        // Nothing is opened when no package is missing and no command has a script.
        if (script.isBlank()) return
        processManagerService.openRestoreInstallation(script)
    }
}

/**
 * Puts a catalog command into a commands.json object: an entry with the same id is replaced under its
 * own key; otherwise the command's name is the key (with the id added when another command has it).
 */
private fun JsonObject.putCatalogCommand(command: CloudManifestCommand) {
    // Matches by the stored id, so a command that the user renamed keeps its renamed key.
    val existingKey = entrySet().firstOrNull { (_, value) ->
        value.isJsonObject && value.asJsonObject.get("id")?.takeIf { it.isJsonPrimitive }?.asString == command.id
    }?.key
    // For a name "Zip" with no "Zip" key the key is "Zip"; if another command already uses "Zip",
    // it becomes "Zip (tools.zip)".
    val key = existingKey
        ?: command.name.takeIf { !has(it) }
        ?: "${command.name} (${command.id})"
    // The name property is set to the key, so the entry's name and its key stay equal.
    add(key, command.commandObject.deepCopy().apply { addProperty("name", key) })
}

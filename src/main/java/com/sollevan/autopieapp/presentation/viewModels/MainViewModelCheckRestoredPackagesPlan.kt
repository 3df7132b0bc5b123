package com.sollevan.autopieapp.presentation.viewModels

import android.util.AtomicFile
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import com.sollevan.use_case.DependencyRestorePlan
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

internal suspend fun MainViewModel.checkRestoredPackagesPlan(): DependencyRestorePlan {
    // Always work from a freshly fetched catalog; fail if it cannot be refreshed.
    if (!AutoPieCoreService.fetchLatestRepositoryJson(true)) {
        throw IllegalStateException(
            "Could not refresh the command catalog. Check your connection and retry."
        )
    }

    val commandsMetadata = useCases.getRepoCommandsList(AutoPieCoreService.repositoryJsonFile().absolutePath)
    val commandsConfigFile = autoPieConfigPathProvider.getConfigFile("commands.json")
    // The raw text is kept so the file can be compared again after planning.
    val commandsSnapshot = commandsConfigFile.readText()
    val commandsConfig = JsonParser.parseString(commandsSnapshot).asJsonObject
    val plan = dependencyRestore.plan(
        commandsConfig = commandsConfig,
        catalogIds = commandsMetadata.map { it.id }.toSet(),
        repository = commandsRepositoryChannel,
    )

    // Nothing is written when the plan has no refreshed config or it equals the parsed one.
    val enrichedConfig = plan.refreshedCommands
        ?.takeIf { it != commandsConfig }
        ?: return plan

    // Abort if the config file was modified while the plan was being computed.
    if (commandsConfigFile.readText() != commandsSnapshot) {
        throw IllegalStateException("Config changed during recipe lookup. Retry the check.")
    }

    // AtomicFile replaces the file only on finishWrite; failWrite drops partial output and keeps
    // the old contents.
    val atomicFile = AtomicFile(commandsConfigFile)
    val output = atomicFile.startWrite()

    try {
        val gson = GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
        output.write(gson.toJson(enrichedConfig).toByteArray())
        atomicFile.finishWrite(output)
    } catch (error: Exception) {
        atomicFile.failWrite(output)
        throw error
    }

    // The plan itself is returned unchanged; a failed write is rethrown above.
    return plan
}

/*
 * Builds a plan for restoring saved commands, then installs what it needs. For each recipe id from
 * the config that is also in the catalog, the cloud manifest is fetched in parallel. The pkg and
 * pip dependencies from the fetched manifests are merged and checked against what is already
 * installed. install takes the plan that plan returns.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.data.services.findMissingTermuxDependencies
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class RestoreCommandDependencies(
    private val processManager: ProcessManagerService,
    private val fetchManifest: (String) -> String = ::fetchCloudCommandText,
) {
    suspend fun plan(commandsConfig: JsonObject, catalogIds: Set<String>, repository: CommandsRepositoryChannel): DependencyRestorePlan = coroutineScope {
        val (recipeIds, otherRecipeIds) = commandsConfig.restoredRecipeIds()
        val catalogRecipeIds = recipeIds.filter { it in catalogIds }
        // At most four manifests are fetched at the same time
        val semaphore = Semaphore(4)
        val results = catalogRecipeIds.map { id -> async(Dispatchers.IO) { 
            semaphore.withPermit {
                try {
                    val command = fetchManifest(cloudCommandFolderUrl(id, repository) + "/manifest.yaml").cloudManifestToShareCommandJson()
                    // A manifest whose id differs from the requested one throws here and is caught
                    // below. A missing id also throws. Either way the recipe counts as failed.
                    require(command.commandObject["id"].asString == id)
                    id to command
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    id to null
                }
            }
        }}.awaitAll()
        // Dependencies shared by several manifests are kept once. For example, pkg lists [git,
        // curl] and [curl] give [git, curl].
        val pkgs = results.flatMap { it.second?.installDependencies?.pkg ?: listOf() }.distinct()
        val pips = results.flatMap { it.second?.installDependencies?.pip ?: listOf() }.distinct()
        val manifestCommands = results.mapNotNull { it.second }
        val replacedCommands = commandsConfig.replaceRestoredCommands(manifestCommands)
        val missing = processManager.findMissingTermuxDependencies(pkgs, pips)
        DependencyRestorePlan(
            catalogRecipeIds = catalogRecipeIds,
            restoredRecipeIds = otherRecipeIds + recipeIds.filter { it !in catalogIds },
            failedRecipeIds = results.filter { it.second == null }.map { it.first },
            pkg = pkgs,
            pip = pips,
            missingPkg = missing.pkg,
            missingPip = missing.pip,
            refreshedCommands = replacedCommands,
            replacedCommandsCount = manifestCommands.count { replacement -> commandsConfig.entrySet().any { entry -> entry.value.isJsonObject && entry.value.asJsonObject.get("id") == replacement.commandObject.get("id") } },
        )
    }

    suspend fun install(plan: DependencyRestorePlan): Boolean {
        // The missing dependencies are checked again rather than taken from the plan. It returns
        // false when nothing is left to install, and true once the install script is opened.
        val missing = processManager.findMissingTermuxDependencies(plan.pkg, plan.pip)
        if (missing.pkg.isEmpty() && missing.pip.isEmpty()) return false
        processManager.openRestoreInstallation(restoreInstallScript(missing.pkg, missing.pip))
        return true
    }
}

/*
 * Answers the keyword prompt. With no keyword, it only marks the prompt handled. Otherwise it
 * installs the keywords' packages first, then every catalog command that matches a keyword, and
 * then home and the share sheet reload.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import com.sollevan.autopieapp.domain.ViewModelError

import kotlinx.coroutines.withContext

import timber.log.Timber

internal suspend fun MainViewModel.installCloudCommandsForKeywords(selectedKeywords: List<String>) {
    try {
        if (selectedKeywords.isEmpty()) {
            appPreferences.setBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, true)
            return
        }

        // Throws when the script fails, so the handled flag below stays unset.
        runKeywordInstallCommands(selectedKeywords)
        appPreferences.setBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, true)

        AutoPieCoreService.fetchLatestRepositoryJson()
        val repoJsonPath = AutoPieCoreService.repositoryJsonFile().absolutePath
        val cloudCommands = useCases.getRepoCommandsList(repoJsonPath)

        // A command that matches two keywords is installed once.
        val matchingCommands = cloudCommands
            .filter { command -> command.matchesAnyCloudKeyword(selectedKeywords) }
            .distinctBy { it.id }

        useCases.installCloudCommand.installAll(matchingCommands.map { it.id }, false)

        withContext(dispatchers.main) {
            onCloudCommandsInstalled()
        }
    } catch (ex: ViewModelError) {
        // Other failures are logged and shown as Unknown.
        showError(ex)
    } catch (ex: Exception) {
        Timber.e(ex)
        showError(ViewModelError.Unknown)
    }
}

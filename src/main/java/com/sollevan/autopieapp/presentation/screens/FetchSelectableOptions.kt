/*
 * Fills a select extra's option map and current selection. The options come either from the
 * configured map or from a shell environment variable of the given process. The extra's default is
 * resolved first, with its lookups going to that same process, and resolveMultiSelectableDefaults
 * then matches it against the options.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.resolveEnvironmentBackedValue
import com.sollevan.autopieapp.data.resolveMultiSelectableDefaults
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

suspend fun fetchSelectableOptions(
    extra: CommandExtra,
    shellEnvironmentVariable: String?,
    viewModel: ShareReceiverViewModel,
    processId: Int,
    configuredOptions: Map<String, String>,
    expanded: MutableState<Boolean>,
    selectedOptions: MutableState<List<String>>,
    selectableFetchFailed: MutableState<Boolean>,
    options: MutableState<Map<String, String>>
) {
    val extraDefault = resolveEnvironmentBackedValue(extra.default) { name ->
        viewModel.processManagerService.getShellEnvironmentVariable(
            processId,
            name
        )
    }

    // With no variable name, the configured options are used as they are; with one, the configured
    // map is ignored.
    val resolvedOptions = if (shellEnvironmentVariable == null) {
        configuredOptions
    } else {
        // Try to fetch shell fetched options
        val shellValue = viewModel.processManagerService.getShellEnvironmentVariable(
            processId,
            shellEnvironmentVariable
        )
        if (shellValue != null) {
            // An empty parsed map counts as a failure, the same as an unset variable or a null
            // parse.
            toSelectableOptions(shellValue)?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
    }

    // On failure the dropdown is closed and both the options and the selection are cleared, so no
    // choices from an earlier fetch remain.
    if (resolvedOptions == null) {
        selectableFetchFailed.setSelectableFetchFailed(true)
        expanded.value = false
        options.setOptions(emptyMap())
        selectedOptions.value = emptyList()
    } else {
        selectableFetchFailed.setSelectableFetchFailed(false)
        options.setOptions(resolvedOptions)
        selectedOptions.value =
            resolveMultiSelectableDefaults(extraDefault, resolvedOptions)
    }
}

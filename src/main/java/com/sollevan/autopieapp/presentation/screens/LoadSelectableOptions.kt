/*
 * Fills a selectable extra's option map and its chosen option. The options come from the
 * configured map or, when a shell variable name is given, from that variable via the view model's
 * process manager.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState

import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.resolveEnvironmentBackedValue
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

internal suspend fun loadSelectableOptions(
    extra: CommandExtra,
    shellEnv: String?,
    viewModel: ShareReceiverViewModel,
    processId: Int,
    optionsMap: Map<String, String>,
    dropdownOpen: MutableState<Boolean>,
    selectedOption: MutableState<String>,
    isButton: Boolean,
    selectableFetchFailed: MutableState<Boolean>,
    options: MutableState<Map<String, String>>
) {
    // An environment-backed default resolves its key names against the same process's shell
    // variables.
    val resolvedDefault = resolveEnvironmentBackedValue(extra.default) { keyName ->
        resolveShellValue(viewModel, processId, keyName)
    }
    // Options come from the shell variable when one is set, otherwise from the configured map
    var fetchedOptions = if (shellEnv == null) optionsMap else null
    if (shellEnv != null) {
        val shellValue = resolveShellValue(viewModel, processId, shellEnv)
        fetchedOptions = shellValue?.let { toSelectableOptions(it) }?.takeIf { it.isNotEmpty() }
    }
    // A missing or empty shell result closes the dropdown, clears the options and shows an error
    // label as the selection.
    if (fetchedOptions == null) {
        setSelectableFetchFailed(selectableFetchFailed, true)
        dropdownOpen.value = false
        setOptions(options, emptyMap())
        selectedOption.value = "Error fetching"
        return
    }

    setSelectableFetchFailed(selectableFetchFailed, false)
    setOptions(options, fetchedOptions)
    // The default is matched as a key first. If it misses, buttons keep the raw default, and other
    // extras use the first option value only when the default is empty.
    val resolved = fetchedOptions[resolvedDefault]
    if (resolved != null) {
        selectedOption.value = resolved
    } else if (isButton) {
        selectedOption.value = resolvedDefault
    } else {
        selectedOption.value = resolvedDefault.ifEmpty { fetchedOptions.values.firstOrNull().orEmpty() }
    }
}

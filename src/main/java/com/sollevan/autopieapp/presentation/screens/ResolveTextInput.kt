/*
 * Refreshes a text extra from its default, resolved through the given process's shell environment,
 * then hands the result to updateTextInput together with the shared input list.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.resolveEnvironmentBackedValue
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

suspend fun resolveTextInput(
    textValue: MutableState<String>,
    shellEnvironmentVariable: String?,
    extra: CommandExtra,
    viewModel: ShareReceiverViewModel,
    processId: Int,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) {
    // Leave the field untouched while it shows the masked placeholder
    if (textValue.value == "⬤⬤⬤⬤⬤⬤⬤⬤") return
    // Only the presence of shellEnvironmentVariable decides whether to continue; its value is not
    // passed on, and the default's lookups use their own names.
    if (shellEnvironmentVariable == null) return
    val resolvedDefault = resolveEnvironmentBackedValue(extra.default) { name ->
        viewModel.processManagerService.getShellEnvironmentVariable(processId, name)
    }
    updateTextInput(textValue, extra, commandExtraInputs, resolvedDefault)
}

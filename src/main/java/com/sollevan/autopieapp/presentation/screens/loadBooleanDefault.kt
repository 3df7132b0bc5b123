/*
 * When the extra names a shell variable, sets a boolean extra's selected option from a process's
 * shell environment; otherwise the selection is left unchanged.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.resolveEnvironmentBackedValue
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadBooleanDefault(
    shellEnvironmentVariable: String?,
    extra: CommandExtra,
    viewModel: ShareReceiverViewModel,
    processId: Int,
    selectedOptionForBoolean: MutableState<String>
) {
    // The variable name only decides whether a lookup happens, since resolveEnvironmentBackedValue
    // supplies the names the lambda receives and uses the extra's default as fallback.
    if (shellEnvironmentVariable != null) {
        // The state changes only when toShellBooleanOrNull yields a value, so an unrecognized
        // string keeps the previous selection.
        resolveEnvironmentBackedValue(
            fallback = extra.default,
            getEnvironmentValue = { variableName: String ->
                viewModel.processManagerService.getShellEnvironmentVariable(
                    processId,
                    variableName
                )
            }
        )?.let { value ->
            toShellBooleanOrNull(value)?.let { normalized ->
                selectedOptionForBoolean.value = normalized
            }
        }
    }
}

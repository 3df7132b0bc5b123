/*
 * When the extra names a shell variable, fills a slider extra's configuration string from a
 * process's shell environment, with the extra's default as fallback.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.resolveEnvironmentBackedValue
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadSliderDefault(
    shellEnvironmentVariable: String?,
    extra: CommandExtra,
    viewModel: ShareReceiverViewModel,
    processId: Int,
    sliderConfiguration: MutableState<String>
) {
    if (shellEnvironmentVariable != null ) {
        // Each lookup queries the process manager for processId, and unlike the boolean loader,
        // the resolved string is stored without normalization.
        val defaults = resolveEnvironmentBackedValue(
            fallback = extra.default,
            getEnvironmentValue = { variableName ->
                viewModel.processManagerService.getShellEnvironmentVariable(
                    processId,
                    variableName
                )
            }
        )

        sliderConfiguration.value = defaults
    }
}

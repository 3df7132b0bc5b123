/*
 * Runs a command through the view model with its free text, files and extra inputs, then decides
 * how the screen closes. The isDetailLoading flag blocks a second run while one is pending. It is
 * reset only when buttons are visible and the command has no next step.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.activity.ComponentActivity
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.hasNextStep
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

import kotlinx.coroutines.delay

internal suspend fun runCommandAndClose(
    viewModel: ShareReceiverViewModel,
    command: CommandModel,
    overrideFreeText: String?,
    freeTextInput: MutableState<String>,
    overrideFiles: List<String>?,
    inputFiles: State<List<String>>,
    commandExtraInputs: MutableState<List<CommandExtraInput>>,
    processId: Int,
    visibleButtons: Boolean,
    callerPlatform: String?,
    activeSheetState: SheetState?,
    activity: ComponentActivity?,
    isShow: MutableState<Boolean>,
    isDetailLoading: MutableState<Boolean>
) {
    if (isDetailLoading.value) {
        return
    }

    isDetailLoading.value = true

    // Non-null overrides take precedence over the current UI state.
    val freeText = overrideFreeText ?: freeTextInput.value
    val files = overrideFiles ?: inputFiles.value
    viewModel.onCommandClickWithExtras(command, freeText, files, commandExtraInputs.value, processId)
    if (!hasNextStep(command)) {
        if (visibleButtons) {
            isDetailLoading.value = false
            return
        }
        if (callerPlatform == "EXTERNAL_APP") return
        // Without a sheet state, the dialog hides after 1500 ms. With one, the activity finishes
        // after 900 ms. Both paths clear the extras details.
        if (activeSheetState == null) {
            delay(1500)
            isShow.value = false
            viewModel.currentExtrasDetails.value = null
            return
        }
        delay(900)
        activity?.finish()
        viewModel.currentExtrasDetails.value = null
    }
}

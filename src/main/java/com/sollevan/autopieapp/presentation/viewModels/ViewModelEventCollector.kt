/*
 * Drives multi-stage commands from the view model's event stream and cleans up after each process.
 * A config change reloads the share commands. A failed or user-stopped process drops its stored
 * inputs, fires its completion callback once, and closes its extras dialog. A partial completion
 * finds the command's next step. With no next step, the process is cleaned up and the shell
 * stopped. A step with user-facing extras opens the extras dialog, and any other step runs at once
 * under the same process id. Cron jobs are ignored, and a final completion clears the process's
 * state.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.ShareInputs
import com.sollevan.autopieapp.data.hasUserFacingExtras
import com.sollevan.autopieapp.data.nextStepOrNull
import com.sollevan.autopieapp.domain.ViewModelEvent
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class ViewModelEventCollector(
    private val viewModel: ShareReceiverViewModel
) : FlowCollector<ViewModelEvent> {

    override suspend fun emit(event: ViewModelEvent) {
        if (event is ViewModelEvent.CommandsConfigChanged) {
            Timber.d("Commands config changed: Reloading share commands")
            viewModel.getShareCommands()
            // Returning early keeps this event from reaching the process-handling branches.
            return
        }

        if (event !is ViewModelEvent.CommandCompleted) {
            if (event is ViewModelEvent.CommandFailed) {
                // Cron failures leave the maps and the dialog untouched.
                if (event.jobType == JobType.CRON)
                    return

                viewModel.multiStageInputs.remove(event.processId)
                // Removing before invoking means the callback runs at most once, and later events
                // for this id find nothing.
                viewModel.multiStageCompletionCallbacks.remove(event.processId)?.invoke()
                val currentExtras = viewModel.currentExtrasDetails.value
                // The dialog is cleared only when its ShareInputs belong to this process and no
                // realtime extras session is open for it.
                if (currentExtras?.third?.processId == event.processId && !viewModel.isOpenRealtimeExtrasProcess(event.processId)) {
                    viewModel.currentExtrasDetails.value = null
                }
                return
            }
            if (event is ViewModelEvent.CommandStoppedByUser) {
                viewModel.multiStageInputs.remove(event.processId)
                viewModel.multiStageCompletionCallbacks.remove(event.processId)?.invoke()
                val currentExtras = viewModel.currentExtrasDetails.value
                if (currentExtras?.third?.processId == event.processId && !viewModel.isOpenRealtimeExtrasProcess(event.processId)) {
                    viewModel.currentExtrasDetails.value = null
                }
                return
            }
            // Any other event kind is ignored.
            return
        }

        if (event.jobType == JobType.CRON)
            return

        if (event.partial) {
            val nextStep = event.command.nextStepOrNull()
            // A partial completion with no next step means the last stage ended, so cleanup
            // happens here, and the return skips the block at the end.
            if (nextStep == null) {
                viewModel.multiStageInputs.remove(event.processId)
                viewModel.multiStageCompletionCallbacks.remove(event.processId)?.invoke()
                if (!viewModel.isOpenRealtimeExtrasProcess(event.processId)) {
                    // While a realtime extras session is open, the shell stays up.
                    viewModel.main.dispatchEvent(ViewModelEvent.StopShell(event.processId))
                }
                return
            }

            // Inputs of the running multi-stage process, else those of the open extras dialog for it
            val pendingInputs = viewModel.multiStageInputs[event.processId]
                ?: viewModel.currentExtrasDetails.value?.third?.takeIf { it.processId == event.processId }
                ?: ShareInputs(processId = event.processId)

            if (nextStep.hasUserFacingExtras()) {
                // The copy forces the dialog's inputs to carry this process id, even when they
                // came from the fallback that creates new inputs.
                viewModel.currentExtrasDetails.value = Triple(true, nextStep, pendingInputs.copy(processId = event.processId))
            } else {
                val currentExtras = viewModel.currentExtrasDetails.value
                if (currentExtras?.third?.processId == event.processId && !viewModel.isOpenRealtimeExtrasProcess(event.processId)) {
                    viewModel.currentExtrasDetails.value = null
                }
                if (viewModel.isOpenRealtimeExtrasProcess(event.processId)) {
                    // In a realtime session, the next step runs directly on the open shell,
                    // without notifications or the output emitter.
                    viewModel.runCommandDirectly(
                        card = nextStep,
                        inputText = pendingInputs.inputText,
                        inputFiles = pendingInputs.inputFiles.orEmpty(),
                        processId = event.processId,
                        keepShellAlive = true,
                        sendNotifications = false,
                        useOutputEmitter = false
                    )
                } else {
                    // The process id is reused, so the entry in multiStageInputs still matches,
                    // and the empty lambda stands in for the completion callback.
                    viewModel.onCommandClick(
                        card = nextStep,
                        inputFiles = pendingInputs.inputFiles.orEmpty(),
                        inputText = pendingInputs.inputText,
                        processId = event.processId
                    ) { }
                }
            }
        } else {
            // A final completion closes this process's extras dialog under the same realtime
            // check.
            val currentExtras = viewModel.currentExtrasDetails.value
            if (currentExtras?.third?.processId == event.processId && !viewModel.isOpenRealtimeExtrasProcess(event.processId)) {
                viewModel.currentExtrasDetails.value = null
            }
        }

        // A partial completion that went on to a next step keeps its inputs and callback for the
        // stages that follow.
        if (!event.partial) {
            viewModel.multiStageInputs.remove(event.processId)
            viewModel.multiStageCompletionCallbacks.remove(event.processId)?.invoke()
        }
    }
}

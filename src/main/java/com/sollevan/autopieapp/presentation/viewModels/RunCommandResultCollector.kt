/*
 * Turns each CommandResult emitted by a running command's flow into notifications and shell
 * lifecycle events. A success notifies first and then may stop the shell. A failure stops the
 * shell first and then notifies. Partial successes mark the end of a stage with more stages to
 * come, so they get the "Open Logs" title and keep the shell. For a multi-stage command, a final
 * success or any failure stops the shell unless keepShellAlive is set.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandResult
import com.sollevan.autopieapp.domain.ViewModelEvent
import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class RunCommandResultCollector(
    private val sendNotifications: Boolean,
    private val viewModel: ShareReceiverViewModel,
    private val item: CommandModel,
    private val logsFile: File,
    private val processId: Int,
    private val keepShellAlive: Boolean
) : FlowCollector<CommandResult> {

    override suspend fun emit(commandResult: CommandResult) {
        // A failed result is never checked for partial, so a failed stage always ends the shell
        // under the same keepShellAlive rule.
        if (commandResult.success) {
            Timber.d("Process Success".uppercase())
            if (sendNotifications) {
                viewModel.autoPieNotification.sendNotification(
                    title = if (commandResult.partial) "Open Logs" else "Command Success",
                    body = "${item.name} ${commandResult.jobKey}",
                    card = item,
                    filePath = logsFile.absolutePath,
                    processId = processId,
                    multistage = item.multiStage == true
                )
            }
            // For example, with multiStage true, partial true and keepShellAlive false, the user
            // gets "Open Logs" but no StopShell, so the next stage can reuse the shell.
            if (item.multiStage == true && !commandResult.partial && !keepShellAlive) {
                viewModel.main.dispatchEvent(ViewModelEvent.StopShell(processId = processId))
            }
        } else {
            Timber.d("Process FAILED".uppercase())
            // Failure stops the shell before notifying, the same order RunCommandErrorHandler
            // uses.
            if (item.multiStage == true && !keepShellAlive) {
                viewModel.main.dispatchEvent(ViewModelEvent.StopShell(processId = processId))
            }
            if (sendNotifications) {
                viewModel.autoPieNotification.sendNotification(
                    title = "Command Failed",
                    body = "${item.name} ${commandResult.jobKey}",
                    card = item,
                    filePath = logsFile.absolutePath,
                    processId = processId,
                    multistage = item.multiStage == true
                )
            }
        }
    }
}

/*
 * Handles a Throwable from running a command. For a multi-stage command without keepShellAlive, it
 * first asks for the shell to be stopped. It then logs the error and, when notifications are
 * enabled, posts a failure notice that links to the log file.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.domain.ViewModelEvent
import java.io.File
import timber.log.Timber

internal class RunCommandErrorHandler(
    private val item: CommandModel,
    private val keepShellAlive: Boolean,
    private val viewModel: ShareReceiverViewModel,
    private val processId: Int,
    private val sendNotifications: Boolean,
    private val logsFile: File
) {
    fun handle(e: Throwable) {
        if (item.multiStage == true && !keepShellAlive) {
            // The stop comes before logging, so a throw from the notifier cannot leave the shell
            // running.
            viewModel.main.dispatchEvent(ViewModelEvent.StopShell(processId = processId))
        }
        Timber.e(e)
        if (sendNotifications) {
            // The body joins the name and the message with two spaces, and a null message prints
            // as "null".
            viewModel.autoPieNotification.sendNotification(
                title = "Command Failed",
                body = "${item.name}  ${e.message}",
                card = item,
                filePath = logsFile.absolutePath,
                processId = processId,
                multistage = item.multiStage == true
            )
        }
    }
}

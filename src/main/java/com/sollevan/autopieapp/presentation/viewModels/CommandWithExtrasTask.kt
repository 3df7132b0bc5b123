/*
 * Starts a command whose extra inputs the user filled in, using the same launch path as
 * CommandClickTask. It prepares the command, takes its first step, stores the extras through the
 * use cases against that step, and sends the step, text, files and extras to the foreground
 * service as JSON intent extras. Unlike the click task, it registers no multi-stage inputs,
 * callback or shell. Its only result is the service start, and failures are logged.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.content.Intent
import androidx.core.content.ContextCompat
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.services.ForegroundService
import com.google.gson.Gson
import timber.log.Timber

internal class CommandWithExtrasTask(
    private val processId: Int?,
    private val viewModel: ShareReceiverViewModel,
    private val command: CommandModel,
    private val commandExtraInputs: List<CommandExtraInput>,
    private val inputFiles: List<String>?,
    private val inputText: String?
) {
    fun run(): Unit = try {
        // Without a given id, pick a random six-digit process id
        val id = processId ?: (100_000..999_999).random()
        // Either null return stops the run before anything is stored or sent.
        val execCommand = viewModel.prepareCommand(command, id) ?: return
        val firstCommand = execCommand.firstStepOrSelf() ?: return
        // The extras are saved against the resolved first step, not the original command, before
        // the service starts.
        viewModel.useCases.storeCommandExtraInputs(firstCommand, commandExtraInputs)
        // One Gson instance is reused for the three serializations.
        val gson = Gson()
        val cardJson = gson.toJson(firstCommand)
        val filesJson = gson.toJson(inputFiles)
        val extrasJson = gson.toJson(commandExtraInputs)
        val serviceIntent = Intent(viewModel.application, ForegroundService::class.java)
        serviceIntent.putExtra("command", cardJson)
        serviceIntent.putExtra("inputText", inputText)
        serviceIntent.putExtra("inputFiles", filesJson)
        // Only this launch path adds the extras list, under the key "commandExtraInputs".
        serviceIntent.putExtra("commandExtraInputs", extrasJson)
        serviceIntent.putExtra("processId", id)
        ContextCompat.startForegroundService(viewModel.application, serviceIntent)
    } catch (e: Exception) {
        Timber.e(e)
    }
}

/*
 * Starts a shared command in the foreground service and sets up multi-stage bookkeeping for it.
 * run resolves a process id, prepares the command through the view model and takes its first step.
 * For a multi-stage command that has no entry yet, it stores the share inputs and onComplete in
 * the view model's maps under that id and requests a shell, so ViewModelEventCollector can run
 * later stages and fire the callback. The step and inputs travel to the service as JSON extras.
 * Single-stage commands call onComplete at once.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.content.Intent
import androidx.core.content.ContextCompat
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.ShareInputs
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.services.ForegroundService
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.google.gson.Gson
import timber.log.Timber

internal class CommandClickTask(
    private val processId: Int?,
    private val viewModel: ShareReceiverViewModel,
    private val card: CommandModel,
    private val inputText: String?,
    private val inputFiles: List<String>?,
    private val onComplete: () -> Unit
) {
    fun run(): Unit = try {
        // Without a given id, pick a random six-digit process id
        val id = processId ?: (100_000..999_999).random()
        // A null from prepareCommand ends the run quietly, and onComplete is not called.
        val execCard = viewModel.prepareCommand(card, id) ?: return
        val firstCard = execCard.firstStepOrSelf() ?: return
        // The null check makes a later stage that reuses the same id keep the first stage's inputs
        // and callback, and it stops a second shell from being requested.
        if (firstCard.multiStage == true && viewModel.multiStageInputs[id] == null) {
            viewModel.multiStageInputs[id] = ShareInputs(inputText, inputFiles, id)
            viewModel.multiStageCompletionCallbacks[id] = onComplete
            viewModel.main.dispatchEvent(ViewModelEvent.CreateShell(id))
        }
        val cardJson = Gson().toJson(firstCard)
        // A null file list serializes to the JSON text "null" rather than an empty array.
        val filesJson = Gson().toJson(inputFiles)
        val serviceIntent = Intent(viewModel.application, ForegroundService::class.java)
        serviceIntent.putExtra("command", cardJson)
        serviceIntent.putExtra("inputText", inputText)
        serviceIntent.putExtra("inputFiles", filesJson)
        serviceIntent.putExtra("processId", id)
        ContextCompat.startForegroundService(viewModel.application, serviceIntent)
        // Multi-stage commands leave onComplete in multiStageCompletionCallbacks, and the event
        // collector invokes it when the process ends or fails.
        if (firstCard.multiStage != true) {
            onComplete.invoke()
        } else Unit
    } catch (e: Exception) {
        // Any exception, including one from starting the service, is only logged, and onComplete
        // is not called from here.
        Timber.e(e)
    }
}

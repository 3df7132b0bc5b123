/*
 * Must run in a coroutine because it suspends, and it ends by writing false to the caller's open
 * state.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState

import com.sollevan.autopieapp.domain.AppNotification
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.viewModels.EditCommandViewModel

import kotlinx.coroutines.delay

/** Deletes the command, waits briefly, then refreshes the list, notifies and closes the sheet. */
internal suspend fun deleteCommandAndClose(
    viewModel: EditCommandViewModel,
    commandName: String,
    open: MutableState<Boolean>,
) {
    viewModel.deleteCommand(commandName)
    // This 500 ms pause sits between the delete and the refresh event, so the sheet stays open for
    // that time.
    delay(500L)
    viewModel.main.dispatchEvent(ViewModelEvent.RefreshCommandsList)
    viewModel.main.showNotification(AppNotification.CommandDeleted)
    // The sheet closes only after the notification has been requested.
    open.value = false
}

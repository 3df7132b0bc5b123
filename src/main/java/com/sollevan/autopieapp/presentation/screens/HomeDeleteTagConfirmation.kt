package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState

import com.sollevan.autopieapp.presentation.viewModels.CommandsListScreenViewModel

/** Deletes the selected user tag and closes the confirmation dialog. */
internal suspend fun confirmDeleteUserTag(
    commandsListScreenViewModel: CommandsListScreenViewModel,
    tagToDelete: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // Reads the tag at call time; if deleteUserTag throws, the dialog stays open.
    commandsListScreenViewModel.deleteUserTag(tagToDelete.value)
    showDeleteDialog.value = false
}

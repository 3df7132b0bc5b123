package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState

/** Closes the edit command bottom sheet. */
internal suspend fun closeEditCommandBottomSheet(open: MutableState<Boolean>) {
    // Nothing here suspends; setting the flag false is the only effect.
    open.value = false
}

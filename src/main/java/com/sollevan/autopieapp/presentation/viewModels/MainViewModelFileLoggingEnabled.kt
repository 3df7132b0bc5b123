/*
 * Stores the enabled flag in the supplied Compose state; nothing else is updated.
 */
package com.sollevan.autopieapp.presentation.viewModels

import androidx.compose.runtime.MutableState

internal fun applyFileLoggingEnabled(
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    state.value = enabled
}

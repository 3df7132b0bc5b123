/*
 * Sets a boolean Compose state, so its readers recompose with the value.
 */
package com.sollevan.autopieapp.presentation.viewModels

import androidx.compose.runtime.MutableState

internal fun MutableState<Boolean>.updateFromObserver(value: Boolean) {
    this.value = value
}

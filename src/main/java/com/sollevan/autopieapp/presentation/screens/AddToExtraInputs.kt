/*
 * Upserts input and always assigns a new list, so readers of the MutableState recompose. Only the
 * first match is replaced; with a blank id, an input with key "x" replaces the existing entry with
 * key "x".
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtraInput

/**
 * Records input for its extra: an entry for the same extra (same id, or same key when the id is
 * blank) is replaced in place, otherwise the input is appended.
 */
fun addToExtraInputs(
    inputs: MutableState<List<CommandExtraInput>>,
    input: CommandExtraInput
) {
    val current = inputs.value
    val index = current.indexOfFirst {
        if (input.id.isNotBlank()) it.id == input.id else it.key == input.key
    }
    inputs.value = if (index >= 0) {
        current.toMutableList().also { it[index] = input }
    } else {
        current + input
    }
}

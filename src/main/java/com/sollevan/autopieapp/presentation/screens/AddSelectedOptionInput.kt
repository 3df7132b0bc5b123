/*
 * Builds a CommandExtraInput for a single-select extra and passes it to addToExtraInputs.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput

fun addSelectedOptionInput(
    extra: CommandExtra,
    selectedOption: MutableState<String>,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) {
    // Both value and originalValue take the current selection; every other field is copied from
    // the extra.
    addToExtraInputs(
        commandExtraInputs,
        CommandExtraInput(
            key = extra.name,
            value = selectedOption.value,
            originalValue = selectedOption.value,
            type = extra.type,
            defaultBoolean = extra.defaultBoolean,
            id = extra.id,
            description = extra.description
        )
    )
}

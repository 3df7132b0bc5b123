/*
 * Records a boolean extra's current selection as a CommandExtraInput and passes it to
 * addToExtraInputs along with the shared input list.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput

fun addBooleanInput(
    extra: CommandExtra,
    selectedOptionForBoolean: MutableState<String>,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) {
    // The value field carries the extra's default, while originalValue carries the currently
    // selected option string.
    addToExtraInputs(
        commandExtraInputs, CommandExtraInput(
            key = extra.name,
            value = extra.default,
            originalValue = selectedOptionForBoolean.value,
            type = extra.type,
            defaultBoolean = extra.defaultBoolean,
            id = extra.id,
            description = extra.description
        )
    )
}

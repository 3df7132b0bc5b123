/*
 * Builds a CommandExtraInput for a multi-select extra and passes it to addToExtraInputs, taking
 * the extra's name, type, id, description and boolean default.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.toMultiSelectableValue

fun addMultiSelectInput(
    selectedOptions: MutableState<List<String>>,
    extra: CommandExtra,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) {
    // The list of choices becomes one value through toMultiSelectableValue and is stored as
    // originalValue, while value keeps the extra's default.
    val selectedValue = selectedOptions.value.toMultiSelectableValue()
    addToExtraInputs(
        commandExtraInputs,
        CommandExtraInput(
            key = extra.name,
            value = extra.default,
            originalValue = selectedValue,
            type = extra.type,
            defaultBoolean = extra.defaultBoolean,
            id = extra.id,
            description = extra.description
        )
    )
}

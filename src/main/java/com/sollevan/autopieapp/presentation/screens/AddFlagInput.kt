/*
 * Builds an input entry from a flag extra and passes it to addToExtraInputs. The entry's value is
 * the flag default when the box is checked, otherwise an empty string.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState

import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput

internal fun addFlagInput(
    flag: CommandExtra,
    isChecked: MutableState<Boolean>,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) {
    addToExtraInputs(
        commandExtraInputs,
        CommandExtraInput(
            flag.name,
            flag.default,
            if (isChecked.value) flag.default else "",
            flag.type,
            flag.defaultBoolean,
            flag.id,
            flag.description
        )
    )
}

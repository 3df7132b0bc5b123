/*
 * Keeps a text field and the list of extra inputs in step: each change updates the field and
 * records a fresh CommandExtraInput for the extra.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput

/**
 * Shows input in the field and records it for the extra; value keeps the extra's default and
 * originalValue carries the typed text.
 */
fun updateTextInput(
    textValue: MutableState<String>,
    extra: CommandExtra,
    commandExtraInputs: MutableState<List<CommandExtraInput>>,
    input: String
) {
    textValue.value = input
    // Each keystroke builds a new entry keyed by the extra's name, with type, id, description and
    // defaults copied from the extra; addToExtraInputs decides how it joins earlier entries.
    addToExtraInputs(
        commandExtraInputs,
        CommandExtraInput(
            key = extra.name,
            value = extra.default,
            originalValue = input,
            type = extra.type,
            defaultBoolean = extra.defaultBoolean,
            id = extra.id,
            description = extra.description
        )
    )
}

/*
 * Builds a password field's change callback, which forwards each new string to updateTextInput
 * with the text state, the extra and the input list.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput

/**
 * The trailing Unit makes the returned lambda (String) -> Unit whatever updateTextInput returns.
 */
fun passwordInputUpdater(
    textValue: MutableState<String>,
    extra: CommandExtra,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) = { input: String ->
    updateTextInput(
        textValue = textValue,
        extra = extra,
        commandExtraInputs = commandExtraInputs,
        input = input
    )
    Unit
}

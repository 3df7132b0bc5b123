/*
 * Records a slider extra's current position as a CommandExtraInput and passes it to
 * addToExtraInputs with the shared input list, copying the other fields from the CommandExtra.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.material3.SliderState
import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.presentation.elements.toSliderValue

fun addSliderInput(
    extra: CommandExtra,
    sliderState: SliderState,
    isIntegerSlider: Boolean,
    commandExtraInputs: MutableState<List<CommandExtraInput>>
) {
    // The slider position goes through toSliderValue, with isIntegerSlider choosing its form,
    // while value still holds the extra's default.
    addToExtraInputs(
        commandExtraInputs, CommandExtraInput(
            key = extra.name,
            value = extra.default,
            originalValue = toSliderValue(sliderState.value, isIntegerSlider),
            type = extra.type,
            defaultBoolean = extra.defaultBoolean,
            id = extra.id,
            description = extra.description
        )
    )
}

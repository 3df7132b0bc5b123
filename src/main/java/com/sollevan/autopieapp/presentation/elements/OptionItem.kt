/*
 * Describes one selectable option as data: a label, a click handler and optional styling
 * overrides.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.ui.graphics.Color

data class OptionItem(
    val text: String,
    val summary: String? = null,
    val onClick: (String) -> Unit,
    val enabled: Boolean = true,
    val containerColor: Color? = null,
    val contentColor: Color? = null
)

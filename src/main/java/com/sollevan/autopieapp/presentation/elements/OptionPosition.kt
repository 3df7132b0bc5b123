/*
 * Marks an option's place in a group, or that it stands alone.
 */
package com.sollevan.autopieapp.presentation.elements

enum class OptionPosition {
    TOP,
    MIDDLE,
    BOTTOM,
    ALONE,
}

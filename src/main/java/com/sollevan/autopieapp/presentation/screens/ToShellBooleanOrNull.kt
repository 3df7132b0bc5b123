package com.sollevan.autopieapp.presentation.screens

/**
 * Normalises a shell value to "true" or "false" (true/1/yes/on, false/0/no/off, any case); null
 * when the value is neither.
 */
fun toShellBooleanOrNull(value: String): String? =
    when (value.trim().lowercase()) {
        "true", "1", "yes", "y", "on" -> "true"
        "false", "0", "no", "n", "off" -> "false"
        else -> null
    }

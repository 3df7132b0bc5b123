package com.sollevan.autopieapp.data

/**
 * One environment variable handed to a command, e.g. INPUT_TEXT or RAND.
 */
data class InputParsedData(
    val name: String,
    val value: String,
)

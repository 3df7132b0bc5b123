package com.sollevan.autopieapp.data

/**
 * The value given for one extra. key is the extra's name (the exported variable), value carries
 * the extra's default and originalValue the user's selection (for a flag: the default when
 * checked, "" when not; for a multi-select: the joined selection). Stored as JSON in the history.
 */
data class CommandExtraInput(
    val key: String = "",
    val value: String = "",
    val originalValue: String = "",
    val type: String = "",
    val defaultBoolean: Boolean = true,
    val id: String = "",
    val description: String = "",
)

/**
 * Turns a stored history input back into an input for a new run. Gson may leave nulls in old rows,
 * so each field is made non-null.
 */
@Suppress("USELESS_ELVIS", "UNNECESSARY_SAFE_CALL")
fun CommandExtraInput.toInputs(): CommandExtraInput = CommandExtraInput(
    key = key ?: "",
    value = value ?: "",
    originalValue = originalValue ?: value ?: "",
    type = type ?: "",
    defaultBoolean = defaultBoolean,
    id = id ?: "",
    description = description ?: "",
)

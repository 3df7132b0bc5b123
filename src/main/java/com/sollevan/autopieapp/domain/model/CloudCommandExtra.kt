/*
 * Holds one extra parameter of a cloud command, and can be serialized with kotlinx.serialization.
 */
package com.sollevan.autopieapp.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so input without those keys still decodes.
 */
@Serializable
data class CloudCommandExtra(
    val id: String,
    val name: String = "",
    val type: String = "",
    val default: String = "",
    val description: String = "",
    val defaultBoolean: Boolean = true,
    val selectableOptions: List<String> = emptyList(),
)

/*
 * Serializable holder for CloudCommandModel items with kind, cursor and hasNext; every field is
 * required when decoding.
 */
package com.sollevan.autopieapp.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudCommandsListDto(
    val kind: String,
    val items: List<CloudCommandModel>,
    val cursor: String,
    val hasNext: Boolean
)

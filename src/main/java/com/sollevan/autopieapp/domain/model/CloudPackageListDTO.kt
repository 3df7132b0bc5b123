/*
 * Serializable holder for CloudPackageModel items with kind, cursor and hasNext; every field is
 * required when decoding.
 */
package com.sollevan.autopieapp.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudPackageListDTO(
    val kind: String,
    val items: List<CloudPackageModel>,
    val cursor: String,
    val hasNext: Boolean
)

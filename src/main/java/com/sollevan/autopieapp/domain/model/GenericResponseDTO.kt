package com.sollevan.autopieapp.domain.model

import kotlinx.serialization.Serializable

/**
 * The backend's JSON envelope: the payload in [data], plus the status and an optional message. Every
 * field has a default, so an envelope without data decodes with data = null.
 */
@Serializable
data class GenericResponseDTO<T>(
    val success: Boolean = true,
    val status: Int = 200,
    val message: String? = null,
    val data: T? = null,
)

package com.sollevan.autopieapp.domain.model

import kotlinx.serialization.Serializable

/**
 * A package of the backend's package list. Every property has a default, so absent keys decode;
 * description is markdown.
 */
@Serializable
data class CloudPackageModel(
    val id: String = "",
    val name: String = "",
    val version: String = "",
    val summary: String = "",
    val description: String? = null,
    val tags: List<String> = listOf(),
    val homepage: String? = null,
)

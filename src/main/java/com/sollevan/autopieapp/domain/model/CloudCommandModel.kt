/*
 * Holds one cloud command as a serializable value, implementing CloudCommandInterface's fields and
 * adding catalog metadata such as namespace, status, tags and timestamps.
 */
package com.sollevan.autopieapp.domain.model

import com.sollevan.autopieapp.data.CommandType
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input missing any key: an
 * absent type becomes SHARE, absent extrasRequired false, and absent extras, addedAt or updatedAt
 * null.
 */
@Serializable
data class CloudCommandModel(
    override val id: String = "",
    override val type: CommandType = CommandType.SHARE,
    override val name: String = "",
    override val directory: String = "",
    override val command: String = "",
    override val packageUniqueName: String = "",
    override val installationScript: String = "",
    override val description: String = "",
    override val extrasRequired: Boolean? = false,
    override val extras: List<CloudCommandExtra>? = null,
    val namespace: String = "",
    val status: String = "",
    val summary: String = "",
    val tags: List<String> = listOf(),
    val version: String = "",
    val addedAt: String? = null,
    val updatedAt: String? = null,
    val commandTemplate: String = "",
) : CloudCommandInterface

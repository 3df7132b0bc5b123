package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.services.GithubApiService
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import java.time.Instant

/**
 * A blank catalog version never signals an update; a blank installed version compares as "0".
 */
internal fun isCloudCommandUpdateAvailable(
    catalogVersion: String,
    installedVersion: String
): Boolean = catalogVersion.isNotBlank() &&
    GithubApiService.compareVersions(catalogVersion, installedVersion.ifBlank { DEFAULT_INSTALLED_VERSION }) > 0

// Commands with updates come first, then the newest, then by name and id.
internal fun sortCloudCommandsForCatalog(
    commands: List<CloudCommandModel>,
    installedVersions: Map<String, String>
): List<CloudCommandModel> {
    // Commands with no installed version never count as having an update.
    fun CloudCommandModel.isUpdateAvailable(): Boolean = installedVersions[id]
        ?.let { installedVersion -> isCloudCommandUpdateAvailable(version, installedVersion) }
        ?: false

    // Descending order puts null timestamps last, so undated commands follow dated ones.
    val comparator = compareByDescending<CloudCommandModel>(CloudCommandModel::isUpdateAvailable)
        .thenByDescending(CloudCommandModel::catalogTimestamp)
        .thenBy { it.name.lowercase() }
        .thenBy(CloudCommandModel::id)

    return commands.sortedWith(comparator)
}

/**
 * Uses updatedAt when it parses as an Instant, otherwise addedAt; null when neither parses.
 */
private fun CloudCommandModel.catalogTimestamp(): Instant? =
    sequenceOf(updatedAt, addedAt)
        .filterNotNull()
        .mapNotNull { timestamp ->
            runCatching { Instant.parse(timestamp) }.getOrNull()
        }
        .firstOrNull()

private const val DEFAULT_INSTALLED_VERSION = "0"

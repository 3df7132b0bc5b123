/*
 * Gathers a cloud command's manifest, readme, changelog and compatibility data: the repository
 * channel stored in preferences selects the command's folder URL, the manifest is fetched from
 * that folder, and the readme and changelog file names it lists are fetched from the same folder.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.preferences.AppPreferences

import timber.log.Timber

class GetCloudCommandDocumentation(
  private val appPreferences: AppPreferences,
  ) {
  operator fun invoke(commandId: String): CloudCommandDocumentation {
    val channel = CommandsRepositoryChannel.fromPreference(
      appPreferences.getStringSync(AppPreferences.COMMANDS_REPOSITORY_CHANNEL),
    )
    val commandFolderUrl = cloudCommandFolderUrl(commandId, channel)
    // Manifest fetch failures are not caught and reach the caller.
    val manifest = fetchCloudCommandText("$commandFolderUrl/manifest.yaml")
    val documentation = cloudManifestDocs(manifest)

    // A readme or changelog that the manifest does not name, or that fails to load, becomes an
    // empty string.
    return CloudCommandDocumentation(
      manifest = manifest,
      readme = documentation.readme?.let { fetchOptionalDocumentation("$commandFolderUrl/$it") }.orEmpty(),
      changelog = documentation.changelog?.let { fetchOptionalDocumentation("$commandFolderUrl/$it") }.orEmpty(),
      compatibility = cloudManifestCompatibility(manifest),
    )
  }

  /**
   * Any fetch failure is logged as a warning and turned into an empty string.
   */
  private fun fetchOptionalDocumentation(url: String): String {
    return runCatching { fetchCloudCommandText(url) }
      .getOrElse { error ->
        Timber.w(error, "Unable to load command documentation: $url")
        ""
      }
  }
}

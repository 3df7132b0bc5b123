/*
 * Pairs a cloud command manifest with an optional installation record.
 */
package com.sollevan.use_case

internal data class ResolvedCloudCommand(
    val manifest: CloudManifestCommand,
    val installation: CloudCommandInstallation?,
)

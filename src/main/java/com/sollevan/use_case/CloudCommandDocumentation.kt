package com.sollevan.use_case

import com.sollevan.autopieapp.domain.model.CloudCommandCompatibility

/**
 * A catalog command's manifest text, its README and CHANGELOG (markdown, "" when absent) and its app
 * version bounds (null when the manifest sets none).
 */
data class CloudCommandDocumentation(
    val manifest: String,
    val readme: String,
    val changelog: String,
    val compatibility: CloudCommandCompatibility?,
)

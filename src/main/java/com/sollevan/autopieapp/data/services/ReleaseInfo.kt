/*
 * Holds a release's tag, name, publication string and its Asset list.
 */
package com.sollevan.autopieapp.data.services

data class ReleaseInfo(
    val tag_name: String,
    val name: String,
    val published_at: String,
    val assets: List<Asset>,
)

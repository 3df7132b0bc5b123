/*
 * Holds an asset's name and download URL as two immutable strings.
 */
package com.sollevan.autopieapp.data.services

data class Asset (
    val name : String,
    val browser_download_url: String
)

package com.sollevan.autopieapp.data.apiService

/**
 * Base URLs of the app backend API and of the command catalog repository.
 *
 * The Java system property [SERVER_URL_PROPERTY] (e.g. "http://127.0.0.1:8765") points both at one
 * server: the API at "<url>/api", the catalog at "<url>/catalog". Without it the defaults below apply.
 */
object AutoPieServerUrls {

    const val SERVER_URL_PROPERTY = "autopie.server.url"

    const val DEFAULT_API_BASE_URL = "https://api.autopie.example/v1"
    const val DEFAULT_CATALOG_BASE_URL = "https://catalog.autopie.example"

    // Read on every call, so a property set after start still applies.
    private fun serverOverride(): String? =
        System.getProperty(SERVER_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun apiBaseUrl(): String = serverOverride()?.let { "$it/api" } ?: DEFAULT_API_BASE_URL

    fun catalogBaseUrl(): String = serverOverride()?.let { "$it/catalog" } ?: DEFAULT_CATALOG_BASE_URL
}

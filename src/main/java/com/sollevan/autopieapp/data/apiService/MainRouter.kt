package com.sollevan.autopieapp.data.apiService

import com.sollevan.autopieapp.domain.model.FileUploadGenericDto

import java.net.URI

/**
 * The backend endpoints. Every one is a GET against [AutoPieServerUrls.apiBaseUrl] without a token; the
 * query and cursor travel as query parameters.
 */
sealed class MainRouter : BaseRouter {

    private val baseUrl: String get() = AutoPieServerUrls.apiBaseUrl()

    override val host: String get() = URI(baseUrl).host.orEmpty()
    override val scheme: String get() = URI(baseUrl).scheme.orEmpty()
    override val method: String get() = "GET"
    override val url: String get() = baseUrl + path
    override val httpBody: Any? get() = null
    override val fileData: FileUploadGenericDto? get() = null
    override val token: String get() = ""

    // Commands whose id, name, summary or tags contain the query.
    data class SearchCloudCommands(val query: String) : MainRouter() {
        override val path: String get() = "/commands/search"
        override val parameters: List<Pair<String, String>> get() = listOf("query" to query)
    }

    // One page of the command list; an empty cursor asks for the first page.
    data class GetMoreCloudCommandsList(val cursor: String) : MainRouter() {
        override val path: String get() = "/commands"
        override val parameters: List<Pair<String, String>> get() = listOf("cursor" to cursor)
    }

    // One page of the packages matching the query; an empty cursor asks for the first page.
    data class GetMorePackages(val query: String, val cursor: String) : MainRouter() {
        override val path: String get() = "/packages"
        override val parameters: List<Pair<String, String>> get() = listOf("query" to query, "cursor" to cursor)
    }
}

package com.sollevan.autopieapp.data.apiService

import com.sollevan.autopieapp.domain.model.FileUploadGenericDto

import kotlin.Pair

interface BaseRouter {
    val host: String
    val scheme: String
    val method: String
    val path: String
    val url: String
    /**
     * A list of pairs rather than a map, so one key may repeat.
     */
    val parameters: List<Pair<String, String>>
    val httpBody: Any?
    val fileData: FileUploadGenericDto?

    // An empty token sends no Authorization header.
    val token: String

    // The upload's file name, without the ".jpg" the form part adds.
    val fileName: String get() = fileData?.fileName.orEmpty()
}

/*
 * Defines a holder for a Ktor HttpClient with a response check that reports failures as
 * RequestError subclasses.
 */
package com.sollevan.autopieapp.data.apiService

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse

interface HTTPClientService {
    val client: HttpClient

    @Throws(
        RequestError.BadRequest::class,
        RequestError.Conflict::class,
        RequestError.Forbidden::class,
        RequestError.PageNotFound::class,
        RequestError.Timeout::class,
        RequestError.Unauthorized::class,
        RequestError.UnknownClientError::class,
        RequestError.UnknownServerError::class
    )
    fun handleResponse(response: HttpResponse)
}

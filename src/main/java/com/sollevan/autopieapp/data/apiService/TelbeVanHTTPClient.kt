/*
 * Supplies the Ktor client and turns error statuses into RequestError exceptions, which
 * sendRequest relies on by calling handleResponse before reading any body.
 */
package com.sollevan.autopieapp.data.apiService

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse

import timber.log.Timber

/**
 * The app's HTTP client: the Ktor CIO client that [Ktor] builds, plus the status check every request runs
 * before its body is read.
 */
class TelbeVanHTTPClient : HTTPClientService {

    /**
     * Ktor() is constructed once per instance.
     */
    override val client: HttpClient = Ktor().client

    // 2xx and 3xx pass; each error status maps to its RequestError.
    override fun handleResponse(response: HttpResponse) {
        val status = response.status.value
        if (status < 400) return
        Timber.w("HTTP $status for ${response.call.request.url}")
        // Exact codes are tried first: 429 matches none and falls to UnknownClientError, while 500
        // or 503 reach UnknownServerError.
        throw when (status) {
            400 -> RequestError.BadRequest
            401 -> RequestError.Unauthorized
            403 -> RequestError.Forbidden
            404 -> RequestError.PageNotFound
            408 -> RequestError.Timeout
            409 -> RequestError.Conflict
            in 400..499 -> RequestError.UnknownClientError
            else -> RequestError.UnknownServerError
        }
    }
}

/*
 * A closed set of request failures, each a single shared object with a fixed message, so callers
 * can match them with an exhaustive when and compare them by identity.
 */
package com.sollevan.autopieapp.data.apiService

/**
 * Failures of a backend request. The HTTP ones come from [HTTPClientService.handleResponse]; Decode means
 * the body could not be turned into the expected type.
 */
sealed class RequestError(message: String) : Exception(message) {
    object BadRequest : RequestError("Bad request")
    object Unauthorized : RequestError("Unauthorized")
    object Forbidden : RequestError("Forbidden")
    object PageNotFound : RequestError("Page not found")
    object Timeout : RequestError("Request timed out")
    object Conflict : RequestError("Conflict")
    object UnknownClientError : RequestError("Client error")
    /**
     * Any status of 500 or above lands here.
     */
    object UnknownServerError : RequestError("Server error")
    object Decode : RequestError("The response could not be decoded")
}

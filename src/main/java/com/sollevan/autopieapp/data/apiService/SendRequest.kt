/*
 * Builds and sends one Ktor request from a BaseRouter, either as a multipart upload or as a plain
 * request, then checks the status through the HTTPClientService before decoding the body. The
 * function is inline with a reified T, so T is still known at runtime, which body<T>() needs to
 * pick the type to decode into.
 */
package com.sollevan.autopieapp.data.apiService

import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import timber.log.Timber

/**
 * Sends the request [router] describes and decodes the body as [T]. Same dispatch as
 * ApiServiceImpl.doRequest: the method string must match exactly (anything else goes out as GET), a POST
 * with file data is a multipart upload, the token is sent only when longer than 15 characters, and
 * [HTTPClientService.handleResponse] runs before the body is read.
 */
suspend inline fun <reified T> HTTPClientService.sendRequest(router: BaseRouter): T {
    Timber.d("ENDPOINT: ${router.url} METHOD: ${router.method} QUERY: ${router.parameters}")
    // Only a POST with non-null fileData takes the upload path; a PATCH with fileData, for
    // example, goes out as a plain request.
    val response: HttpResponse = if (router.method == "POST" && router.fileData != null) {
        // This path uses router.url as it stands; getUrlBuilder is not applied here.
        client.submitFormWithBinaryData(
            url = router.url,
            formData = formData { router.formDataBlock(this) }
        ) {
            if (router.token.length > 15) {
                header(HttpHeaders.Authorization, router.token)
            }
        }
    } else {
        client.request {
            url(router.url)
            method = when (router.method) {
                "GET" -> HttpMethod.Get
                "POST" -> HttpMethod.Post
                "PATCH" -> HttpMethod.Patch
                "DELETE" -> HttpMethod.Delete
                else -> {
                    Timber.e("ILLEGAL STATE: ELSE IN HTTP_REQUEST")
                    HttpMethod.Get
                }
            }
            // Only POST and PATCH carry the JSON body.
            if (method == HttpMethod.Post || method == HttpMethod.Patch) {
                contentType(ContentType.Application.Json)
                setBody(router.httpBody)
            }
            // Runs after url(router.url), so getUrlBuilder works on a builder that already holds
            // that address.
            url { router.getUrlBuilder(this) }
            if (router.token.length > 15) {
                header(HttpHeaders.Authorization, router.token)
            }
        }
    }
    // With TelbeVanHTTPClient this throws a RequestError for any status of 400 or more, so
    // body<T>() only runs on 2xx and 3xx answers.
    handleResponse(response)
    return response.body<T>()
}

package com.sollevan.autopieapp.data.apiService

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder

// Each URL builder copies the router's query parameters onto the request URL; a key may repeat.
fun BaseRouter.getUrlBuilder(builder: URLBuilder) = appendParameters(builder)

fun BaseRouter.postUrlBuilder(builder: URLBuilder) = appendParameters(builder)

fun BaseRouter.patchUrlBuilder(builder: URLBuilder) = appendParameters(builder)

fun BaseRouter.deleteUrlBuilder(builder: URLBuilder) = appendParameters(builder)

fun BaseRouter.fallbackUrlBuilder(builder: URLBuilder) = appendParameters(builder)

private fun BaseRouter.appendParameters(builder: URLBuilder) {
    parameters.forEach { (key, value) -> builder.parameters.append(key, value) }
}

/**
 * The multipart body of an upload: one part named "file", typed image/jpg, sent as "<fileName>.jpg".
 * Without file data nothing is appended.
 */
fun BaseRouter.formDataBlock(builder: FormBuilder) {
    val upload = fileData ?: return
    builder.append("file", upload.bytes, Headers.build {
        append(HttpHeaders.ContentType, "image/jpg")
        append(HttpHeaders.ContentDisposition, "filename=\"${fileName}.jpg\"")
    })
}

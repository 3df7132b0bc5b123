/*
 * Builds a Ktor HttpClient on the CIO engine whose default request sends the AutoPie User-Agent
 * over HTTPS, and which encodes and decodes JSON bodies with kotlinx.serialization.
 */
package com.sollevan.autopieapp.data.apiService

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

class Ktor {
    val client = HttpClient(CIO) {
        defaultRequest {
            headers.append(HttpHeaders.UserAgent, AutoPieUserAgent.value)
            url {
                protocol = URLProtocol.HTTPS
            }
        }
        install(ContentNegotiation) {
            json(Json { // this returns the JSON serializer
                prettyPrint = true
                // With ignoreUnknownKeys, a response field that the target class lacks is skipped
                // instead of failing decoding.
                ignoreUnknownKeys = true
                isLenient = false
            })

        }
    }
}

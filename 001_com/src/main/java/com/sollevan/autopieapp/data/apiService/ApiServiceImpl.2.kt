package com.sollevan.autopieapp.data.apiService

import com.sollevan.autopieapp.domain.model.CloudCommandsListDto
import com.sollevan.autopieapp.domain.model.GenericResponseDTO

import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import timber.log.Timber

class ApiServiceImpl: ApiService {

    private lateinit var client : HTTPClientService

    /**
     * Cold flow: the request runs only when the flow is collected, and each collection sends it
     * again. It emits exactly one value or throws to the collector.
     */
    override suspend fun searchCloudCommands(query: String): Flow<GenericResponseDTO<CloudCommandsListDto>> = flow {

        val router: BaseRouter = MainRouter.SearchCloudCommands(query)

        val result: GenericResponseDTO<CloudCommandsListDto> = try {

            Timber.d(
                "ENDPOINT: ${router.url} METHOD: ${router.method} QUERY: ${router.parameters}",
            )
            // The method string must match exactly, so "get" in lower case falls through to the
            // else branch.
            when (router.method) {
                "GET" -> {
                    Timber.d(router.toString())
                    val response: HttpResponse = client.client.get {
                        url(router.url)
                        // copy the router's query parameters onto the request URL
                        url {
                            router.parameters?.forEach { (key, value) -> parameters.append(key, value.toString()) }
                        }
                        // The Authorization header is sent only for tokens longer than 15
                        // characters. An empty or short token means the request goes out with no
                        // auth header. The same check repeats in every branch.
                        if(router.token.length > 15){
                            header(HttpHeaders.Authorization, router.token)
                        }
                    }
                    // handleResponse runs before the body is read or decoded.
                    client.handleResponse(response)
                    Timber.d("RESPONSE: ${response.bodyAsText()}")
                    Timber.d("HEADERS: ${response.headers["Cache-Control"]}")
                    response.body<GenericResponseDTO<CloudCommandsListDto>>()
                }

                "POST" -> {

                    // A null fileData selects a JSON body. Otherwise the multipart path below
                    // ignores httpBody and the router's query parameters.
                    if (router.fileData == null) {

                        val response: HttpResponse = client.client.post {
                            url(router.url)
                            contentType(ContentType.Application.Json)

                            setBody(router.httpBody)

                            url {
                                router.parameters?.forEach { (key, value) -> parameters.append(key, value.toString()) }
                            }
                            if(router.token.length> 15) {
                                header(HttpHeaders.Authorization, router.token)
                            }
                        }
                        client.handleResponse(response)
                        Timber.d("RESPONSE: ${response.bodyAsText()}")
                        response.body<GenericResponseDTO<CloudCommandsListDto>>()
                    } else {
                        val formData = formData {
                            // The part is always named "file" with type image/jpg. ".jpg" is
                            // appended to fileName, so a fileName of "photo" is sent as
                            // filename="photo.jpg".
                            append("file", router.fileData!!, Headers.build {
                                append(HttpHeaders.ContentType, "image/jpg")
                                append(HttpHeaders.ContentDisposition, "filename=\"${router.fileName}.jpg\"")
                            })
                        }
                        val response: HttpResponse = client.client.submitFormWithBinaryData(
                            formData
                        ) {
                            url(router.url)
                            if(router.token.length> 15) {
                                header(HttpHeaders.Authorization, router.token)
                            }
                            onUpload { bytesSentTotal, contentLength ->
                                Timber.d("UPLOAD: $bytesSentTotal / $contentLength")
                            }
                        }
                        client.handleResponse(response)
                        Timber.d("RESPONSE: ${response.bodyAsText()}")
                        response.body<GenericResponseDTO<CloudCommandsListDto>>()
                    }
                }
                "PATCH" ->{
                    Timber.d("PATCH METHOD")
                    Timber.d(router.httpBody.toString())

                    val response: HttpResponse = client.client.patch {
                        url(router.url)
                        header(HttpHeaders.ContentType, ContentType.Application.Json)

                        setBody(router.httpBody)

                        url {
                            router.parameters?.forEach { (key, value) -> parameters.append(key, value.toString()) }
                        }
                        if(router.token.length> 15) {
                            header(HttpHeaders.Authorization, router.token)
                        }
                    }
                    client.handleResponse(response)
                    response.body<GenericResponseDTO<CloudCommandsListDto>>()
                }
                "DELETE" -> {
                    Timber.d("DELETE METHOD")
                    val response: HttpResponse = client.client.delete {
                        url(router.url)
                        url {
                            router.parameters?.forEach { (key, value) -> parameters.append(key, value.toString()) }
                        }
                        if (router.token.length > 15) {
                            header(HttpHeaders.Authorization, router.token)
                        }
                    }
                    client.handleResponse(response)
                    response.body<GenericResponseDTO<CloudCommandsListDto>>()
                }

                else -> {
                    Timber.e("ILLEGAL STATE: ELSE IN HTTP_REQUEST")
                    val response: HttpResponse = client.client.get {
                        url(router.url)
                        url {
                            router.parameters?.forEach { (key, value) -> parameters.append(key, value.toString()) }
                        }
                        if(router.token.length > 15){
                            header(HttpHeaders.Authorization, router.token)
                        }
                    }
                    client.handleResponse(response)
                    response.body<GenericResponseDTO<CloudCommandsListDto>>()
                }
            }


        }catch (e: Exception){
            Timber.e("$e")
            // A NoTransformationFoundException means the body could not be turned into the DTO
            // type, and it is reported as RequestError.Decode. Every other exception is rethrown
            // unchanged, so nothing is emitted.
            when(e){
                is NoTransformationFoundException -> {
                    throw RequestError.Decode
                }

                else -> throw e
            }
        }

        // The emit sits outside the try, so exceptions thrown by the collector are not logged or
        // remapped as request errors.
        emit(result)
    }

}

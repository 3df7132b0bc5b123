/*
 * Sends requests to the cloud API through the Ktor client held by HTTPClientService and returns
 * each decoded GenericResponseDTO as a cold Flow that emits once per collection. Each request is
 * described by a BaseRouter value from MainRouter, and its method string picks the HTTP verb. The
 * router also supplies the URL, query parameters, token, JSON body and optional file data. After
 * each call, client.handleResponse runs before the body is decoded. A
 * NoTransformationFoundException becomes RequestError.Decode, and any other exception is logged
 * and rethrown to the collector.
 */
package com.sollevan.autopieapp.data.apiService

import com.sollevan.autopieapp.domain.model.CloudCommandsListDto
import com.sollevan.autopieapp.domain.model.CloudPackageListDTO
import com.sollevan.autopieapp.domain.model.GenericResponseDTO

import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import timber.log.Timber

/**
 * Only client is used by the requests below; the cloud-command calls build their requests directly
 * on client.client, while getMorePackages delegates to client.sendRequest.
 */
class ApiServiceImpl(
    private val client: HTTPClientService,
    // Koin passes only the client; no request reads the token store yet.
    private val applicationStorage: SecurePreferenceService? = null,
) : ApiService {


    // Requests the cloud commands that follow the given cursor and emits the decoded response.
    override suspend fun getMoreCloudCommandsList(cursor: String): Flow<GenericResponseDTO<CloudCommandsListDto>> =
        flow {
            // Nothing is sent until the flow is collected, and each new collection sends the
            // request again; doRequest is inline and reified, so T is fixed as
            // CloudCommandsListDto by this function's return type.
            return@flow emit(doRequest(MainRouter.GetMoreCloudCommandsList(cursor)))
        }

    /**
     * Repeats the verb dispatch of doRequest inline rather than calling it, with two differences:
     * router.parameters are copied straight onto the URL instead of going through the per-verb
     * builder hooks, and the multipart branch builds a fixed JPEG part from fileData itself.
     */
    override suspend fun searchCloudCommands(query: String): Flow<GenericResponseDTO<CloudCommandsListDto>> = flow {

        val router: BaseRouter = MainRouter.SearchCloudCommands(query)

        val result: GenericResponseDTO<CloudCommandsListDto> = try {

            Timber.d(
                "ENDPOINT: ${router.url} METHOD: ${router.method} QUERY: ${router.parameters}",
            )
            // The method string is matched exactly, so a value that is not one of the four
            // upper-case verbs falls through to the GET request in the else branch.
            when (router.method) {
                "GET" -> {
                    Timber.d(router.toString())
                    val response: HttpResponse = client.client.get {
                        url(router.url)
                        // copy the router's query parameters onto the request URL
                        url {
                            router.parameters.forEach { (key, value) -> parameters.append(key, value) }
                        }
                        // The Authorization header is sent only when the token is longer than 15
                        // characters, so an empty token, or one of 15 characters or fewer, sends
                        // the request without it.
                        if(router.token.length > 15){
                            header(HttpHeaders.Authorization, router.token)
                        }
                    }
                    // Runs before the body is logged or decoded, so whatever check handleResponse
                    // makes on the response comes first.
                    client.handleResponse(response)
                    Timber.d("RESPONSE: ${response.bodyAsText()}")
                    Timber.d("HEADERS: ${response.headers["Cache-Control"]}")
                    response.body<GenericResponseDTO<CloudCommandsListDto>>()
                }

                "POST" -> {

                    // A null fileData selects a JSON body, and any non-null value switches to a
                    // multipart upload with no JSON body at all.
                    if (router.fileData == null) {

                        val response: HttpResponse = client.client.post {
                            url(router.url)
                            contentType(ContentType.Application.Json)

                            setBody(router.httpBody)

                            url {
                                router.parameters.forEach { (key, value) -> parameters.append(key, value) }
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
                            // The single part is always named "file" and typed image/jpg, and
                            // ".jpg" is appended to fileName, so a fileName of "avatar" is sent as
                            // filename="avatar.jpg".
                            append("file", router.fileData!!.bytes, Headers.build {
                                append(HttpHeaders.ContentType, "image/jpg")
                                append(HttpHeaders.ContentDisposition, "filename=\"${router.fileName}.jpg\"")
                            })
                        }
                        // The URL is set only inside the block, and router.parameters are not
                        // added on this multipart path.
                        val response: HttpResponse = client.client.submitFormWithBinaryData(
                            formData
                        ) {
                            url(router.url)
                            if(router.token.length> 15) {
                                header(HttpHeaders.Authorization, router.token)
                            }
                            // Logs progress as bytes sent against the total length, for example
                            // "UPLOAD: 4096 / 20480" partway through a 20480-byte upload.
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
                        // Content-Type is set as a raw header here, whereas POST uses
                        // contentType(); both name application/json.
                        header(HttpHeaders.ContentType, ContentType.Application.Json)

                        setBody(router.httpBody)

                        url {
                            router.parameters.forEach { (key, value) -> parameters.append(key, value) }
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
                            router.parameters.forEach { (key, value) -> parameters.append(key, value) }
                        }
                        if (router.token.length > 15) {
                            header(HttpHeaders.Authorization, router.token)
                        }
                    }
                    client.handleResponse(response)
                    response.body<GenericResponseDTO<CloudCommandsListDto>>()
                }

                else -> {
                    // Logged at error level, but the request still goes out as a GET with the same
                    // parameters and token rule, so an unknown method string gives a normal
                    // response.
                    Timber.e("ILLEGAL STATE: ELSE IN HTTP_REQUEST")
                    val response: HttpResponse = client.client.get {
                        url(router.url)
                        url {
                            router.parameters.forEach { (key, value) -> parameters.append(key, value) }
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
            // body<T>() throws NoTransformationFoundException when no installed converter can turn
            // the response into the requested type, and that case is reported to collectors as
            // RequestError.Decode.
            when(e){
                is NoTransformationFoundException -> {
                    throw RequestError.Decode
                }

                else -> throw e
            }
        }

        // emit sits outside the try, so an exception thrown by the downstream collector is neither
        // logged nor mapped by the catch above.
        emit(result)
    }

    override suspend fun getMorePackages(query: String, cursor: String): Flow<GenericResponseDTO<CloudPackageListDTO>> = flow {
        try {
            // Here emit is inside the try, so an exception from the collector is logged and passes
            // through the same mapping as a request failure. The decoded type comes from the
            // flow's declared CloudPackageListDTO element.
            emit(client.sendRequest(router = MainRouter.GetMorePackages(query, cursor)))
        } catch (cause: Exception) {
        Timber.e(cause.toString())

            when(cause){
                is NoTransformationFoundException -> throw RequestError.Decode
                else -> throw cause
            }
        }
    }


    /**
     * Sends the request described by [endpoint] with the HTTP method it names.
     *
     * @return the response body decoded as [GenericResponseDTO]
     * */
    private suspend inline fun <reified T> doRequest(endpoint: BaseRouter): GenericResponseDTO<T> =
        try {

            // Unlike searchCloudCommands, every branch below passes the URL builder to a hook on
            // the endpoint (getUrlBuilder, postUrlBuilder and so on), so each router decides per
            // verb how its query is applied.
            Timber.d("ENDPOINT: ${endpoint.url} METHOD: ${endpoint.method} QUERY: ${endpoint.parameters}")


            when (endpoint.method) {
                "GET" -> {
                    Timber.d(endpoint.toString())
                    val httpResponse = client.client.get {
                        url(endpoint.url)
                        url {
                            endpoint.getUrlBuilder(this)
                        }
                        // Same header rule as elsewhere: the token must be longer than 15
                        // characters to be sent as Authorization.
                        if (endpoint.token.length > 15) {
                            header(HttpHeaders.Authorization, endpoint.token)
                        }
                    }
                    client.handleResponse(httpResponse)
                    // The body text is read once for the log line before being decoded to
                    // GenericResponseDTO<T>.
                    val responseText: String = httpResponse.bodyAsText()
                    Timber.d("RESPONSE: $responseText")
                    Timber.d("HEADERS: ${httpResponse.headers["Cache-Control"]}")
                    // Because doRequest is inline, this return exits doRequest with the decoded
                    // value; every branch of the when ends in such a return.
                    return httpResponse.body<GenericResponseDTO<T>>()
                }
                "POST" -> {
                    if (endpoint.fileData == null) {
                        val httpResponse = client.client.post {
                            url(endpoint.url)
                            contentType(ContentType.Application.Json)
                            setBody(endpoint.httpBody)
                            url {
                                // The JSON body comes from httpBody while the query part is left
                                // to postUrlBuilder, so a POST can carry both.
                                endpoint.postUrlBuilder(this)
                            }
                            if (endpoint.token.length > 15) {
                                header(HttpHeaders.Authorization, endpoint.token)
                            }
                        }
                        client.handleResponse(httpResponse)
                        val responseText: String = httpResponse.bodyAsText()
                        Timber.d("RESPONSE: $responseText")
                        return httpResponse.body<GenericResponseDTO<T>>()
                    } else {
                        // The URL is passed as an argument here, and the form parts come entirely
                        // from endpoint.formDataBlock, so the endpoint, not this method, decides
                        // the part names, types and file names.
                        val httpResponse = client.client.submitFormWithBinaryData(
                            url = endpoint.url,
                            formData = formData {
                                endpoint.formDataBlock(this)

                            }
                        ) {
                            if (endpoint.token.length > 15) {
                                header(HttpHeaders.Authorization, endpoint.token)
                            }
                            // The progress callback is registered but does nothing with the byte
                            // counts.
                            onUpload { _, _ ->
                            }
                        }
                        client.handleResponse(httpResponse)
                        val responseText: String = httpResponse.bodyAsText()
                        Timber.d("RESPONSE: $responseText")
                        return httpResponse.body<GenericResponseDTO<T>>()
                    }
                }
                "PATCH" -> {
                    Timber.d("PATCH METHOD")
                    Timber.d(endpoint.httpBody.toString())
                    val httpResponse = client.client.patch {
                        url(endpoint.url)
                        header(HttpHeaders.ContentType, ContentType.Application.Json)
                        setBody(endpoint.httpBody)
                        url {
                            endpoint.patchUrlBuilder(this)
                        }
                        if (endpoint.token.length > 15) {
                            header(HttpHeaders.Authorization, endpoint.token)
                        }
                    }
                    client.handleResponse(httpResponse)
                    // PATCH and DELETE decode without logging the body text first, unlike GET and
                    // POST.
                    return httpResponse.body<GenericResponseDTO<T>>()
                }
                "DELETE" -> {
                    Timber.d("DELETE METHOD")
                    val httpResponse = client.client.delete {
                        url(endpoint.url)
                        url {
                            endpoint.deleteUrlBuilder(this)
                        }
                        if (endpoint.token.length > 15) {
                            header(HttpHeaders.Authorization, endpoint.token)
                        }
                    }
                    client.handleResponse(httpResponse)
                    return httpResponse.body<GenericResponseDTO<T>>()
                }
                else -> {
                    Timber.e("ILLEGAL STATE: ELSE IN HTTP_REQUEST")
                    val httpResponse = client.client.get {
                        url(endpoint.url)
                        url {
                            // The fallback GET uses its own fallbackUrlBuilder hook rather than
                            // getUrlBuilder, so an unknown method string can build a different
                            // query from a real GET.
                            endpoint.fallbackUrlBuilder(this)
                        }
                        if (endpoint.token.length > 15) {
                            header(HttpHeaders.Authorization, endpoint.token)
                        }
                    }
                    client.handleResponse(httpResponse)
                    return httpResponse.body<GenericResponseDTO<T>>()
                }
            }

        } catch (e: Exception) {
            // Every failure is logged first, then a decoding failure is mapped to
            // RequestError.Decode and any other exception is rethrown unchanged.
            Timber.e(e.toString())
            if (e is NoTransformationFoundException){
                throw RequestError.Decode
            }
            else {
                throw e
            }
        }


}

package com.sollevan.autopieapp.data.apiService

import com.sollevan.autopieapp.domain.model.CloudPackageListDTO
import com.sollevan.autopieapp.domain.model.GenericResponseDTO
import io.ktor.client.call.NoTransformationFoundException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

class ApiServiceImpl(
    private val applicationStorage: SecurePreferenceService,
) : ApiService {

    private lateinit var client: HTTPClientService

    /**
     * The flow is cold, so each collection sends one request and emits its single response.
     */
    override suspend fun getMorePackages(query: String, cursor: String): Flow<GenericResponseDTO<CloudPackageListDTO>> = flow {
        try {
            val response: GenericResponseDTO<CloudPackageListDTO> =
                client.sendRequest(router = MainRouter.GetMorePackages(query, cursor))
            emit(response)
        } catch (cause: Exception) {
        Timber.e(cause.toString())

            // A body Ktor can't convert to the DTO surfaces as RequestError.Decode; other errors
            // are rethrown unchanged.
            when(cause){
                is NoTransformationFoundException -> throw RequestError.Decode
                else -> throw cause
            }
        }
    }

}

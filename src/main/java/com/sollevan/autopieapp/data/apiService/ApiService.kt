package com.sollevan.autopieapp.data.apiService

import com.sollevan.autopieapp.domain.model.CloudCommandsListDto
import com.sollevan.autopieapp.domain.model.CloudPackageListDTO
import com.sollevan.autopieapp.domain.model.GenericResponseDTO

import kotlinx.coroutines.flow.Flow

/**
 * The app backend's calls. Each returns a cold flow that emits one decoded response per collection.
 */
interface ApiService {

    // The cloud commands page that follows [cursor] ("" for the first page).
    suspend fun getMoreCloudCommandsList(cursor: String): Flow<GenericResponseDTO<CloudCommandsListDto>>

    // Cloud commands matching [query].
    suspend fun searchCloudCommands(query: String): Flow<GenericResponseDTO<CloudCommandsListDto>>

    // The packages page matching [query] that follows [cursor] ("" for the first page).
    suspend fun getMorePackages(query: String, cursor: String): Flow<GenericResponseDTO<CloudPackageListDTO>>
}

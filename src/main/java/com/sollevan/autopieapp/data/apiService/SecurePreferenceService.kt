package com.sollevan.autopieapp.data.apiService

/**
 * Storage for the API token that routers send as Authorization. No request reads it yet: the routers send
 * no token, so ApiServiceImpl takes it as an optional collaborator.
 */
interface SecurePreferenceService

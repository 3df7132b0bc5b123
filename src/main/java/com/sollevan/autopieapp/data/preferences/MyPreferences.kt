/*
 * Declares typed reads and writes over DataStore preference keys. Each getter comes as a Flow and
 * as a Sync variant that returns one value directly, and the Boolean getters also have overloads
 * that take an explicit default.
 */
package com.sollevan.autopieapp.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow

interface MyPreferences {

    fun getBool(key: Preferences.Key<Boolean>): Flow<Boolean>
    fun getBoolSync(key: Preferences.Key<Boolean>): Boolean

    fun getBool(key: Preferences.Key<Boolean>, defaultValue: Boolean): Flow<Boolean>
    fun getBoolSync(key: Preferences.Key<Boolean>, defaultValue: Boolean): Boolean

    fun getString(key: Preferences.Key<String>): Flow<String>
    fun getStringSync(key: Preferences.Key<String>): String

    /**
     * Writes suspend, so callers must invoke them from a coroutine.
     */
    suspend fun setBool(key: Preferences.Key<Boolean>, value: Boolean)

    suspend fun setString(key: Preferences.Key<String>, value: String)
}

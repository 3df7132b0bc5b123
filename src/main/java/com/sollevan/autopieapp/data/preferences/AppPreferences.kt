/*
 * Reads and writes the app settings in one Preferences DataStore file shared by every
 * AppPreferences in the process. Getters come as Flows that emit only when their own key's value
 * changes, or as Sync versions that block for one read. Setters suspend until the write is stored.
 */
package com.sollevan.autopieapp.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * App settings in a Preferences DataStore. A missing Boolean reads as false and a missing String
 * as "" unless a default is given.
 */
class AppPreferences(context: Context) : MyPreferences {

    private val dataStore: DataStore<Preferences> = dataStoreFor(context.applicationContext)

    /**
     * After catch emits the empty preferences the flow completes, so that collector gets defaults
     * once and no further updates.
     */
    private val data: Flow<Preferences> = dataStore.data.catch { e ->
        // An unreadable file reads as empty settings instead of failing every collector.
        if (e is IOException) {
            Timber.e(e)
            emit(emptyPreferences())
        } else {
            throw e
        }
    }

    override fun getBool(key: Preferences.Key<Boolean>): Flow<Boolean> = getBool(key, false)

    override fun getBoolSync(key: Preferences.Key<Boolean>): Boolean = getBoolSync(key, false)

    /**
     * DataStore emits on every change to the file; map plus distinctUntilChanged keeps only
     * changes of this key, so writing CURRENT_THEME does not re-emit a Boolean flow.
     */
    override fun getBool(key: Preferences.Key<Boolean>, defaultValue: Boolean): Flow<Boolean> =
        data.map { it[key] ?: defaultValue }.distinctUntilChanged()

    /**
     * runBlocking blocks the calling thread until the first stored value is read.
     */
    override fun getBoolSync(key: Preferences.Key<Boolean>, defaultValue: Boolean): Boolean =
        runBlocking { data.first()[key] ?: defaultValue }

    override fun getString(key: Preferences.Key<String>): Flow<String> =
        data.map { it[key] ?: "" }.distinctUntilChanged()

    override fun getStringSync(key: Preferences.Key<String>): String =
        runBlocking { data.first()[key] ?: "" }

    override suspend fun setBool(key: Preferences.Key<Boolean>, value: Boolean) {
        // edit reads, updates and writes atomically, then the data flow emits the new preferences
        // to the getters.
        dataStore.edit { it[key] = value }
    }

    override suspend fun setString(key: Preferences.Key<String>, value: String) {
        dataStore.edit { it[key] = value }
    }

    companion object {
        /**
         * The key strings are the names stored in the file; renaming one makes earlier saved
         * values unreachable, so they read as defaults.
         */
        val COMMANDS_REPOSITORY_CHANNEL = stringPreferencesKey("commands_repository_channel")
        // ThemeMode.preferenceValue
        val CURRENT_THEME = stringPreferencesKey("current_theme")
        val DYNAMIC_COLOR_ENABLED = booleanPreferencesKey("dynamic_color_enabled")
        val HIDE_AUTOMATIC_TAGS = booleanPreferencesKey("hide_automatic_tags")
        val INIT_PACKAGE_COMMANDS_PROMPT_HANDLED = booleanPreferencesKey("init_package_commands_prompt_handled")
        // AutoPieConfigLocation.preferenceValue
        val AUTOPIE_CONFIG_LOCATION = stringPreferencesKey("autopie_config_location")
        val FILE_LOGGING_ENABLED = booleanPreferencesKey("file_logging_enabled")

        private const val DATA_STORE_NAME = "settings"

        // DataStore allows one instance per file in a process, so instances are shared by path.
        private val dataStores = ConcurrentHashMap<String, DataStore<Preferences>>()

        private fun dataStoreFor(context: Context): DataStore<Preferences> {
            val file = context.preferencesDataStoreFile(DATA_STORE_NAME)
            // Keyed by absolute path, so every Context of the app resolves to the same file and
            // gets the one stored instance.
            return dataStores.getOrPut(file.absolutePath) {
                // The scope runs DataStore's file work on IO with a SupervisorJob and is never
                // cancelled, so the instance lasts as long as the process.
                PreferenceDataStoreFactory.create(
                    scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
                    produceFile = { file }
                )
            }
        }
    }
}

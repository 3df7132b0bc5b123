/*
 * Keeps app-wide state for the Termux environment and the command catalog in a Koin-backed
 * singleton. A catalog fetch checks the cached repository.json for freshness, downloads the chosen
 * channel's catalog and checks that it is a JSON object. Only then does it replace the cache
 * through a temporary file.
 */
package com.sollevan.autopieapp.data.services

import android.app.Application
import android.content.Context
import com.google.gson.JsonParser
import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.use_case.cloudCatalogJsonUrl
import com.sollevan.use_case.fetchCloudCommandText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import timber.log.Timber

/**
 * App-wide core: the Termux bootstrap state, the extra packages installed after it, and the
 * cached command catalog (repository.json in filesDir).
 */
object AutoPieCoreService : KoinComponent {

    // Resolved on each use: an object outlives the Koin container it first saw.
    val application: Application get() = get()
    val processManagerService: ProcessManagerService get() = get()
    private val appPreferences: AppPreferences get() = get()

    /** Set when the bootstrap install starts; cleared when waiting for it times out. */
    @Volatile
    var termuxBootstrapTriggered: Boolean = false

    // The cached catalog is refreshed when older than an hour.
    private const val REPOSITORY_MAX_AGE_MILLIS = 3_600_000L

    private const val REPOSITORY_FILE = "repository.json"

    /** The prefix's bash exists. */
    fun isTermuxBootstrapInstalled(context: Context): Boolean =
        File(context.filesDir, "usr/bin/bash").exists()

    /** Installs the extra packages on a background thread. */
    fun installOtherPackages() {
        // Each call starts a new thread, so two calls run the task twice at the same time.
        Thread({ installOtherPackagesTask() }, "installOtherPackages").start()
    }

    fun repositoryJsonFile(): File = File(application.filesDir, REPOSITORY_FILE)

    /**
     * Downloads the catalog of the chosen repository channel into repositoryJsonFile(), unless
     * the cached file is fresh and [force] is false. Returns false when the download or its JSON
     * failed; the cached file then stays as it was.
     */
    suspend fun fetchLatestRepositoryJson(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val file = repositoryJsonFile()
        // A fresh cache returns true at once with no network call.
        if (!force && !isRepositoryFileStale(file, REPOSITORY_MAX_AGE_MILLIS)) {
            return@withContext true
        }
        try {
            // The channel is read from settings on each fetch, so a channel change takes effect on
            // the next forced or stale fetch.
            val channel = CommandsRepositoryChannel.fromPreference(
                appPreferences.getStringSync(AppPreferences.COMMANDS_REPOSITORY_CHANNEL)
            )
            // Malformed text makes parseString throw, which the catch below turns into false.
            val text = fetchCloudCommandText(cloudCatalogJsonUrl(channel))
            // Only a JSON object is kept, so a broken answer never replaces a good cache.
            if (!JsonParser.parseString(text).isJsonObject) {
                Timber.e("Catalog answer is not a JSON object")
                return@withContext false
            }
            file.parentFile?.mkdirs()
            // Writing to a side file first means repository.json is only replaced by complete
            // text.
            val temporary = File(file.parentFile, "$REPOSITORY_FILE.tmp")
            temporary.writeText(text)
            // If the rename fails, the text is written straight into repository.json and the side
            // file removed.
            if (!temporary.renameTo(file)) {
                file.writeText(text)
                temporary.delete()
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "Cannot fetch the command catalog")
            false
        }
    }
}

/**
 * A missing or empty file counts as stale. With maxAgeMillis 3600000, a file modified exactly
 * 3600000 ms ago is stale.
 */
internal fun isRepositoryFileStale(
    repositoryFile: File,
    maxAgeMillis: Long,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    if (!repositoryFile.isFile) return true
    if (repositoryFile.length() == 0L) return true
    // Example with max 3600000: a file modified 3599999 ms before now is fresh; a lastModified
    // later than now gives a negative age, also fresh.
    return nowMillis - repositoryFile.lastModified() >= maxAgeMillis
}

/*
 * Turns the location setting into File paths; the setting is read anew on each call, so a changed
 * location applies to the next file asked for.
 */
package com.sollevan.autopieapp.data.preferences

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Resolves the config folder for the chosen AutoPieConfigLocation and the files in it.
 */
class AutoPieConfigPathProvider(
    private val context: Context,
    private val appPreferences: AppPreferences,
) {

    /**
     * Blocks on a synchronous preference read; an unset or unknown value gives INTERNAL.
     */
    fun currentLocation(): AutoPieConfigLocation =
        AutoPieConfigLocation.fromPreference(
            appPreferences.getStringSync(AppPreferences.AUTOPIE_CONFIG_LOCATION)
        )

    /**
     * The config root for location; the folder is created when missing.
     */
    fun getTelbeVanDirectory(location: AutoPieConfigLocation): File {
        val directory = when (location) {
            AutoPieConfigLocation.INTERNAL -> File(context.filesDir, CONFIG_DIRECTORY)
            // The shared case resolves to Documents/TelbeVan in public external storage.
            AutoPieConfigLocation.SHARED -> File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                CONFIG_DIRECTORY
            )
        }
        // mkdirs also creates missing parents; the File is returned whether or not the call
        // succeeded.
        if (!directory.isDirectory) directory.mkdirs()
        return directory
    }

    /**
     * A file in the config folder of the current location, e.g. "commands.json".
     */
    fun getConfigFile(name: String): File = File(getTelbeVanDirectory(currentLocation()), name)

    /**
     * The file logger's target, in the config folder of the current location.
     */
    fun getLogFile(): File = getConfigFile(LOG_FILE)

    companion object {
        const val CONFIG_DIRECTORY = "TelbeVan"
        const val LOG_FILE = "autopie.log"
    }
}

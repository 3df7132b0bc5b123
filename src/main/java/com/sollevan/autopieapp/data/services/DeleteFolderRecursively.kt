/*
 * Deletes a folder and everything inside it, logging any exception instead of throwing it.
 */
package com.sollevan.autopieapp.data.services

import java.io.File
import timber.log.Timber

suspend fun deleteFolderRecursively(folderPath: String) {
    try {
        File(folderPath).deleteRecursively()
    } catch (e: Exception) {
        Timber.e(e.toString())
    }
}

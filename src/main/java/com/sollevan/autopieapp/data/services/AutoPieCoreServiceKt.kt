@file:JvmName("AutoPieCoreServiceKt")

package com.sollevan.autopieapp.data.services

import java.io.File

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
    return nowMillis - repositoryFile.lastModified() >= maxAgeMillis
}

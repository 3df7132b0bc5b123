package com.sollevan.autopieapp.data.services

import android.content.Context

import kotlinx.coroutines.delay

import timber.log.Timber

suspend fun installOtherPackagesAfterBootstrapTask(context: Context) {
    // Poll once a second, up to 120 times, for the Termux bootstrap to finish.
    repeat(120) {
        if (AutoPieCoreService.isTermuxBootstrapInstalled(context)) {
            AutoPieCoreService.installOtherPackages()
            return
        }
        delay(1000)
    }
    // The flag is cleared only on timeout; on success it stays as it was.
    AutoPieCoreService.termuxBootstrapTriggered = false
    Timber.d("Timed out waiting for Termux bootstrap before installing extra packages")
}

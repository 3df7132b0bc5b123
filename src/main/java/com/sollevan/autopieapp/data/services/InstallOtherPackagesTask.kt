/*
 * Installs httpx and its CLI extras through pip, but only when the Termux bootstrap exists and
 * httpx is absent; any exception is logged, not thrown.
 */
package com.sollevan.autopieapp.data.services

import java.io.File

import timber.log.Timber

fun installOtherPackagesTask() {
    try {
        val usr = File(AutoPieCoreService.application.filesDir, "usr")
        // A bash binary under usr/bin marks the bootstrap as installed.
        val termuxReady = File(usr, "bin/bash").exists()
        if (!termuxReady) {
            Timber.d("Termux bootstrap not installed. Skipping extra package install.")
            return
        }
        if (AutoPieCoreService.processManagerService.commandExists("httpx")) {
            Timber.d("httpx CLI already exists. Skipping extra package install.")
            return
        }
        // Installs the wheel first, then the cli extra.
        AutoPieCoreService.processManagerService.pipInstallPackage("https://packages.example/httpx/dist/httpx-0.28.1-py3-none-any.whl")
        AutoPieCoreService.processManagerService.pipInstallPackage("httpx[cli]")
    } catch (e: Exception) {
        Timber.e(e, "installOtherPackages() failed")
    }
}

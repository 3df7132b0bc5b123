/*
 * Runs the post-bootstrap install task against the application's linked prefix and expects httpx
 * to end up in the pip "installed" list under that prefix's var/lib directory.
 */
package com.sollevan.autopieapp.data.services

import com.sollevan.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallOtherPackagesAfterBootstrapTest {
    @Test
    fun bootstrapInPlaceInstallsHttpxWithPip() {
        // The object keeps the application it first resolved; its prefix is the one used.
        val app = AutoPieCoreService.application
        StandIns.linkPrefix(app)
        runBlocking { installOtherPackagesAfterBootstrapTask(app) }
        val installed = File(app.filesDir, "usr/var/lib/autopie-pip/installed")
        // Polls for up to about ten seconds at 100 ms a step, in case the list is written after
        // the task returns; once httpx is listed, the remaining steps skip their sleep.
        repeat(100) { if (!installed.isFile || "httpx" !in installed.readLines()) Thread.sleep(100) }
        assertTrue(installed.readLines().contains("httpx"))
    }
}

/*
 * Checks that AutoPieDpkgInstaller.ensureInstalled does nothing until the prefix exists. After
 * that, it replaces the prefix's dpkg with a wrapper and keeps the real binary under libexec. A
 * fresh shell from the process manager then installs a package with pkg and queries it with dpkg,
 * showing both use the same status database.
 */
package com.termux.shared.termux.shell.command.environment

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.services.ProcessManagerService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoPieDpkgInstallerTest {
    @Test
    fun ensureInstalledPointsDpkgAtThePrefixDatabase() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // No prefix python or dpkg status yet: nothing is staged.
        AutoPieDpkgInstaller.ensureInstalled(app)
        // The staging directory under cache is only created when there is a prefix to patch.
        assertFalse(File(app.cacheDir, "autopie-dpkg").exists())

        StandIns.linkPrefix(app)
        AutoPieDpkgInstaller.ensureInstalled(app)
        val usr = File(app.filesDir, "usr")
        // The wrapper is recognised by its marker text.
        assertTrue(File(usr, "bin/dpkg").readText().contains("AUTOPIE-DPKG-WRAPPER"))
        assertTrue(File(usr, "libexec/autopie/dpkg.real").exists())

        // The app's shell (which runs the setup again) finds what the stand-in pkg recorded in the prefix.
        val shell = GlobalContext.get().get<ProcessManagerService>().getNewShell()
        try {
            // The && chain exits 0 only if the install succeeds, demo-pkg is reported and
            // other-pkg is not.
            val result = shell.run("pkg install demo-pkg >/dev/null && dpkg -s demo-pkg && ! dpkg -s other-pkg 2>/dev/null")
            assertEquals(0, result.exitCode)
            assertTrue(result.stdout.contains("Status: install ok installed"))
        } finally {
            // Shut down even on failure, so the bash process does not outlive the test.
            shell.shutdown()
        }
    }
}

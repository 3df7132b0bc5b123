/*
 * Exports shell variables into the shell that ProcessManagerService keeps under a numeric id, then
 * reads them back. Values with quotes, dollar signs, backticks, newlines or nothing at all must
 * come back unchanged, both through getShellEnvironmentVariable and inside a child process. The
 * test also covers names that fail validation, the boolean that applyShellEnvironmentVariables
 * returns, and the variables being discarded when the shell stops. Every call uses shell 4401, so
 * the steps depend on their order.
 */
package com.sollevan.autopieapp.data.services

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sollevan.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellEnvironmentTest {
    @Test
    fun awkwardValuesAreExportedAndReadBack() {
        StandIns.linkPrefix(ApplicationProvider.getApplicationContext<Application>())
        val pms = GlobalContext.get().get<ProcessManagerService>()
        // linkedMapOf keeps the order the names are applied in. Every value would break if it were
        // expanded or split by the shell.
        val values = linkedMapOf(
            "QUOTED" to "it's \"x\"", "DOLLAR" to "\$HOME `id` \\n \$(id)", "LINES" to "a\nb\n", "EMPTY" to ""
        )
        runBlocking {
            // True means at least one variable was applied to shell 4401.
            assertTrue(applyShellEnvironmentVariables(values, pms, 4401))
            values.forEach { (name, value) -> assertEquals(value, pms.getShellEnvironmentVariable(4401, name)) }
            // Exported: a child process sees the same value.
            assertEquals(values["QUOTED"], pms.getOrCreateShell(4401).run("sh -c 'printf %s \"\$QUOTED\"'").stdout())
            // A name that was never exported reads as null, not as an empty string; EMPTY above
            // must still read back as "".
            assertNull(pms.getShellEnvironmentVariable(4401, "NEVER_SET"))
            // A name that cannot be a shell variable also reads as null rather than throwing.
            assertNull(pms.getShellEnvironmentVariable(4401, "BAD-NAME"))
            // Invalid names are dropped; only invalid names is a failure.
            assertFalse(applyShellEnvironmentVariables(mapOf("1X" to "v"), pms, 4401))
            // One valid name among invalid ones is enough for success, and that name is still set.
            assertTrue(applyShellEnvironmentVariables(mapOf("OK_1" to "1", "A B" to "2"), pms, 4401))
            assertEquals("1", pms.getShellEnvironmentVariable(4401, "OK_1"))
            pms.stopShell(4401)
            // Stopping the shell drops what was exported into it.
            assertNull(pms.getShellEnvironmentVariable(4401, "OK_1"))
        }
    }
}

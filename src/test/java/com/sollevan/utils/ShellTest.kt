/*
 * Drives one long-lived bash process through Shell, whose run returns stdout lines, stderr lines
 * and the exit code. Variables and the working directory carry over between runs, and a line
 * callback sees output as it comes. A command that exits or times out ends the shell, after which
 * run throws ClosedException.
 */
package com.sollevan.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest {
    /**
     * Shared by every run in a test and shut down after each test.
     */
    private val shell = Shell("/bin/bash", mapOf("PATH" to "/usr/bin:/bin"))

    @After
    fun end() = shell.shutdown()

    @Test
    fun exitCodesOutputAndStateOfOneShell() {
        // printf leaves no newline, yet stdout still yields "abc" as its own line.
        val result = shell.run("printf abc; echo err >&2; false")
        assertEquals(listOf("abc"), result.stdout)
        assertEquals(listOf("err"), result.stderr)
        assertEquals(1, result.exitCode)
        assertFalse(result.isSuccess())
        shell.run("cd /tmp && X=5")
        // stdout() joins the lines into one string.
        assertEquals("5 /tmp", shell.run("echo \$X \$PWD").stdout())
        val lines = mutableListOf<String>()
        assertTrue(shell.run("echo live", Shell.Command.Config(onStdoutLine = { lines.add(it) })).isSuccess())
        assertEquals(listOf("live"), lines)
        // A command that exits ends the shell with its code.
        assertEquals(3, shell.run("exit 3").exitCode)
        assertFalse(shell.isAlive())
        assertThrows(Shell.ClosedException::class.java) { shell.run("true") }
    }

    @Test
    fun timeoutStopsTheCommand() {
        val started = System.currentTimeMillis()
        // With a 500 ms timeout, the 20 s sleep is cut short and the exit code is Shell.TIMEOUT.
        val result = shell.run("sleep 20; echo late", Shell.Command.Config(timeout = 500))
        assertEquals(Shell.TIMEOUT, result.exitCode)
        assertFalse(result.stdout.contains("late"))
        // Proves the wait ended long before the sleep would have.
        assertTrue(System.currentTimeMillis() - started < 10_000)
        assertFalse(shell.isAlive())
    }
}

/*
 * Keeps one shell process open and runs commands in it one at a time, collecting each command's
 * stdout and stderr lines and its exit code. The constructor starts the process, reads the shell's
 * pid from the first stdout line, then starts one daemon reader thread per stream. run() writes
 * the wrapped command and waits on lock until the stdout reader has seen the exit code and the
 * stderr reader the stderr marker. The running command's state lives in current, shared under lock
 * by run(), both readers and interrupt(), while runLock keeps runs from overlapping. interrupt()
 * and shutdown() end the process, using signals to pids found through /proc, and wake any waiting
 * run().
 */
package com.sollevan.utils

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * A persistent shell process. Commands run one at a time in the same process, so variables,
 * functions and the working directory carry over from one run to the next.
 *
 * Each command is handed to `eval` with stdin from /dev/null; a marker line on stdout (with the
 * exit code) and one on stderr end it.
 */
class Shell @JvmOverloads constructor(
    val path: String,
    val environment: Map<String, String> = emptyMap(),
    val workingDirectory: File? = null,
) {

    /**
     * Receives lines read from one stream. Lines that arrive while no command runs always reach
     * it; a running command's lines reach it only when that command's config has notify set.
     */
    fun interface OnLineListener {
        fun onLine(line: String)
    }

    /**
     * Only a namespace for Config and Result; the private constructor means it is never created.
     */
    class Command private constructor() {

        /**
         * notify: whether the shell's line listeners get this command's lines.
         * timeout: milliseconds, 0 for none; a timed-out command is interrupted.
         */
        data class Config(
            val notify: Boolean = true,
            val timeout: Long = 0,
            val onStdoutLine: ((String) -> Unit)? = null,
            val onStderrLine: ((String) -> Unit)? = null,
        ) {
            /**
             * default() is plain Config(): notified, no timeout. silent() keeps lines away from
             * the shell's listeners, but they are still collected in the Result and passed to the
             * config's own callbacks.
             */
            companion object {
                @JvmStatic
                fun default(): Config = Config()

                @JvmStatic
                fun silent(): Config = Config(notify = false)
            }
        }

        /**
         * output holds the lines of both streams in the order the two reader threads added them.
         * Across streams that order follows thread timing, not the strict order of writing.
         */
        data class Result(
            val stdout: List<String>,
            val stderr: List<String>,
            val output: List<String>,
            val exitCode: Int,
        ) {
            /**
             * Timeouts (124) and interrupts (130) count as failures, like any code other than 0.
             */
            fun isSuccess(): Boolean = exitCode == SUCCESS

            fun stdout(): String = stdout.joinToString("\n")

            fun stderr(): String = stderr.joinToString("\n")

            /**
             * These join with "\n" and add no trailing newline; an empty list gives "".
             */
            fun output(): String = output.joinToString("\n")
        }
    }

    /**
     * Thrown by run() when the process is dead or writing to it fails. As an
     * IllegalStateException, it is also caught by handlers for that type.
     */
    class ClosedException(message: String) : IllegalStateException(message)

    /**
     * A fresh random marker for each Shell, so a command's own output is unlikely to contain it;
     * onLine searches every line for it.
     */
    private val marker = "__AUTOPIE_END_${UUID.randomUUID().toString().replace("-", "")}__"
    private val process: Process
    private val stdin: OutputStreamWriter
    private val stdoutListeners = CopyOnWriteArrayList<OnLineListener>()
    private val stderrListeners = CopyOnWriteArrayList<OnLineListener>()
    // java.lang.Object for wait / notifyAll.
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    private val lock = Object()
    /**
     * Serialises run() so only one command is current at a time. It is separate from lock because
     * run() waits on lock, and wait releases lock but not runLock, so readers and interrupt() can
     * still get in.
     */
    private val runLock = Any()

    // State of the command that is running; guarded by lock.
    private var current: Running? = null
    /**
     * Stays -1 when the pid line can't be read. interrupt() then skips the STOP, and
     * signalDescendants returns at once.
     */
    private var shellPid: Int = -1

    /**
     * The reader threads fill this under lock. run() stops waiting once exitCode is set and
     * stderrDone is true; interrupted, set by interrupt(), turns the exit code into 130.
     */
    private class Running(val config: Command.Config) {
        val stdout = mutableListOf<String>()
        val stderr = mutableListOf<String>()
        val output = mutableListOf<String>()
        var exitCode: Int? = null
        var stderrDone = false
        var interrupted = false
    }

    init {
        val builder = ProcessBuilder(path)
        // Cleared first, so the shell inherits nothing from this app's environment, only the given
        // map.
        builder.environment().clear()
        builder.environment().putAll(environment)
        workingDirectory?.let { builder.directory(it) }
        process = builder.start()
        stdin = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
        // The first stdout line is the shell's pid, used by interrupt().
        val stdoutReader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
        // The pid is read here before the reader threads exist, so this line never reaches onLine
        // or any listener.
        write("printf '%s\\n' \"\$\$\"\n")
        shellPid = stdoutReader.readLine()?.trim()?.toIntOrNull() ?: -1
        // Started after shellPid is known, because the pid is part of the thread names.
        startReader(stdoutReader, isStdout = true)
        startReader(BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8)), isStdout = false)
    }

    fun addOnStdoutLineListener(listener: OnLineListener) {
        stdoutListeners.add(listener)
    }

    fun addOnStderrLineListener(listener: OnLineListener) {
        stderrListeners.add(listener)
    }

    fun removeOnStdoutLineListener(listener: OnLineListener) {
        stdoutListeners.remove(listener)
    }

    fun removeOnStderrLineListener(listener: OnLineListener) {
        stderrListeners.remove(listener)
    }

    fun isAlive(): Boolean = process.isAlive

    fun isRunning(): Boolean = synchronized(lock) { current != null }

    /**
     * Runs [command] in this shell and blocks until it ends. Throws [ClosedException] when the
     * shell is no longer alive.
     */
    @JvmOverloads
    fun run(command: String, config: Command.Config = Command.Config.default()): Command.Result =
        synchronized(runLock) {
            if (!isAlive()) throw ClosedException("Shell is not alive: $path")
            val running = Running(config)
            // current is set before the command is written, so every line it produces is credited
            // to this run.
            synchronized(lock) { current = running }
            try {
                // Stdin comes from /dev/null so the command can't read the shell's stdin, which
                // carries the lines that follow. The stderr marker lets the stderr reader report
                // that it has drained this command's stderr.
                write(
                    "eval ${shellQuoteArgument(command)} </dev/null\n" +
                        "printf '%s %s\\n' '$marker' \"\$?\"; printf '%s\\n' '$marker' >&2\n"
                )
            } catch (e: Exception) {
                // A failed write means the pipe is gone; current is cleared so isRunning() is
                // false again.
                synchronized(lock) { current = null }
                throw ClosedException("Shell is not alive: ${e.message}")
            }
            // A deadline of 0 means the command may run forever.
            val deadline = if (config.timeout > 0) System.currentTimeMillis() + config.timeout else 0L
            var timedOut = false
            synchronized(lock) {
                // Both markers are needed because stdout and stderr are read on separate threads,
                // and either may finish first. Waits are bounded so the deadline and the process
                // state are checked at least every 100 ms.
                while (running.exitCode == null || !running.stderrDone) {
                    if (!process.isAlive && running.exitCode == null) {
                        // The command ended the shell (e.g. exit); give the readers a moment to
                        // drain what was written before that.
                        lock.wait(50)
                        if (running.exitCode == null) {
                            // exitValue() throws while the process has not yet fully exited, and
                            // then 1 is used.
                            running.exitCode = runCatching { process.exitValue() }.getOrDefault(1)
                            running.stderrDone = true
                        }
                        break
                    }
                    // timedOut makes sure interrupt() is started only once. It runs on its own
                    // thread because here lock is held the whole time, and interrupt() sleeps and
                    // waits for the process. This loop keeps waiting, which releases lock, and
                    // then sees the process dead.
                    if (deadline > 0 && System.currentTimeMillis() >= deadline && !timedOut) {
                        timedOut = true
                        Thread { interrupt() }.start()
                    }
                    lock.wait(100)
                }
                // current is cleared, so any later line goes only to the shell's listeners.
                current = null
            }
            // timedOut is checked first because the interrupt it starts also sets interrupted. A
            // command that runs past a 5000 ms timeout therefore reports 124, not 130.
            val exitCode = when {
                timedOut -> TIMEOUT
                running.interrupted -> INTERRUPTED
                else -> running.exitCode ?: 1
            }
            Command.Result(
                stdout = running.stdout.toList(),
                stderr = running.stderr.toList(),
                output = running.output.toList(),
                exitCode = exitCode,
            )
        }

    /**
     * Stops the running command like Ctrl-C stops a script: SIGINT to the processes it started,
     * then the shell itself is ended, so no later part of the command runs. The shell is not
     * alive afterwards; run() returns exit code 130 (124 after a timeout).
     */
    fun interrupt() {
        // With no command running there is nothing to stop, and the shell is left alive.
        val running = synchronized(lock) { current } ?: return
        synchronized(lock) { running.interrupted = true }
        // The shell is held first, so it can't go on with the rest of the command.
        if (shellPid > 0) signal("STOP", listOf(shellPid))
        // Descendants get SIGINT and 100 ms to react; whatever is left is then killed, and the
        // shell process is destroyed.
        signalDescendants("INT")
        Thread.sleep(100)
        signalDescendants("KILL")
        process.destroyForcibly()
        process.waitFor(1, TimeUnit.SECONDS)
        // Wakes run() so it sees the dead process without waiting out its 100 ms tick.
        synchronized(lock) { lock.notifyAll() }
    }

    /**
     * Ends the shell: asks it to exit, then destroys it if it does not within a second.
     */
    fun shutdown() {
        if (isAlive()) {
            // A running command's processes are killed first, so the exit line is not left waiting
            // behind them on the shell's stdin.
            if (isRunning()) signalDescendants("KILL")
            // Write or close failures are ignored because the process may already be gone.
            runCatching {
                write("exit\n")
                stdin.close()
            }
            if (!process.waitFor(1, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        }
        // Notifies even when the shell was already dead, so a waiting run() checks again.
        synchronized(lock) { lock.notifyAll() }
    }

    private fun write(text: String) {
        stdin.write(text)
        stdin.flush()
    }

    private fun startReader(reader: BufferedReader, isStdout: Boolean) {
        // readLine() returns null at end of stream, which ends the loop. The finally block wakes
        // run() so it notices a stream that has closed.
        val thread = Thread({
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    onLine(line, isStdout)
                }
            } catch (e: Exception) {
                Timber.d("Shell reader ended: ${e.message}")
            } finally {
                synchronized(lock) { lock.notifyAll() }
            }
        }, "Shell-${if (isStdout) "stdout" else "stderr"}-$shellPid")
        // As a daemon, the thread never keeps the JVM running.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Example: a command that ends with printf 'abc' (no newline) makes the next line "abc<marker>
     * 0". Then "abc" is stored and sent as a line, and 0 becomes the exit code. A marker line with
     * nothing before it is neither stored nor sent, while ordinary empty lines are.
     */
    private fun onLine(line: String, isStdout: Boolean) {
        val index = line.indexOf(marker)
        // Text before the marker is the last line of output that had no newline at its end.
        val text = if (index >= 0) line.substring(0, index) else line
        // current is read once, so a line that arrives with no command running goes to the
        // listeners only.
        val running = synchronized(lock) { current }
        if (index < 0 || text.isNotEmpty()) {
            if (running != null) {
                synchronized(lock) {
                    (if (isStdout) running.stdout else running.stderr).add(text)
                    running.output.add(text)
                }
                // The per-command callbacks run on the reader thread, outside lock.
                if (isStdout) running.config.onStdoutLine?.invoke(text) else running.config.onStderrLine?.invoke(text)
            }
            if (running == null || running.config.notify) {
                (if (isStdout) stdoutListeners else stderrListeners).forEach {
                    // A listener that throws is skipped, and the others still get the line.
                    runCatching { it.onLine(text) }
                }
            }
        }
        if (index >= 0) {
            synchronized(lock) {
                if (running != null) {
                    if (isStdout) {
                        // The text after the marker is the shell's $?: "<marker> 2" gives 2, and
                        // anything that doesn't parse gives 1.
                        running.exitCode = line.substring(index + marker.length).trim().toIntOrNull() ?: 1
                    } else {
                        running.stderrDone = true
                    }
                }
                lock.notifyAll()
            }
        }
    }

    // Signals every descendant of the shell (found through /proc), deepest first.
    private fun signalDescendants(signal: String) {
        if (shellPid <= 0) return
        // descendantsOf lists children before grandchildren, so reversing it puts the deepest
        // first.
        signal(signal, descendantsOf(shellPid).reversed())
    }

    private fun signal(signal: String, pids: List<Int>) {
        if (pids.isEmpty()) return
        runCatching {
            ProcessBuilder(listOf("kill", "-$signal") + pids.map { it.toString() })
                .redirectErrorStream(true)
                .start()
                .waitFor(2, TimeUnit.SECONDS)
        }.onFailure { Timber.w(it, "Cannot signal shell processes") }
    }

    /**
     * Builds a pid to parent-pid map from /proc/<pid>/stat, then walks down from root one
     * generation at a time. Example: shell 100, child 200, grandchild 300 gives levels [200] then
     * [300], so the result is [200, 300]. Entries that vanish or can't be read during the scan are
     * skipped.
     */
    private fun descendantsOf(root: Int): List<Int> {
        val parents = mutableMapOf<Int, Int>()
        File("/proc").listFiles()?.forEach { dir ->
            val pid = dir.name.toIntOrNull() ?: return@forEach
            val stat = runCatching { File(dir, "stat").readText() }.getOrNull() ?: return@forEach
            // Fields after the command name in parentheses: state, ppid, ...
            val fields = stat.substringAfterLast(')').trim().split(' ')
            fields.getOrNull(1)?.toIntOrNull()?.let { parents[pid] = it }
        }
        val result = mutableListOf<Int>()
        var level = listOf(root)
        while (level.isNotEmpty()) {
            // Each pass keeps the pids whose parent is in the previous generation; the loop ends
            // when a generation has no children.
            level = parents.filter { it.value in level }.keys.toList()
            result.addAll(level)
        }
        return result
    }

    /**
     * Wraps the value in single quotes and rewrites each quote as '\'' so that eval gets it back
     * intact: it's becomes 'it'\''s'.
     */
    private fun shellQuoteArgument(value: String): String = "'${value.replace("'", "'\\''")}'"

    companion object {
        const val SUCCESS = 0
        const val TIMEOUT = 124
        const val INTERRUPTED = 130
    }
}

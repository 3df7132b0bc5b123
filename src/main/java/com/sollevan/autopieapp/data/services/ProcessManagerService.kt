/*
 * Runs commands in bash shells of the app's Termux prefix and reports how each run ends. A
 * collector started in init listens on the MainViewModel event flow: it creates or stops the
 * per-id shells held in shells and hands every other event to ProcessEventCollector. runInShell is
 * the main path. It opens the id's log files and dispatches CommandStarted, then exports secrets,
 * internal config and inputs as variables. Next it runs a cd-and-command script built by
 * commandScriptPlan and classifies the result as success, user stop or failure. Finally it
 * disposes of the shell unless a multi-stage command continues, dispatches the outcome and updates
 * the widgets. Throwaway shells from getNewShell serve one-off checks such as commandExists and
 * pipInstallPackage.
 */
package com.sollevan.autopieapp.data.services

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.sollevan.LoadingActivity
import com.sollevan.OutputPresentationActivity
import com.sollevan.OutputViewerActivity
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandInterface
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.InputParsedData
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.hasNextStep
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.getShellEnvironmentVariable as readShellVariable
import com.sollevan.autopieapp.data.services.notifications.AutoPieNotification
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.widget.updateCommandWidgets
import com.sollevan.core.DispatcherProvider
import com.sollevan.utils.Shell
import com.termux.shared.termux.shell.command.environment.AutoPieDpkgInstaller
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Runs commands in the bash of the Termux prefix (filesDir/usr). One shell lives per process id
 * while its command (or every step of a multi-stage command) runs. Each run writes
 * cacheDir/<processId>.log (stdout and stderr) and cacheDir/<processId>.output (stdout), and sends
 * CommandStarted, then CommandCompleted or CommandFailed on the MainViewModel event bus.
 */
class ProcessManagerService(
    mainViewModel: MainViewModel,
    val dispatchers: DispatcherProvider,
    private val application: Application,
    private val configPathProvider: AutoPieConfigPathProvider,
    private val secretsService: SecretsService,
    private val notification: AutoPieNotification,
    private val internalConfigService: InternalConfigService,
) {
    val main: MainViewModel = mainViewModel

    // Concurrent, because cancel-all removes entries while iterating.
    val shells: ConcurrentHashMap<Int, Shell> = ConcurrentHashMap()

    @Volatile
    var processIds: Set<Int> = emptySet()

    @Volatile
    var successProcessIds: Set<Int> = emptySet()

    @Volatile
    var failedProcessIds: Set<Int> = emptySet()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, and with it the
     * event collector; all work runs on the io dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)

    // Process ids whose log files were already started by this service; later runs append.
    private val startedLogs: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * Runs once per instance; the single collector handles events one at a time, in the order the
     * flow emits them.
     */
    init {
        val processEventCollector = ProcessEventCollector(this)
        scope.launch {
            main.eventFlow.collect { event ->
                when (event) {
                    is ViewModelEvent.CreateShell -> try {
                        // The error is caught here because an exception thrown out of collect
                        // would end the collector, and no later event would be handled.
                        getOrCreateShell(event.processId)
                    } catch (e: Exception) {
                        Timber.e(e, "Cannot create shell for processId ${event.processId}")
                    }

                    is ViewModelEvent.StopShell -> stopShell(event.processId)
                    else -> processEventCollector.emit(event)
                }
            }
        }
    }

    fun prefixDirectory(): File = File(application.filesDir, "usr")

    fun homeDirectory(): File = File(application.filesDir, "home")

    /** The folder of app packages that a command's exec may name. */
    fun packagesDirectory(): File = File(application.filesDir, "packages")

    /** The environment of a Termux shell: prefix, home, tmp and the prefix's bin on PATH. */
    fun shellEnvironment(): Map<String, String> {
        val prefix = prefixDirectory().absolutePath
        // mkdirs makes sure HOME exists before any shell starts in it; the prefix folder is not
        // created here.
        val home = homeDirectory().apply { mkdirs() }.absolutePath
        return linkedMapOf(
            "PREFIX" to prefix,
            "HOME" to home,
            "TMPDIR" to application.cacheDir.absolutePath,
            "PATH" to "$prefix/bin:/system/bin",
            "SHELL" to "$prefix/bin/bash",
            "LANG" to "en_US.UTF-8",
            "TERM" to "dumb",
        )
    }

    private fun createShell(): Shell {
        // Repairs dpkg for this prefix first; it returns at once without python or a dpkg status.
        AutoPieDpkgInstaller.ensureInstalled(application)
        val bash = File(prefixDirectory(), "bin/bash")
        return Shell(bash.absolutePath, shellEnvironment(), homeDirectory())
    }

    /** A fresh shell that is not registered under any process id; the caller shuts it down. */
    fun getNewShell(): Shell = createShell()

    /** The live shell of [processId], or a new one registered under it. */
    fun getOrCreateShell(processId: Int): Shell {
        shells[processId]?.let { existing ->
            if (existing.isAlive()) return existing
            // remove(key, value) drops the dead shell only if the map still holds that same
            // instance, so a shell registered meanwhile by another caller stays.
            shells.remove(processId, existing)
        }
        val shell = createShell()
        // putIfAbsent settles a race between two callers for one id: the shell registered first
        // wins, and the one made here is shut down, so both callers get the same shell.
        val existing = shells.putIfAbsent(processId, shell)
        if (existing != null) {
            shell.shutdown()
            return existing
        }
        return shell
    }

    fun stopShell(processId: Int) {
        // remove returns null for an unknown id, so a second stop does nothing; because the entry
        // is removed, runInShell can tell that the run was stopped by the user.
        shells.remove(processId)?.let { shell ->
            try {
                // Both calls sit inside try, so a failure is only logged; the shell is out of the
                // map either way.
                shell.interrupt()
                shell.shutdown()
                Timber.d("Shell stopped: $processId")
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /** Lines of commands run with this config are not passed to the shell's line listeners. */
    fun silentShellConfig(): Shell.Command.Config = Shell.Command.Config.silent()

    /**
     * Delegates to the top-level getShellEnvironmentVariable, imported as readShellVariable so
     * this member does not call itself; note the reversed argument order.
     */
    suspend fun getShellEnvironmentVariable(processId: Int, variableName: String): String? =
        readShellVariable(variableName, processId)

    /**
     * Uses a throwaway shell with all output discarded, so only the exit status of command -v
     * counts. Any exception, including a failure to start the shell, gives false.
     */
    fun commandExists(name: String): Boolean = try {
        val shell = getNewShell()
        try {
            shell.run("command -v ${shellQuote(name)} >/dev/null 2>&1", silentShellConfig()).isSuccess()
        } finally {
            shell.shutdown()
        }
    } catch (e: Exception) {
        Timber.e(e, "Cannot check command $name")
        false
    }

    /**
     * Unlike commandExists, this catches no exceptions, so they reach the caller; once the shell
     * has been created, it is shut down in finally.
     */
    fun pipInstallPackage(spec: String): Boolean {
        val shell = getNewShell()
        try {
            val result = shell.run("pip install ${shellQuote(spec)}", silentShellConfig())
            if (result.isSuccess()) {
                Timber.d("pip installed $spec")
            } else {
                Timber.e("pip install $spec failed (${result.exitCode}): ${result.output()}")
            }
            return result.isSuccess()
        } finally {
            shell.shutdown()
        }
    }

    /**
     * Runs an install script in the prefix. Its output goes to a log that OutputViewerActivity
     * shows while the script runs. Returns whether the script succeeded.
     */
    suspend fun openRestoreInstallation(script: String): Boolean = withContext(dispatchers.io) {
        // A random six-digit id, for example 482913, names the log file and registers the shell
        // while the script runs.
        val processId = (100_000..999_999).random()
        val logFile = File(application.cacheDir, "$processId.log")
        // Truncates the log, so the viewer opened next starts from an empty file.
        logFile.writeText("")
        // Opening the viewer is best effort: a failure is logged and the script still runs.
        try {
            application.startActivity(
                Intent(application, OutputViewerActivity::class.java)
                    .putExtra("logFile", logFile.absolutePath)
                    .putExtra("commandName", "Install packages")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Timber.w(e, "Cannot open the install log")
        }
        // Stdout and stderr lines both go to this one log, in the order the callbacks deliver
        // them.
        val log = LineAppender(logFile)
        try {
            val shell = getOrCreateShell(processId)
            try {
                val result = shell.run(
                    script,
                    Shell.Command.Config(onStdoutLine = log::append, onStderrLine = log::append)
                )
                Timber.d("Install script ended with ${result.exitCode}")
                result.isSuccess()
            } finally {
                // Placed in finally so that a failed run does not leave the id in shells;
                // remove(id, shell) unregisters only this instance.
                shells.remove(processId, shell)
                shell.shutdown()
            }
        } catch (e: Exception) {
            Timber.e(e, "Install script failed")
            // The error is also written into the visible log before false is returned.
            log.append("AutoPie: ${e.message}")
            false
        } finally {
            // Closed last, after any error line has been appended.
            log.close()
        }
    }

    /** Where [exec] lies in the app packages folder (the caller checks whether it is a file). */
    fun getAutoPiePackagePath(exec: String): String = File(packagesDirectory(), exec).absolutePath

    /**
     * A command's working directory: home for a blank path, the path itself when absolute, else
     * the path under home. A folder that can't be made falls back to home.
     */
    fun getCommandWorkingDirectory(path: String?): File {
        // Home is created first because it is both the default and the fallback.
        val home = homeDirectory().apply { mkdirs() }
        if (path.isNullOrBlank()) return home
        // For example, "proj" becomes <home>/proj, while "/sdcard/x" is used as it is.
        val directory = if (File(path).isAbsolute) File(path) else File(home, path)
        // An existing folder is kept; otherwise mkdirs must succeed, so a command never starts in
        // a folder that could not be created.
        if (!directory.isDirectory && !directory.mkdirs()) {
            Timber.w("Working directory $directory is not available, using $home")
            return home
        }
        return directory
    }

    /**
     * flattenToString gives the "<package>/<class>" form, which can be passed around as a plain
     * string.
     */
    fun getLoadingActivityComponentName(): String =
        ComponentName(application.packageName, LoadingActivity::class.java.name).flattenToString()

    fun getOutputPresentationActivityComponentName(): String =
        ComponentName(application.packageName, OutputPresentationActivity::class.java.name).flattenToString()

    /**
     * A separate entry point that follows the same runInShell path as runCommandInTermuxShell.
     */
    suspend fun runCommandForShareWithEnv(
        commandInterface: CommandInterface,
        exec: String,
        command: String,
        commandWorkingDir: File,
        environmentVariables: List<InputParsedData>,
        commandExtraInputs: List<CommandExtraInput>,
        text: String,
        processId: Int,
        jobType: JobType,
        isZipOrPython: Boolean,
        isShellScript: Boolean,
    ): ShellRunResult = runInShell(
        commandInterface, exec, command, commandWorkingDir, environmentVariables,
        commandExtraInputs, text, processId, jobType, isZipOrPython, isShellScript
    )

    /**
     * There is no terminal view here: the command runs in the prefix's bash like
     * runCommandForShareWithEnv, and its log is what OutputViewerActivity shows.
     */
    suspend fun runCommandInTermuxShell(
        commandInterface: CommandInterface,
        exec: String,
        command: String,
        commandWorkingDir: File,
        environmentVariables: List<InputParsedData>,
        commandExtraInputs: List<CommandExtraInput>,
        text: String,
        processId: Int,
        jobType: JobType,
        isZipOrPython: Boolean,
        isShellScript: Boolean,
    ): ShellRunResult = runInShell(
        commandInterface, exec, command, commandWorkingDir, environmentVariables,
        commandExtraInputs, text, processId, jobType, isZipOrPython, isShellScript
    )

    @Suppress("UNUSED_PARAMETER")
    private suspend fun runInShell(
        commandInterface: CommandInterface,
        exec: String,
        command: String,
        commandWorkingDir: File,
        environmentVariables: List<InputParsedData>,
        commandExtraInputs: List<CommandExtraInput>,
        text: String,
        processId: Int,
        jobType: JobType,
        isZipOrPython: Boolean,
        isShellScript: Boolean,
    ): ShellRunResult = withContext(dispatchers.io) {
        // Only a CommandModel brings multi-stage handling, internal config, CommandCompleted and
        // widget updates.
        val model = commandInterface as? CommandModel
        val multiStage = model?.multiStage == true
        val logFile = File(application.cacheDir, "$processId.log")
        val outputFile = File(application.cacheDir, "$processId.output")
        // The first run of a process id starts both files; further steps or files append.
        if (startedLogs.add(processId)) {
            logFile.writeText("")
            outputFile.writeText("")
        }
        // CommandStarted goes out before the shell is fetched, so listeners hear of the run even
        // when shell creation then fails.
        main.dispatchEvent(ViewModelEvent.CommandStarted(processId))
        try {
            // Publishing the running state is best effort; a failure there must not stop the
            // command.
            publishRunningState(commandInterface, AutoPieStructuredEvent.Output(""))
        } catch (e: Exception) {
            Timber.w(e, "Cannot publish the running state")
        }

        val log = LineAppender(logFile)
        val output = LineAppender(outputFile)
        var shell: Shell? = null
        // Starts at 1, so an exception before the run finishes counts as a failure.
        var exitCode = 1
        try {
            shell = getOrCreateShell(processId)
            // Secrets and internal config first, so the run's own inputs and extras win.
            val variables = LinkedHashMap<String, String>()
            variables.putAll(secretsService.getSecrets())
            model?.let { variables.putAll(internalConfigService.getInternalConfig(it)) }
            // Later puts replace earlier ones: an input named like a secret overrides it, and the
            // extra inputs, applied last, override both.
            environmentVariables.forEach { variables[it.name] = it.value }
            // Gson can leave nulls in inputs read from an intent or the history.
            @Suppress("USELESS_ELVIS")
            commandExtraInputs.forEach { variables[it.key ?: ""] = it.originalValue ?: "" }
            // A false result only adds a note to the log; the command still runs.
            if (!applyShellEnvironmentVariables(variables, this@ProcessManagerService, processId)) {
                log.append("AutoPie: some environment variables could not be set")
            }
            val plan = commandScriptPlan(exec, command, commandWorkingDir, isZipOrPython, isShellScript)
            Timber.d("Running in processId $processId: ${plan.fullCommand}")
            // Stdout lines go to both files and stderr lines only to the log, so the .output file
            // holds just the command's own output.
            val result = shell.run(
                plan.shellScript,
                Shell.Command.Config(
                    onStdoutLine = { line ->
                        log.append(line)
                        output.append(line)
                    },
                    onStderrLine = log::append,
                )
            )
            exitCode = result.exitCode
        } catch (e: Exception) {
            Timber.e(e, "Command failed to run in processId $processId")
            log.append("AutoPie: ${e.message}")
        } finally {
            // Closed in finally, so the files are released whether the run ended or threw.
            log.close()
            output.close()
        }

        // A cancel removes the shell from the map before this point.
        val stoppedByUser = shell != null && shells[processId] !== shell
        // A user stop never counts as success, even when the exit code is 0.
        val success = exitCode == 0 && !stoppedByUser
        // Marks a successful step that still has a next step, for example step 1 of 3 exiting with
        // 0.
        val partial = success && multiStage && model != null && hasNextStep(model)
        // Only a multi-stage command keeps its live shell for the next step (StopShell ends it).
        if (shell != null && (!multiStage || stoppedByUser || !shell.isAlive())) {
            // remove(id, shell) leaves in place any shell that has replaced this one.
            shells.remove(processId, shell)
            shell.shutdown()
        }

        when {
            // A user stop dispatches neither a completion nor a failure event; only the widget
            // learns of it, as "stopped".
            stoppedByUser -> Timber.d("processId $processId was stopped by the user")
            success && model != null -> main.dispatchEvent(
                ViewModelEvent.CommandCompleted(
                    processId = processId,
                    jobType = jobType,
                    partial = partial,
                    command = model,
                )
            )

            else -> main.dispatchEvent(ViewModelEvent.CommandFailed(processId = processId, jobType = jobType))
        }
        // For every outcome, the widget gets empty output with running set to false.
        publishWidgetState(
            commandInterface,
            "",
            when {
                stoppedByUser -> "stopped"
                success -> "success"
                else -> "failed"
            },
            false,
        )

        ShellRunResult(
            processId = processId,
            exitCode = exitCode,
            success = success,
            partial = partial,
            logFile = logFile,
            outputFile = outputFile,
            stoppedByUser = stoppedByUser,
        )
    }

    /**
     * How the command is launched: an executable file runs through bash (shell script), python
     * (zip or python script) or directly; any other exec is a program on PATH and takes the
     * command as it is.
     */
    private fun commandScriptPlan(
        exec: String,
        command: String,
        workingDir: File,
        isZipOrPython: Boolean,
        isShellScript: Boolean,
    ): CommandScriptPlan {
        val execFile = File(exec)
        val isFile = exec.isNotBlank() && execFile.isFile
        // isShellScript is checked before isZipOrPython, so with both set the file runs through
        // bash. trim drops the trailing space when command is empty, so exec "ls" with "" gives
        // "ls".
        val fullCommand = when {
            isFile && isShellScript -> "bash ${shellQuote(exec)} $command"
            isFile && isZipOrPython -> "python ${shellQuote(exec)} $command"
            isFile -> "${shellQuote(exec)} $command"
            else -> "$exec $command"
        }.trim()
        // The command runs only if cd succeeds. The braces group it as one unit, and the newlines
        // let bash parse the closing brace even when the command has no trailing semicolon or ends
        // in a comment.
        return CommandScriptPlan(
            fullCommand = fullCommand,
            shellScript = "cd ${shellQuote(workingDir.absolutePath)} && {\n$fullCommand\n}",
            pythonScript = exec.takeIf { isFile && isZipOrPython && !isShellScript },
        )
    }

    /**
     * Pushes a command's output and run state to the home-screen widgets bound to it.
     */
    suspend fun publishWidgetState(commandInterface: CommandInterface, output: String, status: String, running: Boolean) {
        // Anything that is not a CommandModel is ignored. Widgets are keyed by the command id, or
        // by the name when the id is blank.
        val command = commandInterface as? CommandModel ?: return
        try {
            updateCommandWidgets(
                application,
                command.id.ifBlank { command.name },
                command.name,
                output,
                status,
                running,
            )
        } catch (e: Exception) {
            // Widget errors are only logged, so they never fail a command run.
            Timber.w(e, "Cannot update command widgets")
        }
    }

    /** Appends lines to a file and flushes each one, so a viewer can follow the file live. */
    private class LineAppender(file: File) {
        /**
         * Opens in append mode, so a file the caller truncated earlier is continued rather than
         * reset, and the encoding is always UTF-8.
         */
        private val writer = OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8)

        @Synchronized
        fun append(line: String) {
            try {
                writer.write(line)
                writer.write("\n")
                writer.flush()
            } catch (e: Exception) {
                Timber.w(e, "Cannot write log line")
            }
        }

        @Synchronized
        fun close() {
            // Called from finally blocks, so close errors are swallowed rather than thrown.
            runCatching { writer.close() }
        }
    }
}

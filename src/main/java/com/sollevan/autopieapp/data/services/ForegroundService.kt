/*
 * Runs shared input and commands inside a started foreground service. Each start intent is parsed
 * into a RunRequest, counted in activeRuns and run on an IO coroutine. run picks the folder, files
 * or text path, records a history row for every result, and passes results and errors to the
 * reporting collectors. The last run to finish stops the service with the latest start id, and
 * onDestroy cancels whatever is still running.
 */
package com.sollevan.autopieapp.data.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandHistoryEntity
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandResult
import com.sollevan.autopieapp.data.InputParsedData
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.services.notifications.AutoPieNotification
import com.sollevan.autopieapp.presentation.viewModels.RunCommandErrorHandler
import com.sollevan.autopieapp.presentation.viewModels.RunCommandResultCollector
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.use_case.RunCommandForDirectory
import com.sollevan.use_case.RunInteractiveCommand
import com.sollevan.use_case.addSharedTextInput
import com.sollevan.utils.Utils
import com.sollevan.utils.toCommandResult
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import timber.log.Timber

/**
 * Runs the command of each start intent (extras "command" as CommandModel JSON, "inputText",
 * "inputFiles" as a JSON list, "commandExtraInputs" as a JSON list, "processId") while showing a
 * foreground notification. Text goes through RunInteractiveCommand, a single folder through
 * RunCommandForDirectory, files (with any text) through the share environment. Each result is
 * recorded in the history and reported by RunCommandResultCollector / RunCommandErrorHandler.
 * The service stops itself when no run is left.
 */
class ForegroundService : Service() {

    private val processManagerService: ProcessManagerService by inject()
    private val autoPieNotification: AutoPieNotification by inject()
    private val database: AppDatabase by inject()

    /**
     * SupervisorJob keeps one failing run from cancelling the others; the scope is cancelled only
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counts runs launched but not finished; the service stops only when it drops to zero.
     */
    private val activeRuns = AtomicInteger(0)

    /**
     * stopSelf(startId) stops the service only when startId is the latest start, so passing the
     * newest id lets the last finished run stop it.
     */
    @Volatile
    private var lastStartId = 0

    // The collectors report through a ShareReceiverViewModel; this one lives as long as the service.
    private val viewModelStore = ViewModelStore()
    /**
     * Created on first use, which happens on a run's IO thread; the factory resolves the requested
     * ViewModel from Koin.
     */
    private val shareViewModel: ShareReceiverViewModel by lazy {
        ViewModelProvider(viewModelStore, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = getKoin().get(modelClass.kotlin)
        })[ShareReceiverViewModel::class.java]
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val request = intent?.let { parseRequest(it) }
        try {
            // Posted before the request is checked, since a service started with
            // startForegroundService must call startForeground even when it has nothing to run.
            startForeground(
                AutoPieNotification.FOREGROUND_NOTIFICATION_ID,
                autoPieNotification.foregroundNotification(request?.command?.name ?: "")
            )
        } catch (e: Exception) {
            Timber.e(e, "Cannot start the foreground notification")
        }
        if (request == null) {
            Timber.w("ForegroundService started without a command")
            // With other runs still going, an empty start leaves the service up for them.
            if (activeRuns.get() == 0) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Incremented before launch so the count can never reach zero while this run is still
        // pending.
        activeRuns.incrementAndGet()
        scope.launch {
            try {
                run(request)
            } catch (e: Exception) {
                Timber.e(e)
            } finally {
                // Runs on success, failure and cancellation alike, so every increment is matched.
                if (activeRuns.decrementAndGet() == 0) {
                    stopSelf(lastStartId)
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope cancels running runs, whose finally blocks still decrement
        // activeRuns; clearing the store clears ShareReceiverViewModel.
        scope.cancel()
        viewModelStore.clear()
        super.onDestroy()
    }

    private data class RunRequest(
        val command: CommandModel,
        val inputText: String?,
        val inputFiles: List<String>,
        val commandExtraInputs: List<CommandExtraInput>,
        val processId: Int,
    )

    private fun parseRequest(intent: Intent): RunRequest? = try {
        val gson = Gson()
        /**
         * A missing "command" extra gives null here, so the request becomes null; malformed JSON
         * in any extra throws and is caught below.
         */
        val command = gson.fromJson(intent.getStringExtra("command"), CommandModel::class.java)
        val files: List<String>? = intent.getStringExtra("inputFiles")?.let {
            gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
        }
        val extras: List<CommandExtraInput>? = intent.getStringExtra("commandExtraInputs")?.let {
            gson.fromJson(it, object : TypeToken<List<CommandExtraInput>>() {}.type)
        }
        /**
         * Blank paths are dropped, e.g. ["", "/a"] becomes ["/a"]; without a processId extra, a
         * random number from 100000 to 999999 is used.
         */
        command?.let {
            RunRequest(
                command = it,
                inputText = intent.getStringExtra("inputText"),
                inputFiles = files.orEmpty().filter { path -> path.isNotBlank() },
                commandExtraInputs = extras.orEmpty(),
                processId = intent.getIntExtra("processId", (100_000..999_999).random()),
            )
        }
    } catch (e: Exception) {
        Timber.e(e, "Cannot read the command to run")
        null
    }

    private suspend fun run(request: RunRequest) {
        val item = request.command
        val processId = request.processId
        // For processId 123456 this is 123456.log in the cache folder, handed to both reporters.
        val logsFile = File(cacheDir, "$processId.log")
        // Only exactly one path that is a directory takes the folder route; one regular file, or a
        // folder among several paths, goes to runForFiles.
        val singleFolder = request.inputFiles.singleOrNull()?.let { File(it) }?.takeIf { it.isDirectory }
        val results: Flow<CommandResult> = when {
            singleFolder != null -> RunCommandForDirectory(processManagerService)(
                item, singleFolder, request.commandExtraInputs, processId
            )

            request.inputFiles.isNotEmpty() -> runForFiles(request)
            else -> RunInteractiveCommand(processManagerService)(
                item = item,
                text = request.inputText.orEmpty(),
                fileUris = emptyList(),
                commandExtraInputs = request.commandExtraInputs,
                processId = processId,
            )
        }
        // catch sees only errors from upstream of it, so an exception thrown inside the collector
        // reaches the try in onStartCommand's launch and is only logged.
        results
            .onEach { result -> recordHistory(request, result.success) }
            .catch { error ->
                recordHistory(request, false)
                RunCommandErrorHandler(item, false, shareViewModel, processId, true, logsFile).handle(error)
            }
            .collect(RunCommandResultCollector(true, shareViewModel, item, logsFile, processId, false))
    }

    /**
     * Shared files, with any shared text beside them: INPUT_FILES lists the files one per line,
     * INPUT_FILE and the FILENAME / DIRECTORY / FILE_EXT values describe the first one.
     */
    private fun runForFiles(request: RunRequest): Flow<CommandResult> = flow {
        val item = request.command
        val files = request.inputFiles
        val first = File(files.first())
        val packagePath = processManagerService.getAutoPiePackagePath(item.exec)
        // An absolute exec, or an existing package file for it, runs the command quoted as one
        // argument; otherwise exec and command are used as given. For example, exec "tool" with
        // its package file present runs the package path with the command in quotes.
        val (executable, command) = when {
            File(item.exec).isAbsolute -> item.exec to "\"${item.command}\""
            File(packagePath).isFile -> packagePath to "\"${item.command}\""
            else -> item.exec to item.command
        }
        // INPUT and INPUT_FILES are the same newline-joined list, and DIRECTORY and FILE_PATH the
        // same parent folder, empty for a bare name like "a.txt".
        val variables = mutableListOf(
            InputParsedData(name = "LOADING_ACTIVITY", value = processManagerService.getLoadingActivityComponentName()),
            InputParsedData(name = "OUTPUT_ACTIVITY", value = processManagerService.getOutputPresentationActivityComponentName()),
            InputParsedData(name = "INPUT", value = files.joinToString("\n")),
            InputParsedData(name = "INPUT_FILES", value = files.joinToString("\n")),
            InputParsedData(name = "INPUT_FILE", value = first.path),
            InputParsedData(name = "FILENAME", value = Utils.sanitizeAndroidFilename(first.name)),
            InputParsedData(name = "FILENAME_NO_EXT", value = Utils.sanitizeAndroidFilename(first.nameWithoutExtension)),
            InputParsedData(name = "DIRECTORY", value = first.parent ?: ""),
            InputParsedData(name = "FILE_PATH", value = first.parent ?: ""),
            InputParsedData(name = "FILE_EXT", value = first.extension),
            InputParsedData(name = "RAND", value = (1000..9999).random().toString()),
        )
        variables.addSharedTextInput(request.inputText)
        // Both checks look at the chosen executable, except the Python one, which looks at the
        // command.
        val isShellScript = Utils.isShellScript(File(executable))
        val isZipOrPython = Utils.isZipFile(File(executable)) || Utils.isPythonScript(item.command)
        val result = processManagerService.runCommandForShareWithEnv(
            commandInterface = item,
            exec = executable,
            command = command,
            commandWorkingDir = processManagerService.getCommandWorkingDirectory(item.path),
            environmentVariables = variables,
            commandExtraInputs = request.commandExtraInputs,
            text = request.inputText.orEmpty(),
            processId = request.processId,
            jobType = JobType.FILES,
            isZipOrPython = isZipOrPython,
            isShellScript = isShellScript,
        )
        // The result's input is the paths joined with spaces.
        emit(result.toCommandResult(JobType.FILES, files.joinToString(" ")))
    }

    private fun recordHistory(request: RunRequest, success: Boolean) {
        try {
            // Runs on the caller's IO thread; a failed insert is logged so the run still reports
            // its result.
            database.commandHistoryDao().insertAll(
                CommandHistoryEntity(
                    id = nextHistoryId(),
                    commandModelId = request.command.id.ifBlank { request.command.name },
                    command = request.command.name,
                    exec = request.command.exec,
                    commandExtraInputs = request.commandExtraInputs,
                    success = success,
                    currentLink = request.inputText,
                    fileUris = request.inputFiles,
                    processId = request.processId,
                )
            )
        } catch (e: Exception) {
            Timber.e(e, "Cannot record the command history")
        }
    }

    companion object {
        /**
         * Shared across service instances, so ids increase process-wide; e.g. last 5000 with clock
         * 5000 gives 5001, and clock 7000 then gives 7000.
         */
        private val lastHistoryId = AtomicLong(0)

        // A millisecond timestamp, raised past the last one so two rows never share an id.
        private fun nextHistoryId(): String =
            lastHistoryId.updateAndGet { last -> maxOf(last + 1, System.currentTimeMillis()) }.toString()
    }
}

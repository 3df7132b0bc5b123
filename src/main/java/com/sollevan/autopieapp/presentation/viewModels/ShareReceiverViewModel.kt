/*
 * Holds the share sheet's state and starts command runs. getShareCommands loads the config's SHARE
 * commands into shareItems, search filters them locally and queries the remote catalog, and the
 * run methods hand a prepared command to task classes on the IO dispatcher. Process ids tie it
 * together: each run adds its id to startedProcessIds, and the init collector passes MainViewModel
 * events to ViewModelEventCollector only for owned processes, then forgets ids whose process
 * ended. The extras sheet, multiStageInputs and the completion callbacks are keyed by the same
 * ids, and abandonCurrentInvocation clears them together.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.ShareInputs
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.data.services.notifications.AutoPieNotification
import com.sollevan.autopieapp.data.withResolvedSteps
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.UseCases
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * State of the share sheet and of the command runs started from it, from Home, the details sheet,
 * the history sheet, the shortcut activity and the browser: the share commands and their search,
 * the extras sheet, and multi-stage chains. One instance per ViewModelStoreOwner.
 *
 * application is a declared property (not AndroidViewModel's) because the run tasks read it.
 */
class ShareReceiverViewModel(val application: Application) : ViewModel(), KoinComponent {

    val main: MainViewModel by inject()
    val processManagerService: ProcessManagerService by inject()
    val autoPieNotification: AutoPieNotification by inject()
    val useCases: UseCases by inject()
    private val jsonService: JsonService by inject()
    private val appDatabase: AppDatabase by inject()
    private val appPreferences: AppPreferences by inject()
    private val dispatchers: DispatcherProvider by inject()

    /**
     * Full SHARE list sorted by name; every write to filteredShareItems is derived from it, so a
     * new load or a new query refilters from here.
     */
    private val shareItems = MutableStateFlow<List<CommandModel>>(emptyList())
    val shareItemsResult: StateFlow<List<CommandModel>> = shareItems.asStateFlow()
    private val filteredShareItems = MutableStateFlow<List<CommandModel>>(emptyList())
    val filteredShareItemsResult: StateFlow<List<CommandModel>> = filteredShareItems.asStateFlow()

    // Written by applyRepositorySearchResults / clearRepositorySearchResults.
    val repositorySearchResults = MutableStateFlow<List<CloudCommandModel>>(emptyList())
    val repositoryInstalledCommandVersions = MutableStateFlow<Map<String, String>>(emptyMap())
    val isRepositorySearchLoading: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Computed on the IO dispatcher; WhileSubscribed(5_000) keeps the upstream alive for five
     * seconds after the last collector leaves, so a configuration change does not restart it, and
     * the value is an empty list until the first emission.
     */
    val mostUsedPackages: StateFlow<List<String>> =
        mostUsedPackagesFlow(appDatabase, appPreferences, useCases)
            .flowOn(dispatchers.io)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The extras sheet: (continues a multi-stage chain, command, its inputs with the process id);
     * null closes the sheet.
     */
    val currentExtrasDetails: MutableState<Triple<Boolean, CommandModel, ShareInputs>?> = mutableStateOf(null)

    // Inputs and completion callback of each running multi-stage command, by process id.
    val multiStageInputs: MutableMap<Int, ShareInputs> = ConcurrentHashMap()
    /**
     * abandonCurrentInvocation removes and invokes a stored callback, so its owner is told when a
     * chain ends from the extras sheet.
     */
    val multiStageCompletionCallbacks: MutableMap<Int, () -> Unit> = ConcurrentHashMap()

    // Processes whose extras sheet stays open to run each next step in place (realtime extras).
    internal val openRealtimeExtrasProcessIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // Processes started by this instance; only their lifecycle events drive this instance's chains.
    private val startedProcessIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // Every command of the config, for resolving the steps of multi-step commands.
    @Volatile
    private var localCommands: List<CommandModel> = emptyList()

    private var shareCommandsJob: Job? = null
    private var repositorySearchJob: Job? = null
    /**
     * Holds only the latest run's launch, so abandonCurrentInvocation cancels that one and no
     * earlier one.
     */
    private var invocationJob: Job? = null

    init {
        val collector = ViewModelEventCollector(this)
        // Collects for the life of the view model; an exception from one event is logged and the
        // next event is still handled, while CancellationException is rethrown so clearing the
        // view model stops collection.
        viewModelScope.launch {
            main.eventFlow.collect { event ->
                if (!handlesEvent(event)) return@collect
                try {
                    collector.emit(event)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.e(e)
                }
                // Runs after the handlers, so the id is still in startedProcessIds while its final
                // event is processed.
                releaseFinishedProcess(event)
            }
        }
    }

    // Every live instance sees every event, so a chain is driven only by the instance that started
    // its process or shows its extras; otherwise a next step could run twice.
    private fun handlesEvent(event: ViewModelEvent): Boolean = when (event) {
        is ViewModelEvent.CommandCompleted -> ownsProcess(event.processId)
        is ViewModelEvent.CommandFailed -> ownsProcess(event.processId)
        is ViewModelEvent.CommandStoppedByUser -> ownsProcess(event.processId)
        else -> true
    }

    /**
     * Any one of the three is enough; a chain step shown in this instance's extras sheet owns its
     * events even before its run is launched.
     */
    private fun ownsProcess(processId: Int): Boolean =
        processId in startedProcessIds ||
            multiStageInputs.containsKey(processId) ||
            currentExtrasDetails.value?.third?.processId == processId

    /**
     * A partial completion is one stage of a chain, so the id is kept for the next stage's events;
     * a final completion, a failure or a user stop forgets it, and other events change nothing.
     */
    private fun releaseFinishedProcess(event: ViewModelEvent) {
        when (event) {
            is ViewModelEvent.CommandCompleted -> if (!event.partial) startedProcessIds.remove(event.processId)
            is ViewModelEvent.CommandFailed -> startedProcessIds.remove(event.processId)
            is ViewModelEvent.CommandStoppedByUser -> startedProcessIds.remove(event.processId)
        }
    }

    /**
     * Loads the share commands (type SHARE) of commands.json. A load already running is not
     * started again, since the share sheet asks on every recomposition while the list is empty.
     */
    fun getShareCommands() {
        // isActive is false once a job finishes or fails, so a later call reloads and a failed
        // read is retried on the next request.
        if (shareCommandsJob?.isActive == true) return
        shareCommandsJob = viewModelScope.launch(dispatchers.io) {
            try {
                // A null result becomes an empty list, so both lists are emptied rather than
                // keeping older contents.
                val commands = readLocalCommands(jsonService).orEmpty()
                localCommands = commands
                val shareCommands = commands
                    .filter { it.type == CommandType.SHARE }
                    .sortedBy { it.name.lowercase() }
                shareItems.value = shareCommands
                // Reapplies the query already typed, so a load that finishes after the user
                // started searching still shows filtered results.
                filteredShareItems.value = shareCommands.filterByQuery(main.shareReceiverSearchQuery.value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Filters the share commands at once and searches the catalog for the trimmed query; results
     * for a query that has since changed are dropped by the apply/clear helpers.
     */
    fun search(query: String) {
        // Local filtering is immediate and uses the query as typed; only the catalog search uses
        // the trimmed form, so " foo " and "foo" send the same request.
        filteredShareItems.value = shareItems.value.filterByQuery(query)
        val submittedQuery = query.trim()
        // Only the newest query's search keeps running; the cancelled one ends with
        // CancellationException, which is rethrown below rather than logged.
        repositorySearchJob?.cancel()
        // A blank query such as "   " clears the catalog results instead of searching.
        if (submittedQuery.isEmpty()) {
            clearRepositorySearchResults(submittedQuery)
            return
        }
        isRepositorySearchLoading.value = true
        repositorySearchJob = viewModelScope.launch(dispatchers.io) {
            try {
                // Read for every search from the current config, so the sort and the version map
                // reflect what is installed now.
                val installedVersions = readInstalledCommandVersions(jsonService.readCommandsConfig())
                val results = sortCloudCommandsForCatalog(
                    searchCommandCatalog(useCases, submittedQuery),
                    installedVersions
                )
                withContext(dispatchers.main) {
                    applyRepositorySearchResults(submittedQuery, installedVersions, results)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Repository search failed")
                withContext(dispatchers.main) { clearRepositorySearchResults(submittedQuery) }
            }
        }
    }

    fun cancelRepositorySearch() {
        repositorySearchJob?.cancel()
        repositorySearchJob = null
        isRepositorySearchLoading.value = false
    }

    /**
     * Resets the sheet's search, so a new or recreated share sheet starts with an empty query and
     * the full list.
     */
    fun resetQuickCommandDialogState() {
        main.shareReceiverSearchQuery.value = ""
        filteredShareItems.value = shareItems.value
        repositorySearchResults.value = emptyList()
        isRepositorySearchLoading.value = false
    }

    /**
     * Drops what has not reached ForegroundService yet and closes the extras sheet. When that sheet
     * was the next step of a chain, the chain ends there and its shell is stopped. Commands already
     * running are left alone.
     */
    fun abandonCurrentInvocation() {
        invocationJob?.cancel()
        invocationJob = null
        val details = currentExtrasDetails.value
        currentExtrasDetails.value = null
        val processId = details?.third?.processId ?: return
        openRealtimeExtrasProcessIds.remove(processId)
        // openCommandExtras always sets first to false, so a sheet opened there only loses its
        // realtime flag and owns no shell to stop.
        if (details.first) {
            multiStageInputs.remove(processId)
            // Removed before it runs, so the callback fires at most once for this process.
            multiStageCompletionCallbacks.remove(processId)?.invoke()
            startedProcessIds.remove(processId)
            main.dispatchEvent(ViewModelEvent.StopShell(processId))
        }
    }

    /**
     * Opens the extras sheet for [command]. The inputs get a process id when they have none, so
     * the sheet's shell lookups and the run share it.
     */
    fun openCommandExtras(command: CommandModel, shareInputs: ShareInputs = ShareInputs()) {
        // Inputs with processId 424242 keep it; inputs with none get a fresh six-digit id from
        // newProcessId.
        val processId = shareInputs.processId ?: newProcessId()
        currentExtrasDetails.value = Triple(false, command, shareInputs.copy(processId = processId))
    }

    fun isOpenRealtimeExtrasProcess(processId: Int): Boolean = processId in openRealtimeExtrasProcessIds

    /**
     * The runnable form of [command]: its steps resolved against the commands of the config (by id
     * or name). Null when nothing can run: no text, no exec and no resolved step. Preparing a
     * prepared command returns it unchanged.
     */
    @Suppress("UNUSED_PARAMETER", "USELESS_ELVIS")
    fun prepareCommand(command: CommandModel, processId: Int? = null): CommandModel? {
        // Only a step whose resolved is null triggers a lookup; with no steps, or all of them
        // resolved, the command is used as is, which is why preparing twice gives the same object.
        val steps = command.steps ?: emptyList()
        val prepared = if (steps.any { it.resolved == null }) {
            // Uses the cached config, or on an empty cache reads the file on the calling thread
            // and caches it.
            val commands = localCommands.ifEmpty { readLocalCommands(jsonService).orEmpty().also { localCommands = it } }
            // The id match is searched over all commands before any name match, so an id wins over
            // another command's equal name.
            command.withResolvedSteps { stepId ->
                commands.firstOrNull { it.id == stepId } ?: commands.firstOrNull { it.name == stepId }
            }
        } else {
            command
        }
        // Counted after resolution, so steps that name no command in the config do not count.
        val resolvedSteps = (prepared.steps ?: emptyList()).count { it.resolved != null }
        // E.g. a command whose two steps resolve to nothing, with a blank command and a null exec,
        // returns null.
        if (resolvedSteps == 0 && (prepared.command ?: "").isBlank() && (prepared.exec ?: "").isBlank()) {
            Timber.w("Nothing to run for command ${command.name}")
            return null
        }
        // Steps of one command run in one shell, so a chain of several is always multi-stage.
        return if (resolvedSteps > 1 && prepared.multiStage != true) prepared.copy(multiStage = true) else prepared
    }

    /**
     * Runs the first step of [card] on the shared text and files through ForegroundService.
     * [onPostInvoke] runs on the main thread once the command is handed on, or for a multi-stage
     * command when its chain ends.
     */
    fun onCommandClick(
        card: CommandModel,
        inputFiles: List<String>?,
        inputText: String?,
        processId: Int? = null,
        onPostInvoke: () -> Unit = {},
    ) {
        // Registered before the launch, so the run's first lifecycle events are already owned
        // here.
        val id = processId ?: newProcessId()
        startedProcessIds.add(id)
        // Wraps the caller's callback so it always runs on the main dispatcher, whichever thread
        // the task finishes on.
        val onComplete: () -> Unit = { viewModelScope.launch(dispatchers.main) { onPostInvoke() } }
        invocationJob = viewModelScope.launch(dispatchers.io) {
            CommandClickTask(id, this@ShareReceiverViewModel, card, inputText, inputFiles, onComplete).run()
        }
    }

    /**
     * Runs [command] with the extras given in the extras sheet (or stored in a history entry).
     * [inputText] is the shared text, [fileUris] the shared files.
     */
    fun onCommandClickWithExtras(
        command: CommandModel,
        inputText: String?,
        fileUris: List<String>,
        extraInputs: List<CommandExtraInput>,
        processId: Int? = null,
    ) {
        val id = processId ?: newProcessId()
        startedProcessIds.add(id)
        // Running from the sheet ends realtime mode for this process, so the sheet is not kept
        // open for its next steps.
        openRealtimeExtrasProcessIds.remove(id)
        invocationJob = viewModelScope.launch(dispatchers.io) {
            CommandWithExtrasTask(id, this@ShareReceiverViewModel, command, extraInputs, fileUris, inputText).run()
        }
    }

    /**
     * Runs one stage in this view model on the live shell of [processId], without
     * ForegroundService. [useOutputEmitter] is not used by this path.
     */
    @Suppress("UNUSED_PARAMETER")
    fun runCommandDirectly(
        card: CommandModel,
        inputText: String?,
        inputFiles: List<String>,
        processId: Int,
        keepShellAlive: Boolean,
        sendNotifications: Boolean,
        useOutputEmitter: Boolean,
    ) {
        startedProcessIds.add(processId)
        val logsFile = File(application.cacheDir, "$processId.log")
        viewModelScope.launch(dispatchers.io) {
            // Flow errors go to RunCommandErrorHandler through catch and each result goes to the
            // collector; this launch is not kept in invocationJob, so abandonCurrentInvocation
            // does not cancel it.
            useCases.runInteractiveCommand(
                item = card,
                text = inputText.orEmpty(),
                fileUris = inputFiles,
                processId = processId,
            )
                .catch { error ->
                    RunCommandErrorHandler(card, keepShellAlive, this@ShareReceiverViewModel, processId, sendNotifications, logsFile)
                        .handle(error)
                }
                .collect(RunCommandResultCollector(sendNotifications, this@ShareReceiverViewModel, card, logsFile, processId, keepShellAlive))
        }
    }

    /**
     * Uniform over 100000 to 999999 inclusive, so every id has six digits.
     */
    private fun newProcessId(): Int = (100_000..999_999).random()
}

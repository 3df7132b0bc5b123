package com.sollevan.autopieapp.presentation.viewModels

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.HomeCommandPreview
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigLocation
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.domain.AppNotification
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.DependencyRestorePlan
import com.sollevan.use_case.RestoreCommandDependencies
import com.sollevan.use_case.UseCases
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

import java.util.Locale

private val KEYWORD_INSTALL_COMMANDS = linkedMapOf(
    "ffmpeg" to "autopie_pkg_install_once ffmpeg",
    "yt-dlp" to "autopie_pip_install_once yt-dlp",
    "imagemagick" to "autopie_pkg_install_once imagemagick",
    "openssh" to "autopie_pkg_install_once openssh",
    "rsync" to "autopie_pkg_install_once rsync",
)

/**
 * Each helper skips a package that is already installed, so the script can be rerun. ${'$'} puts a
 * literal $ in the shell text.
 */
private val KEYWORD_INSTALL_HELPERS = """
    autopie_pkg_install_once() {
        local package="${'$'}1"

        if dpkg -s "${'$'}package" >/dev/null 2>&1; then
            printf '%s\n' "Package already installed: ${'$'}package"
            return
        fi

        pkg install -y "${'$'}package"
    }

    autopie_pip_install_once() {
        local package="${'$'}1"

        if pip show "${'$'}package" >/dev/null 2>&1; then
            printf '%s\n' "Python package already installed: ${'$'}package"
            return
        fi

        pip install "${'$'}package"
    }
""".trimIndent()

/**
 * Case-insensitive substring match, so "ssh" matches the tag "openssh". An empty keyword matches
 * every command.
 */
fun CloudCommandModel.matchesAnyCloudKeyword(keywords: List<String>): Boolean =
    keywords.any { keyword ->
        id.contains(keyword, ignoreCase = true) ||
            name.contains(keyword, ignoreCase = true) ||
            namespace.contains(keyword, ignoreCase = true) ||
            summary.contains(keyword, ignoreCase = true) ||
            tags.any { tag -> tag.contains(keyword, ignoreCase = true) }
    }

/**
 * " FFmpeg " and "ffmpeg" give one install line, and unknown keywords are dropped. Returns "" when
 * no keyword is known.
 */
fun keywordInstallScriptFor(keywords: List<String>): String {
    val installCommands = keywords
        .map { keyword -> keyword.trim().lowercase(Locale.ROOT) }
        .mapNotNull { keyword -> KEYWORD_INSTALL_COMMANDS[keyword] }
        .distinct()

    if (installCommands.isEmpty()) return ""

    return buildString {
        appendLine(KEYWORD_INSTALL_HELPERS)
        appendLine()
        appendLine(installCommands.joinToString("\n"))
    }
}

/**
 * Each ' becomes '\'', so it's becomes 'it'\''s'.
 */
private fun shellQuote(value: String): String =
    "'${value.replace("'", "'\\''")}'"

/**
 * App-wide state, registered in Koin as a single and shared by every screen and by
 * ProcessManagerService: the event bus, notifications and errors, the selected command, and the
 * settings and package maintenance actions. It is never cleared, so its viewModelScope lives as
 * long as the process.
 */
class MainViewModel(
    application: Application,
    val appPreferences: AppPreferences,
    configPathProvider: AutoPieConfigPathProvider,
    val dispatchers: DispatcherProvider,
) : AndroidViewModel(application), KoinComponent {

    val autoPieConfigPathProvider: AutoPieConfigPathProvider = configPathProvider

    // ProcessManagerService takes this view model in its constructor, so it is resolved on first
    // use, never while this single is being built.
    val processManagerService: ProcessManagerService by inject()
    val useCases: UseCases by inject()
    val dependencyRestore: RestoreCommandDependencies by lazy {
        RestoreCommandDependencies(processManagerService)
    }

    // Hot bus without replay: events sent while nobody collects are dropped. The buffer lets
    // dispatchEvent hand events on without suspending, also from inside a collector of this flow.
    private val events = MutableSharedFlow<ViewModelEvent>(extraBufferCapacity = 64)
    val eventFlow: SharedFlow<ViewModelEvent> = events.asSharedFlow()

    // MainActivity shows both as snackbars; nothing is kept for a later collector.
    private val notificationEvents = MutableSharedFlow<AppNotification>(extraBufferCapacity = 16)
    val notifications: SharedFlow<AppNotification> = notificationEvents.asSharedFlow()
    private val errorEvents = MutableSharedFlow<ViewModelError>(extraBufferCapacity = 16)
    val errors: SharedFlow<ViewModelError> = errorEvents.asSharedFlow()

    // Set by AutoPieStates for the details and history sheets.
    val currentSelectedCommand: MutableState<CommandModel?> = mutableStateOf(null)
    // Name of the command the edit sheet opens.
    val currentCommandKey: MutableState<String> = mutableStateOf("")
    // Kept here, not in the share sheet's view model, so every share sheet reads the same query.
    val shareReceiverSearchQuery: MutableState<String> = mutableStateOf("")

    // The last share sheet activity, held weakly so this single never keeps it alive.
    private var shareSheetReference: WeakReference<Activity>? = null
    var shareSheet: Activity?
        get() = shareSheetReference?.get()
        set(value) {
            shareSheetReference = value?.let { WeakReference(it) }
        }

    var homeCommandPreview: HomeCommandPreview by mutableStateOf(HomeCommandPreview.SUMMARY)

    val autoPieConfigLocation: MutableState<AutoPieConfigLocation> =
        mutableStateOf(AutoPieConfigLocation.DEFAULT)
    var autoPieConfigPath: String by mutableStateOf("")
    val fileLoggingEnabled: MutableState<Boolean> = mutableStateOf(false)
    var fileLoggerPath: String by mutableStateOf("")
    private var fileLoggingTree: Timber.Tree? = null

    var mcpServerActive: Boolean by mutableStateOf(false)

    // The restore-packages dialog: the plan of the last check, whether a check runs, its error.
    val restorePackagesPlan: MutableState<DependencyRestorePlan?> = mutableStateOf(null)
    val restorePackagesLoading: MutableState<Boolean> = mutableStateOf(false)
    val restorePackagesError: MutableState<String?> = mutableStateOf(null)
    private var restorePackagesJob: Job? = null

    val commandsRepositoryChannel: CommandsRepositoryChannel
        get() = CommandsRepositoryChannel.fromPreference(
            appPreferences.getStringSync(AppPreferences.COMMANDS_REPOSITORY_CHANNEL)
        )

    init {
        // The stored settings are read off the main thread; the paths follow the stored location.
        viewModelScope.launch(dispatchers.io) {
            try {
                applyAutoPieConfigLocation(autoPieConfigLocation, autoPieConfigPathProvider.currentLocation())
                val logging = appPreferences.getBoolSync(AppPreferences.FILE_LOGGING_ENABLED, false)
                applyFileLoggingEnabled(fileLoggingEnabled, logging)
                updateFileLogging(logging)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Never suspends: with the buffer full the event is sent from a new coroutine instead.
     */
    fun dispatchEvent(event: ViewModelEvent) {
        if (!events.tryEmit(event)) {
            viewModelScope.launch { events.emit(event) }
        }
    }

    suspend fun emitEvent(event: ViewModelEvent) {
        events.emit(event)
    }

    fun showNotification(notification: AppNotification) {
        Timber.d("Notification: ${notification.message}")
        notificationEvents.tryEmit(notification)
    }

    fun showError(error: ViewModelError) {
        Timber.w(error, "Error shown: ${error.message}")
        errorEvents.tryEmit(error)
    }

    /**
     * The location is stored first, because the provider reads it for the log file path; the
     * commands lists then reload from the config of the new location.
     */
    fun setAutoPieConfigLocation(location: AutoPieConfigLocation) {
        viewModelScope.launch(dispatchers.io) {
            try {
                appPreferences.setString(AppPreferences.AUTOPIE_CONFIG_LOCATION, location.preferenceValue)
                applyAutoPieConfigLocation(autoPieConfigLocation, location)
                updateFileLogging(fileLoggingEnabled.value)
                emitCommandsRefreshEvents()
            } catch (e: Exception) {
                Timber.e(e)
                showError(ViewModelError.Unknown)
            }
        }
    }

    fun setFileLoggingEnabled(enabled: Boolean) {
        applyFileLoggingEnabled(fileLoggingEnabled, enabled)
        viewModelScope.launch(dispatchers.io) {
            try {
                appPreferences.setBool(AppPreferences.FILE_LOGGING_ENABLED, enabled)
                updateFileLogging(enabled)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    // Replaces the file tree, so the log follows the current log file, or removes it.
    private fun updateFileLogging(enabled: Boolean) {
        synchronized(this) {
            fileLoggingTree?.let { Timber.uproot(it) }
            fileLoggingTree = null
            if (enabled) {
                fileLoggingTree = FileLoggingTree(autoPieConfigPathProvider.getLogFile()).also { Timber.plant(it) }
            }
        }
    }

    /**
     * Entry of "Restore command packages": checks the restored config's catalog commands.
     */
    fun restoreCommandsConfig() {
        viewModelScope.launch { checkRestoredCommandsConfig() }
    }

    /**
     * Refreshes the restored catalog commands of commands.json and lists the packages they miss.
     * A check already running is not started twice.
     */
    fun checkRestoredPackages() {
        if (restorePackagesJob?.isActive == true) return
        restorePackagesError.value = null
        restorePackagesLoading.value = true
        restorePackagesJob = viewModelScope.launch(dispatchers.io, CoroutineStart.LAZY) {
            try {
                val plan = checkRestoredPackagesPlan()
                withContext(dispatchers.main) { restorePackagesPlan.value = plan }
                // The check may have rewritten commands.json with the catalog's versions.
                emitCommandsRefreshEvents()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e)
                val message = e.message ?: "Could not check the command packages."
                withContext(dispatchers.main) { restorePackagesError.value = message }
            } finally {
                withContext(dispatchers.main + NonCancellable) {
                    restorePackagesLoading.value = false
                }
            }
        }
        restorePackagesJob?.start()
    }

    /**
     * Runs the install script for the packages of the last plan that are still missing; with
     * nothing missing the plan is checked again instead.
     */
    fun installRestoredPackages() {
        val plan = restorePackagesPlan.value ?: return checkRestoredPackages()
        if (restorePackagesJob?.isActive == true) return
        restorePackagesError.value = null
        restorePackagesLoading.value = true
        restorePackagesJob = viewModelScope.launch(dispatchers.io, CoroutineStart.LAZY) {
            try {
                if (!dependencyRestore.install(plan)) {
                    Timber.d("No restored packages are missing")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e)
                val message = e.message ?: "Could not install the missing packages."
                withContext(dispatchers.main) {
                    restorePackagesError.value = message
                    restorePackagesLoading.value = false
                }
                return@launch
            }
            // The plan is checked again, so the dialog shows what is still missing.
            withContext(dispatchers.main) {
                restorePackagesPlan.value = null
                restorePackagesLoading.value = false
                restorePackagesJob = null
                checkRestoredPackages()
            }
        }
        // Started after the assignment, so a quick finish cannot be overwritten by this job.
        restorePackagesJob?.start()
    }

    fun dismissRestorePackages() {
        restorePackagesJob?.cancel()
        restorePackagesJob = null
        restorePackagesPlan.value = null
        restorePackagesError.value = null
        restorePackagesLoading.value = false
    }

    /**
     * Runs the install lines of the known keywords in the prefix and throws when the script fails,
     * so the keyword prompt is not marked handled.
     */
    suspend fun runKeywordInstallCommands(keywords: List<String>) {
        val script = keywordInstallScriptFor(keywords)
        if (script.isEmpty()) return
        if (!processManagerService.openRestoreInstallation(script)) {
            throw IllegalStateException("The package install commands failed.")
        }
    }

    /**
     * Home and the share sheet reload their commands.
     */
    fun onCloudCommandsInstalled() {
        viewModelScope.launch { emitCommandsRefreshEvents() }
    }
}

/**
 * Appends every log line to the file logger's file. Failures are dropped, since logging them would
 * come back here.
 */
private class FileLoggingTree(private val file: File) : Timber.Tree() {
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            val level = when (priority) {
                Log.VERBOSE -> "V"
                Log.DEBUG -> "D"
                Log.INFO -> "I"
                Log.WARN -> "W"
                Log.ERROR -> "E"
                else -> "A"
            }
            val line = buildString {
                append(timeFormat.format(Date())).append(' ').append(level).append(' ')
                // Timber has already appended the stack trace of t to the message.
                append(tag ?: "-").append(": ").append(message).append('\n')
            }
            synchronized(this) {
                file.parentFile?.mkdirs()
                file.appendText(line)
            }
        } catch (e: Exception) {
            // Dropped on purpose.
        }
    }
}

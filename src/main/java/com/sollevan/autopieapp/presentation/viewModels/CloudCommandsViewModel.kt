/*
 * Cloud commands are listed, sorted, documented and installed from here. The top-level helpers
 * decide whether a catalog entry is newer than the installed copy and order the catalog so that
 * updates come first. The view model keeps the catalog and the installed versions in state flows.
 * It re-sorts the catalog each time the installed versions are re-read: at start, after a load,
 * after an install and on each CommandsConfigChanged event. selectCommand must run before
 * loadSelectedCommandDocumentation or installSelectedCommand, because both return at once when
 * nothing is selected.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import com.sollevan.autopieapp.data.services.GithubApiService
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.CloudCommandDocumentation
import com.sollevan.use_case.UseCases
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * A blank catalog version never counts as an update. A blank installed version is compared as
 * DEFAULT_INSTALLED_VERSION rather than as an empty string.
 */
internal fun isCloudCommandUpdateAvailable(
    catalogVersion: String,
    installedVersion: String
): Boolean = catalogVersion.isNotBlank() &&
    GithubApiService.compareVersions(catalogVersion, installedVersion.ifBlank { DEFAULT_INSTALLED_VERSION }) > 0

// Commands with updates come first, then the newest, then by name and id.
internal fun sortCloudCommandsForCatalog(
    commands: List<CloudCommandModel>,
    installedVersions: Map<String, String>
): List<CloudCommandModel> {
    // A command with no entry in installedVersions is never an update, so commands that are not
    // installed sort after installed ones that have updates.
    fun CloudCommandModel.isUpdateAvailable(): Boolean = installedVersions[id]
        ?.let { installedVersion -> isCloudCommandUpdateAvailable(version, installedVersion) }
        ?: false

    // Descending on the Boolean puts true first. Descending on the nullable Instant puts commands
    // with no readable timestamp after all dated ones. The lowercased name makes ties
    // case-insensitive, and id is the last tie-break.
    val comparator = compareByDescending<CloudCommandModel>(CloudCommandModel::isUpdateAvailable)
        .thenByDescending(CloudCommandModel::catalogTimestamp)
        .thenBy { it.name.lowercase() }
        .thenBy(CloudCommandModel::id)

    // sortedWith returns a new list and is stable, so the input list is left as it is.
    return commands.sortedWith(comparator)
}

/**
 * updatedAt wins when it parses. Otherwise addedAt is tried. A value that Instant.parse rejects
 * counts as absent instead of throwing, and with neither usable the result is null.
 */
private fun CloudCommandModel.catalogTimestamp(): Instant? =
    sequenceOf(updatedAt, addedAt)
        .filterNotNull()
        .mapNotNull { timestamp ->
            runCatching { Instant.parse(timestamp) }.getOrNull()
        }
        .firstOrNull()

/**
 * Used only when an installed version is blank.
 */
private const val DEFAULT_INSTALLED_VERSION = "0"

// Set once the user closes the contribution banner of the catalog page.
private val CONTRIBUTION_BANNER_DISMISSED = booleanPreferencesKey("contribution_banner_dismissed")

/**
 * The command catalog: its list for the catalog page, the selected command's details sheet
 * (documentation, install or update) and the installed versions. One instance per
 * ViewModelStoreOwner, so the details sheet reads the selection of its own screen.
 */
class CloudCommandsViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    // Koin resolves these lazily, on first access.
    private val main: MainViewModel by inject()
    private val useCases: UseCases by inject()
    private val jsonService: JsonService by inject()
    private val appPreferences: AppPreferences by inject()
    private val dispatchers: DispatcherProvider by inject()

    // Always replaced as a whole list, never changed in place, so collectors see each new order.
    private val catalog = MutableStateFlow<List<CloudCommandModel>>(emptyList())
    // Sorted with sortCloudCommandsForCatalog against the installed versions.
    val cloudCommands: StateFlow<List<CloudCommandModel>> = catalog.asStateFlow()

    // Catalog id to the version installed in commands.json.
    private val installedVersions = MutableStateFlow<Map<String, String>>(emptyMap())
    val installedCommandVersions: StateFlow<Map<String, String>> = installedVersions.asStateFlow()

    // True from the start of loadCloudCommands until its coroutine ends, whether it succeeds,
    // fails or is cancelled.
    val isLoading: MutableState<Boolean> = mutableStateOf(false)
    val catalogError: MutableState<String?> = mutableStateOf(null)
    val showContributionBanner: MutableState<Boolean> = mutableStateOf(false)

    val selectedCommand: MutableState<CloudCommandModel?> = mutableStateOf(null)
    val selectedCommandDocumentation: MutableState<CloudCommandDocumentation?> = mutableStateOf(null)
    val detailsLoading: MutableState<Boolean> = mutableStateOf(false)
    val installInProgress: MutableState<Boolean> = mutableStateOf(false)

    // Holds the running load so that overlapping calls to loadCloudCommands are dropped.
    private var catalogJob: Job? = null

    init {
        // The installed versions are read before the banner flag, so the first sort already uses
        // them.
        viewModelScope.launch {
            refreshInstalledVersions()
            showContributionBanner.value = withContext(dispatchers.io) {
                // A missing preference reads as false, so the banner shows until it is dismissed.
                !appPreferences.getBoolSync(CONTRIBUTION_BANNER_DISMISSED, false)
            }
        }
        // Installs, deletes and restores elsewhere change the installed versions.
        viewModelScope.launch {
            // Collects for the whole life of viewModelScope.
            main.eventFlow.collect { event ->
                if (event is ViewModelEvent.CommandsConfigChanged) refreshInstalledVersions()
            }
        }
    }

    // Re-sorts the current catalog as well, because the update flags that lead the sort order
    // depend on these versions.
    private suspend fun refreshInstalledVersions() {
        try {
            installedVersions.value = withContext(dispatchers.io) {
                readInstalledCommandVersions(jsonService.readCommandsConfig())
            }
            catalog.value = sortCloudCommandsForCatalog(catalog.value, installedVersions.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previous versions and order stay.
            Timber.e(e)
        }
    }

    /**
     * Loads the catalog (downloaded again when stale, or always with [force]). On failure the
     * previous list stays and catalogError says why.
     */
    fun loadCloudCommands(force: Boolean = false) {
        // A call made while a load runs is ignored, even with force set to true.
        if (catalogJob?.isActive == true) return
        isLoading.value = true
        catalogError.value = null
        catalogJob = viewModelScope.launch {
            try {
                // Even when this reports false, the catalog is still read from the local
                // repository file, so an older list can be shown with an error.
                val refreshed = AutoPieCoreService.fetchLatestRepositoryJson(force)
                val commands = withContext(dispatchers.io) {
                    // distinctBy keeps the first entry for each id.
                    useCases.getRepoCommandsList(AutoPieCoreService.repositoryJsonFile().absolutePath)
                        .distinctBy { it.id }
                }
                // Refreshed before sorting, so the new list is ordered against current versions.
                refreshInstalledVersions()
                catalog.value = sortCloudCommandsForCatalog(commands, installedVersions.value)
                // The list is still published; the message only marks it as possibly stale.
                if (!refreshed) catalogError.value = "Could not refresh the command catalog."
            } catch (e: CancellationException) {
                throw e
            } catch (e: ViewModelError) {
                Timber.e(e)
                catalogError.value = e.message
            } catch (e: Exception) {
                Timber.e(e)
                catalogError.value = "The command catalog could not be read."
            } finally {
                isLoading.value = false
            }
        }
    }

    // The documentation is cleared only when a different id is selected, so reselecting the same
    // command keeps what was loaded.
    fun selectCommand(command: CloudCommandModel, installedVersion: String?) {
        if (selectedCommand.value?.id != command.id) selectedCommandDocumentation.value = null
        selectedCommand.value = command
        // A version passed by the caller overrides the stored entry. A null version leaves the map
        // unchanged.
        if (installedVersion != null && installedVersions.value[command.id] != installedVersion) {
            installedVersions.value = installedVersions.value + (command.id to installedVersion)
        }
    }

    /**
     * Fetches the README, CHANGELOG and compatibility of the selected command. A failure leaves no
     * documentation; the sheet still offers the install.
     */
    suspend fun loadSelectedCommandDocumentation() {
        val command = selectedCommand.value ?: return
        detailsLoading.value = true
        try {
            val documentation = withContext(dispatchers.io) { useCases.getCloudCommandDocumentation(command.id) }
            // The result is discarded if the selection changed during the fetch, so one command's
            // documentation never shows under another.
            if (selectedCommand.value?.id == command.id) selectedCommandDocumentation.value = documentation
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Documentation of ${command.id} is unavailable")
            if (selectedCommand.value?.id == command.id) selectedCommandDocumentation.value = null
        } finally {
            detailsLoading.value = false
        }
    }

    /**
     * Installs (or updates) the selected command with its dependencies; Home and the share sheet
     * reload, then [onInstalled] runs. A second tap while installing does nothing.
     */
    fun installSelectedCommand(onInstalled: () -> Unit) {
        val command = selectedCommand.value ?: return
        if (installInProgress.value) return
        // Set synchronously, before launch, so a second tap is rejected even before the coroutine
        // starts.
        installInProgress.value = true
        viewModelScope.launch {
            try {
                useCases.installCloudCommand(command.id)
                // Versions are refreshed before main and onInstalled run, so the sheet already
                // shows the new version. onInstalled runs only on success.
                refreshInstalledVersions()
                main.onCloudCommandsInstalled()
                onInstalled()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ViewModelError) {
                main.showError(e)
            } catch (e: Exception) {
                Timber.e(e, "Install of ${command.id} failed")
                // Any other failure is reported to the user as CommandRepoUnavailable; the cause
                // only goes to the log.
                main.showError(ViewModelError.CommandRepoUnavailable)
            } finally {
                installInProgress.value = false
            }
        }
    }

    fun dismissContributionBanner() {
        // The banner hides at once. The flag is written on io afterwards, and nothing waits for
        // the write.
        showContributionBanner.value = false
        viewModelScope.launch(dispatchers.io) {
            appPreferences.setBool(CONTRIBUTION_BANNER_DISMISSED, true)
        }
    }
}

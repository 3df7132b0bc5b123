/*
 * Backs the Home tab. It reads commands.json into a sorted list, keeps a copy filtered by the
 * query for display, searches the command catalog for the same query, and exposes the tag chips as
 * a flow combined from history, user tags and a preference. Loads run at start and whenever
 * MainViewModel emits RefreshCommandsList, and each new load cancels the previous one through
 * loadJob. A search filters the local list at once and keeps one catalog job at a time. It
 * publishes results only while the visible query still matches.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.UserTagEntity
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.UseCases
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The Home tab: the commands of commands.json and their search, the catalog hits for the query,
 * and the tag chips (most used packages and user tags).
 */
class CommandsListScreenViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    val main: MainViewModel by inject()
    private val useCases: UseCases by inject()
    private val jsonService: JsonService by inject()
    private val appDatabase: AppDatabase by inject()
    private val appPreferences: AppPreferences by inject()
    private val dispatchers: DispatcherProvider by inject()

    private val commands = MutableStateFlow<List<CommandModel>>(emptyList())
    private val filteredCommands = MutableStateFlow<List<CommandModel>>(emptyList())
    val filteredListOfCommands: StateFlow<List<CommandModel>> = filteredCommands.asStateFlow()

    private val repositoryResults = MutableStateFlow<List<CloudCommandModel>>(emptyList())
    val repositorySearchResults: StateFlow<List<CloudCommandModel>> = repositoryResults.asStateFlow()

    /**
     * Shared only while the UI collects it, and kept alive for 5 s after the last collector so a
     * configuration change doesn't restart the database queries. The value is empty until the
     * sources first combine.
     */
    val mostUsedPackages: StateFlow<List<String>> =
        mostUsedPackagesFlow(appDatabase, appPreferences, useCases)
            .flowOn(dispatchers.io)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val searchCommandQuery: MutableState<String> = mutableStateOf("")
    /**
     * Starts as true because init begins loading at once.
     */
    val isLoading: MutableState<Boolean> = mutableStateOf(true)
    val configUnavailable: MutableState<Boolean> = mutableStateOf(false)
    val isRepositorySearchLoading: MutableState<Boolean> = mutableStateOf(false)

    /**
     * The job handles are kept so a newer load or search can cancel the older one before it
     * overwrites newer results.
     */
    private var loadJob: Job? = null
    private var repositorySearchJob: Job? = null

    init {
        loadCommands()
        // Delete, clone, create, edit and catalog installs ask for a reload this way.
        viewModelScope.launch {
            // Collects for the life of viewModelScope and ignores every other event.
            main.eventFlow.collect { event ->
                if (event is ViewModelEvent.RefreshCommandsList) loadCommands()
            }
        }
    }

    /**
     * Reads commands.json again; the spinner shows only while the list is still empty.
     */
    private fun loadCommands() {
        loadJob?.cancel()
        // When a non-empty list is reloaded, the old items stay visible and no spinner is shown.
        if (commands.value.isEmpty()) isLoading.value = true
        loadJob = viewModelScope.launch {
            try {
                val loaded = withContext(dispatchers.io) { readLocalCommands(jsonService) }
                // A null read marks the config as unavailable and empties the list. An exception
                // marks it unavailable too, but keeps the previous list.
                configUnavailable.value = loaded == null
                commands.value = loaded.orEmpty().sortedBy { it.name.lowercase() }
                // The current query is applied again, so a reload keeps the user's filter.
                filteredCommands.value = commands.value.filterByQuery(searchCommandQuery.value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e)
                configUnavailable.value = true
            } finally {
                isLoading.value = false
            }
        }
    }

    /**
     * Filters the commands at once and searches the catalog for the trimmed query. Catalog results
     * that arrive after the query changed are dropped.
     */
    fun searchInCommands(query: String) {
        // The untrimmed query is passed, because filterByQuery trims it itself.
        filteredCommands.value = commands.value.filterByQuery(query)
        val submittedQuery = query.trim()
        repositorySearchJob?.cancel()
        if (submittedQuery.isEmpty()) {
            repositoryResults.value = emptyList()
            isRepositorySearchLoading.value = false
            return
        }
        isRepositorySearchLoading.value = true
        repositorySearchJob = viewModelScope.launch {
            val results = try {
                withContext(dispatchers.io) {
                    searchCommandCatalog(useCases, submittedQuery).sortedWith(CommandNameComparator())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Repository search failed")
                // A failed search shows up as no results rather than as an error.
                emptyList()
            }
            // This compares against searchCommandQuery, so that state must already hold the new
            // query before this call. A stale job leaves both the results and the loading flag to
            // the newer search.
            if (searchCommandQuery.value.trim() == submittedQuery) {
                repositoryResults.value = results
                isRepositorySearchLoading.value = false
            }
        }
    }

    /**
     * Adds the tag unless a user tag of that name exists; the chips follow the tag table.
     */
    fun addUserTag(tag: String) {
        val name = tag.trim()
        if (name.isEmpty()) return
        // Runs entirely on the IO dispatcher, including the error report.
        viewModelScope.launch(dispatchers.io) {
            try {
                val tagsDao = appDatabase.userTagsDao()
                // Checks and then inserts, so an existing name is not added twice. The name is
                // stored trimmed.
                if (tagsDao.getTagByName(name) == null) {
                    tagsDao.insertAll(listOf(UserTagEntity(id = UUID.randomUUID().toString(), tag = name)))
                }
            } catch (e: Exception) {
                Timber.e(e)
                main.showError(ViewModelError.Unknown)
            }
        }
    }

    /**
     * Deletes a user tag. Tags taken from the history can't be deleted; that is shown as an error.
     * Returns whether a tag was deleted; it never throws, because it runs in viewModelScope.
     */
    suspend fun deleteUserTag(tag: String): Boolean = try {
        // On success, the result of useCases.deleteUserTag is returned as it is.
        withContext(dispatchers.io) { useCases.deleteUserTag(tag) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ViewModelError) {
        main.showError(e)
        false
    } catch (e: Exception) {
        Timber.e(e)
        main.showError(ViewModelError.Unknown)
        false
    }
}

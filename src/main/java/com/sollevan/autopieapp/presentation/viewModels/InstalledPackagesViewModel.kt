/*
 * Lists the entries of the packages directory once, in init, sorted by lowercase name, and
 * publishes a filtered copy whenever search is called. The full list lives in a plain field; only
 * the filtered view is a StateFlow. The first filter uses whatever searchQuery holds when the
 * listing finishes.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.InstalledPackageModel
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.core.DispatcherProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The app packages a command's exec can name: the entries of the packages folder, filtered by name.
 */
class InstalledPackagesViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    private val processManagerService: ProcessManagerService by inject()
    private val dispatchers: DispatcherProvider by inject()

    private var packages: List<InstalledPackageModel> = emptyList()
    private val filtered = MutableStateFlow<List<InstalledPackageModel>>(emptyList())
    val filteredPackages: StateFlow<List<InstalledPackageModel>> = filtered.asStateFlow()

    val searchQuery: MutableState<String> = mutableStateOf("")

    init {
        viewModelScope.launch(dispatchers.io) {
            try {
                // listFiles returns null for a missing or unreadable directory, and orEmpty turns
                // that into an empty list.
                packages = processManagerService.packagesDirectory().listFiles().orEmpty()
                    .map { InstalledPackageModel(name = it.name, path = it.absolutePath) }
                    .sortedBy { it.name.lowercase() }
                filtered.value = packages.filterByName(searchQuery.value)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun search(query: String) {
        // Until init has finished, packages is still empty, so an early search shows nothing until
        // the listing is published.
        filtered.value = packages.filterByName(query)
    }

    private fun List<InstalledPackageModel>.filterByName(query: String): List<InstalledPackageModel> {
        val trimmed = query.trim()
        // A blank query returns the list itself, unfiltered.
        if (trimmed.isEmpty()) return this
        return filter { it.name.contains(trimmed, ignoreCase = true) }
    }
}

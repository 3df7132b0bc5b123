/*
 * Pages the backend's package list into one growing list. Each loadMorePackages call asks
 * ApiService for the page after the stored cursor, appends its items, and stores both the next
 * cursor and whether another page exists. The loading flag prevents overlapping requests. A
 * failure leaves the list and the cursor as they were, so the next call asks for the same page
 * again. Choosing a package stores it in selectedPackage and sends MainViewModel an event that
 * opens the details sheet.
 */
package com.sollevan.autopieapp.presentation.viewModels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.apiService.ApiService
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudPackageModel
import com.sollevan.core.DispatcherProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The package list of the backend ("Explore Packages"), paged by its cursor, and the package shown
 * in the details sheet.
 */
class CloudPackagesViewModel : ViewModel(), KoinComponent {

    val main: MainViewModel by inject()
    private val apiService: ApiService by inject()
    private val dispatchers: DispatcherProvider by inject()

    private val loading: MutableState<Boolean> = mutableStateOf(false)

    private val loadedPackages = MutableStateFlow<List<CloudPackageModel>>(emptyList())
    val packages: StateFlow<List<CloudPackageModel>> = loadedPackages.asStateFlow()
    val hasMorePackages: MutableState<Boolean> = mutableStateOf(true)
    val packagesError: MutableState<String?> = mutableStateOf(null)
    val selectedPackage: MutableState<CloudPackageModel?> = mutableStateOf(null)

    // Cursor of the next page; "" asks for the first one.
    private var cursor: String = ""

    fun isLoading(): MutableState<Boolean> = loading

    /**
     * Appends the next page while the backend has one. A failed page keeps the loaded ones and
     * sets packagesError; the next call retries it.
     */
    fun loadMorePackages() {
        // Returns early while a page is in flight, so two calls can't request the same cursor and
        // append its items twice. It also stops once hasMorePackages is false.
        if (loading.value || !hasMorePackages.value) return
        loading.value = true
        packagesError.value = null
        viewModelScope.launch {
            try {
                val response = withContext(dispatchers.io) {
                    // first() takes only the first emission of the returned flow. The query stays
                    // empty, so the whole list is paged.
                    apiService.getMorePackages(query = "", cursor = cursor).first()
                }
                val page = response.data
                    ?: throw IllegalStateException(response.message ?: "The package list is unavailable.")
                // The cursor moves only after the items are appended, so a failure before this
                // point leaves it on the failed page for the retry.
                loadedPackages.value = loadedPackages.value + page.items
                cursor = page.cursor
                hasMorePackages.value = page.hasNext
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as a page error.
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Package page failed")
                packagesError.value = e.message?.takeIf { it.isNotBlank() } ?: "The package list is unavailable."
            } finally {
                loading.value = false
            }
        }
    }

    fun selectPackage(pack: CloudPackageModel) {
        selectedPackage.value = pack
        main.dispatchEvent(ViewModelEvent.OpenCloudPackageDetails)
    }
}

/*
 * Loads two things on demand for the history sheet, each into its own StateFlow: the stored runs
 * of one command and that command's details. getCommandHistory reads the run table through the DAO
 * on the IO dispatcher and sorts it. getCommand asks the use cases for the details and reports
 * failures through MainViewModel. The two loads don't depend on each other and can run in any
 * order.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandHistoryEntity
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.UseCases
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The runs of one command (the history sheet keys an instance by the command name) and the
 * command's current details.
 */
class CommandHistoryViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    private val main: MainViewModel by inject()
    private val useCases: UseCases by inject()
    private val appDatabase: AppDatabase by inject()
    private val dispatchers: DispatcherProvider by inject()

    private val history = MutableStateFlow<List<CommandHistoryEntity>>(emptyList())
    val commandsHistoryResult: StateFlow<List<CommandHistoryEntity>> = history.asStateFlow()

    // An empty command until getCommand has loaded it; preparing it to run gives null, so a retry
    // before then does nothing.
    private val details = MutableStateFlow(CommandModel())
    val commandDetails: StateFlow<CommandModel> = details.asStateFlow()

    /**
     * Loads the runs of the command named [name], newest first (ids are start times in ms).
     */
    fun getCommandHistory(name: String) {
        viewModelScope.launch {
            try {
                history.value = withContext(dispatchers.io) {
                    appDatabase.commandHistoryDao().getAllWithName(name)
                        .sortedByDescending { it.id.toLongOrNull() ?: Long.MIN_VALUE }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed read is only logged, and the list keeps its previous value.
                Timber.e(e)
            }
        }
    }

    fun getCommand(name: String) {
        viewModelScope.launch {
            try {
                details.value = withContext(dispatchers.io) { useCases.getCommandDetails(name) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ViewModelError) {
                main.showError(e)
            } catch (e: Exception) {
                Timber.e(e)
                main.showError(ViewModelError.Unknown)
            }
        }
    }
}

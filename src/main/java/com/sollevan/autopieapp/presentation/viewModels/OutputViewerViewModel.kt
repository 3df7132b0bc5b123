/*
 * Shows one log at a time. streamFile starts a polling job that rereads the file whenever its size
 * or modification time differs from the last read, and publishes the text. closeLogStream stops
 * that job. Starting a new stream cancels the old job first, so only one file is followed at a
 * time. currentLogPath and currentCommandName are held for the screen, and the stream doesn't use
 * them.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.core.DispatcherProvider
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

// How often a streamed log file is checked for new output.
private const val LOG_POLL_INTERVAL_MILLIS = 300L

/**
 * The log viewer: which log is shown, for which command, and the log's text while it grows.
 */
class OutputViewerViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    private val dispatchers: DispatcherProvider by inject()

    val currentLogPath: MutableState<String?> = mutableStateOf(null)
    val currentCommandName: MutableState<String> = mutableStateOf("")

    private val content = MutableStateFlow("")
    val logContent: StateFlow<String> = content.asStateFlow()

    private var streamJob: Job? = null

    /**
     * Follows the file at [path]: its text is read again whenever its size or time changes, until
     * closeLogStream or another streamFile. A file that does not exist yet is waited for.
     */
    fun streamFile(path: String) {
        streamJob?.cancel()
        // Cleared at once so the previous log's text is not shown for the new path.
        content.value = ""
        val file = File(path)
        streamJob = viewModelScope.launch(dispatchers.io) {
            // Starting at -1 makes the first check of an existing file differ from the stored
            // values, so its text is read at once.
            var lastLength = -1L
            var lastModified = -1L
            while (isActive) {
                try {
                    val length = file.length()
                    val modified = file.lastModified()
                    // For a missing file, isFile is false, so nothing is read and the stored
                    // values stay until the file appears.
                    if (file.isFile && (length != lastLength || modified != lastModified)) {
                        lastLength = length
                        lastModified = modified
                        // The whole file is read each time, not just the new bytes.
                        content.value = file.readText()
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Cannot read log $path")
                }
                delay(LOG_POLL_INTERVAL_MILLIS)
            }
        }
    }

    fun closeLogStream() {
        streamJob?.cancel()
        streamJob = null
        content.value = ""
    }
}

/*
 * Shows a log viewer for one command. The activity reads a log file path and a command name from
 * its launch intent, and a Compose effect copies them into a Koin-provided view model, which
 * streams that file. The bottom sheet is drawn from the model's path state. When the effect is
 * disposed, it clears the path and name and closes the stream.
 */
package com.sollevan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.sollevan.autopieapp.presentation.screens.OutputViewerBottomSheet
import com.sollevan.autopieapp.presentation.viewModels.OutputViewerViewModel
import com.sollevan.ui.theme.AutoPieTheme
import com.sollevan.utils.getActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

class OutputViewerActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d(intent.toString())
        // Either extra may be null. A null logFile means nothing is streamed, the path stays unset
        // and the sheet never opens.
        val logFile = intent.getStringExtra("logFile")
        val commandName = intent.getStringExtra("commandName")

        Timber.d("Received data - $commandName ,  $logFile")
        setContent {
            val context = LocalContext.current
            val activity = context.getActivity()
            val model: OutputViewerViewModel = koinViewModel()


            val scope = rememberCoroutineScope()

            // Keyed on logFile, so the setup and its onDispose run again only when that value
            // changes or the content leaves composition. Streaming starts 100 ms after the effect
            // starts.
            DisposableEffect(logFile) {
                scope.launch {
                    delay(100)
                    if (logFile != null) {
                        Timber.d("Fetching output from $logFile")

                        model.currentLogPath.value = logFile
                        // A missing command name is stored as an empty string, the same value
                        // onDispose resets it to.
                        model.currentCommandName.value = commandName ?: ""

                        model.streamFile(logFile)
                    }
                }

                onDispose {
                    Timber.d("Unsetting current command $logFile")
                    model.currentLogPath.value = null
                    model.currentCommandName.value = ""
                    model.closeLogStream()
                }

            }
            val logSheetState = rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
                confirmValueChange = {
                    it != SheetValue.Hidden
                },
            )
            // With skipPartiallyExpanded, and with every change to Hidden rejected, a swipe or
            // outside tap cannot close this sheet.
            val outputSheetState = rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
                confirmValueChange = {
                    it != SheetValue.Hidden
                },
            )

            val outputSheetOpen = remember { mutableStateOf(false) }


            // The output sheet is shown exactly while a log path is set. Clearing the path in
            // onDispose also closes it.
            LaunchedEffect(model.currentLogPath.value) {
                outputSheetOpen.value = (model.currentLogPath.value != null)
            }

            AutoPieTheme {
                // The sheet gets outputSheetOpen itself and may change it. The LaunchedEffect
                // above writes it again only when currentLogPath changes.
                if (outputSheetOpen.value) {
                    OutputViewerBottomSheet(
                        state = outputSheetState,
                        open = outputSheetOpen,
                        title = "LOG_VIEWER"
                    )
                }
            }
        }
    }
}

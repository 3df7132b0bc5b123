package com.sollevan

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.hasUnsetRequiredExtras
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.presentation.screens.CommandExtrasBottomSheet
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.autopieapp.presentation.viewModels.finishDirectActivityAfterDelay
import com.sollevan.ui.theme.AutoPieTheme
import com.sollevan.use_case.GetCommandDetails
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Target of a pinned launcher shortcut (and of the widget): runs the command named by the
 * "commandId" extra, or shows its extras sheet when required extras are unset, then finishes.
 */
class DirectCommandActivity : ComponentActivity() {

    private val jsonService: JsonService by KoinJavaComponent.inject(JsonService::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shortcut passes the command name, which is the key in commands.json.
        val commandName = intent.getStringExtra("commandId")
        Timber.d("Direct command: $commandName")
        if (commandName.isNullOrBlank()) {
            finish()
            return
        }

        setContent {
            val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
            val extrasSheetState = rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
                confirmValueChange = { it != SheetValue.Hidden })
            val isShowExtras = remember { mutableStateOf(false) }

            // The extras sheet is shown while the view model holds extras details.
            LaunchedEffect(shareReceiverViewModel.currentExtrasDetails.value) {
                isShowExtras.value = shareReceiverViewModel.currentExtrasDetails.value != null
            }

            // Once per start: look the command up, then run it or ask for its extras.
            LaunchedEffect(commandName) {
                val command = try {
                    GetCommandDetails(jsonService)(commandName)
                } catch (e: Exception) {
                    Timber.e(e)
                    Toast.makeText(this@DirectCommandActivity, e.message ?: "Command not found", Toast.LENGTH_SHORT).show()
                    finish()
                    return@LaunchedEffect
                }
                val preparedCommand = shareReceiverViewModel.prepareCommand(command)
                if (preparedCommand == null) {
                    finish()
                    return@LaunchedEffect
                }
                val commandToInvoke = firstStepOrSelf(preparedCommand)
                if (commandToInvoke.hasUnsetRequiredExtras()) {
                    shareReceiverViewModel.openCommandExtras(commandToInvoke)
                    return@LaunchedEffect
                }
                shareReceiverViewModel.onCommandClick(
                    card = commandToInvoke,
                    inputFiles = emptyList(),
                    inputText = null,
                    onPostInvoke = {
                        shareReceiverViewModel.viewModelScope.launch {
                            shareReceiverViewModel.finishDirectActivityAfterDelay(this@DirectCommandActivity)
                        }
                    }
                )
            }

            AutoPieTheme {
                if (isShowExtras.value) {
                    CommandExtrasBottomSheet(
                        sheetState = extrasSheetState,
                        isShow = isShowExtras,
                        callerPlatform = "DIRECT_ICON"
                    )
                }
            }
        }
    }
}

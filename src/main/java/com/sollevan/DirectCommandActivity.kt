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
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.hasUnsetRequiredExtras
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.presentation.screens.CommandExtrasBottomSheet
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.autopieapp.presentation.viewModels.finishDirectActivityAfterDelay
import com.sollevan.ui.theme.AutoPieTheme
import com.sollevan.use_case.GetCommandDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Target of a pinned launcher shortcut (and of the widget): runs the command named by the
 * "commandId" extra, or shows its extras sheet when required extras are unset, then finishes.
 */
class DirectCommandActivity : ComponentActivity() {

    private val jsonService: JsonService by KoinJavaComponent.inject(JsonService::class.java)
    // The same instance that koinViewModel() gives the extras sheet in this activity.
    private val shareReceiverViewModel: ShareReceiverViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shortcut passes the command name, which is the key in commands.json.
        val commandName = intent.getStringExtra("commandId")
        Timber.d("Direct command: $commandName")
        if (commandName.isNullOrBlank()) {
            finish()
            return
        }

        // The lookup reads commands.json, so it runs on IO; the view model is used on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val command = try {
                GetCommandDetails(jsonService)(commandName)
            } catch (e: Exception) {
                Timber.e(e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@DirectCommandActivity, e.message ?: "Command not found", Toast.LENGTH_SHORT).show()
                    finish()
                }
                return@launch
            }
            withContext(Dispatchers.Main) { runOrAskForExtras(command) }
        }

        setContent {
            val extrasSheetState = rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
                confirmValueChange = { it != SheetValue.Hidden })
            val isShowExtras = remember { mutableStateOf(false) }

            // The extras sheet is shown while the view model holds extras details.
            LaunchedEffect(shareReceiverViewModel.currentExtrasDetails.value) {
                isShowExtras.value = shareReceiverViewModel.currentExtrasDetails.value != null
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

    /**
     * Same rule as a tap on a share card: unset required extras open the extras sheet, otherwise
     * the command runs and the activity finishes shortly after.
     */
    private fun runOrAskForExtras(command: CommandModel) {
        val preparedCommand = shareReceiverViewModel.prepareCommand(command)
        if (preparedCommand == null) {
            finish()
            return
        }
        val commandToInvoke = firstStepOrSelf(preparedCommand)
        if (commandToInvoke.hasUnsetRequiredExtras()) {
            shareReceiverViewModel.openCommandExtras(commandToInvoke)
            return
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
}

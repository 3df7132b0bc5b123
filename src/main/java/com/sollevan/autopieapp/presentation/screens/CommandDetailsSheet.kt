/*
 * Shows a modal bottom sheet of actions for the command currently selected in
 * `ShareReceiverViewModel.main`, and shows nothing when no command is selected. Each option works
 * on that captured `CommandModel`, then closes the sheet by setting `open` to false. Edit, history
 * and refresh go through events dispatched to the main view model. Clone and debug mode go through
 * `CreateCommandViewModel`, and pinning a shortcut or widget goes through platform helpers. The
 * caller owns `open` and the `SheetState`; this code only ever clears `open`.
 */
package com.sollevan.autopieapp.presentation.screens

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.DirectCommandActivity
import com.sollevan.R
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.elements.AutoPiePrimaryButton
import com.sollevan.autopieapp.presentation.elements.OptionItem
import com.sollevan.autopieapp.presentation.elements.OptionLayout
import com.sollevan.autopieapp.presentation.viewModels.CreateCommandViewModel
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.autopieapp.widget.requestPinCommandWidget
import com.sollevan.utils.Utils
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

@Composable
fun CommandDetailsSheet(
    state: SheetState,
    open: MutableState<Boolean>,
    commandId: String? = null,
    onDismiss: () -> Unit = {},
    onConfirm: () -> Unit = {}
) {
    // Coroutines launched from this scope are cancelled when the sheet leaves composition, so a
    // pending close after the debug toggle's delay may never run.
    val scope = rememberCoroutineScope()
    // `koinViewModel` resolves both view models against the current ViewModelStoreOwner rather
    // than creating sheet-private instances.
    val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
    val createCommandViewModel = koinViewModel<CreateCommandViewModel>()

    // The early return exits before `ModalBottomSheet` is called, so no sheet appears even when
    // `open` is true but nothing is selected.
    val selectedCommand = shareReceiverViewModel.main.currentSelectedCommand.value ?: return
    // The state is keyed on name and command text, so selecting a different command resets it to
    // the derived value. While the keys stay the same, the user's toggle survives recomposition.
    val debugMode = remember(selectedCommand.name, selectedCommand.command) {
        mutableStateOf(Utils.isInteractiveCommand(selectedCommand.command))
    }

    val context = LocalContext.current

    // The options are rebuilt only when id or name changes. The click lambdas keep the
    // `selectedCommand` instance captured when the list was built.
    val list = remember(selectedCommand.id, selectedCommand.name) {
        listOf(
            OptionItem("EDIT", onClick = {
                scope.launch {
                    // The key is set before the event is dispatched, so whatever handles
                    // `OpenEditCommandSheet` can read which command to edit.
                    shareReceiverViewModel.main.currentCommandKey.value = selectedCommand.name
                    shareReceiverViewModel.main.dispatchEvent(ViewModelEvent.OpenEditCommandSheet)
                    open.value = false
                }

            }, enabled = true),
            OptionItem("CLONE", onClick = {
                scope.launch {
                    // The refresh event is dispatched only after `cloneCommand` returns, so the
                    // reloaded list can include the copy.
                    createCommandViewModel.cloneCommand(selectedCommand)
                    open.value = false
                    shareReceiverViewModel.main.dispatchEvent(ViewModelEvent.RefreshCommandsList)
                }

            }, enabled = true),
            OptionItem("HISTORY", onClick = {
                scope.launch {
                    open.value = false
                    shareReceiverViewModel.main.dispatchEvent(ViewModelEvent.OpenCommandHistory(selectedCommand))

                }

            }, enabled = true),
            OptionItem("ADD SHORTCUT", onClick = {

                scope.launch {
                    // The command name serves as the shortcut id, the short label and the long
                    // label, so two commands with the same name map to the same shortcut id.
                    pinAppShortcut(
                        context,
                        selectedCommand.name,
                        selectedCommand.name,
                        selectedCommand.name
                    )
                    open.value = false
                }

            }, enabled = true),
            OptionItem("ADD WIDGET", onClick = {
                scope.launch {
                    // A blank id falls back to the name. For example, id "" with name "backup"
                    // gives widgetRef "backup".
                    requestPinCommandWidget(
                        context = context,
                        widgetRef = selectedCommand.id.ifBlank { selectedCommand.name },
                        commandName = selectedCommand.name
                    )
                    open.value = false
                }

            }, enabled = true)
        )
    }

    // A swipe or scrim tap only clears `open` and does not call `onDismiss`. The remembered lambda
    // stays the same instance across recompositions.
    ModalBottomSheet(
        onDismissRequest = remember(scope, open) {
            {
                scope.launch {
                    open.value = false
                }
            }
        },
        sheetState = state,
        shape = RoundedCornerShape(15.dp, 15.dp, 0.dp, 0.dp),
        containerColor = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        bottomSheetContent(
            selectedCommand,
            list,
            shareReceiverViewModel,
            open,
            debugMode,
            createCommandViewModel,
            scope
        )
    }


}

/**
 * Asks the launcher to pin a shortcut that opens `DirectCommandActivity` with `commandId` as an
 * extra. Pinning only happens if the user accepts the system prompt. Failures never reach the
 * caller.
 */
private fun pinAppShortcut(
    context: Context,
    commandId: String,
    shortLabel: String,
    longLabel: String
) {
    try {
        // If the service is missing, the function returns quietly with no feedback.
        val shortcutManager = context.getSystemService(ShortcutManager::class.java) ?: return
        // On launchers without pin support, nothing happens and no error is raised.
        if (shortcutManager.isRequestPinShortcutSupported) {

            val shortcutInfo = ShortcutInfo.Builder(context, commandId)
                .setShortLabel(shortLabel)
                .setLongLabel(longLabel)
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(Intent(Intent.ACTION_MAIN).apply {
                    // Setting the class explicitly makes the intent target this app's activity
                    // regardless of the `ACTION_MAIN` action.
                    setClass(context, DirectCommandActivity::class.java)
                    putExtra("commandId", commandId)
                    // `flags` is assigned rather than combined, so `FLAG_ACTIVITY_NEW_TASK` is the
                    // only flag on the intent.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
                .build()

            // The system delivers this result intent through the broadcast below once the user
            // confirms the pin.
            val pinnedShortcutCallbackIntent =
                shortcutManager.createShortcutResultIntent(shortcutInfo)
            // Request code 0 and an intent with no distinguishing extras mean every pinned
            // shortcut uses an equivalent `PendingIntent`.
            val successCallback = PendingIntent.getBroadcast(
                context, 0, pinnedShortcutCallbackIntent,
                PendingIntent.FLAG_IMMUTABLE
            )

            shortcutManager.requestPinShortcut(
                shortcutInfo,
                successCallback.intentSender
            )
        }
    } catch (e: Exception) {
        // Every exception is logged and swallowed, including one thrown by the builder. The caller
        // then still closes the sheet.
        Timber.e(e)
    }
}

/**
 * Lays out the title, the debug-mode row, the option list and the run button. All state is
 * received from `CommandDetailsSheet` rather than read here.
 */
@Composable
private fun bottomSheetContent(
    selectedCommand: CommandModel,
    list: List<OptionItem>, shareReceiverViewModel: ShareReceiverViewModel,
    open: MutableState<Boolean>,
    debugMode: MutableState<Boolean>,
    createCommandViewModel: CreateCommandViewModel,
    scope: kotlinx.coroutines.CoroutineScope
) {


    Box(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .padding(15.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = selectedCommand.name,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )
            Spacer(Modifier.height(20.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text column take the remaining width, which keeps the
                // `Switch` pinned to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "Debug Mode",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "Runs this command in interactive shell by default",
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.68f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Switch(
                    checked = debugMode.value,
                    onCheckedChange = remember(debugMode, createCommandViewModel, selectedCommand, scope, open) {
                        {
                            // Local state is updated before the view model call, so the switch
                            // reflects the new value immediately.
                            debugMode.value = it
                            createCommandViewModel.toggleCommandDebugMode(selectedCommand, it)
                            scope.launch {
                                // The 250 ms pause leaves the new switch position visible before
                                // the sheet closes.
                                kotlinx.coroutines.delay(250)
                                open.value = false
                            }
                        }
                    }
                )
            }
            Spacer(Modifier.height(14.dp))
            // The options come from the list remembered by the caller and are laid out by
            // `OptionLayout`.
            OptionLayout(Modifier, list)
            Spacer(Modifier.height(7.dp))
            // Unlike the options, RUN closes the sheet synchronously, right after
            // `openCommandExtras` returns, without launching a coroutine.
            AutoPiePrimaryButton("RUN", onClick = remember(shareReceiverViewModel, selectedCommand, open) {
                { shareReceiverViewModel.openCommandExtras(selectedCommand); open.value = false }
            })
        }
    }
}

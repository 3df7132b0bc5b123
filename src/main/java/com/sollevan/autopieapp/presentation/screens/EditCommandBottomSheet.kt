/*
 * Shows a modal bottom sheet that loads one command into a CommandFormState, lets the user edit
 * it, and then saves or deletes it through EditCommandViewModel. The command key comes from the
 * shared MainViewModel. The form and the error are rebuilt whenever that key changes, while the
 * saving, extras and delete-dialog flags last as long as the sheet. Loading, saving and deleting
 * run as coroutines. Each failure is logged with Timber and shown as the exception message, or a
 * fixed fallback, in the error line at the top. Every way out goes through the open flag, either
 * by closeEditCommandBottomSheet or by deleteCommandAndClose.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.presentation.elements.YesNoDialog
import com.sollevan.autopieapp.presentation.viewModels.EditCommandViewModel
import com.sollevan.ui.theme.PastelRed
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

/**
 * Edits the command named by MainViewModel.currentCommandKey: SAVE writes it back to
 * commands.json (under its possibly new name), the delete icon removes it after a confirmation,
 * the extras icon shows or hides its extras, the close icon leaves without saving.
 */
@Composable
fun EditCommandBottomSheet(
    state: SheetState,
    open: MutableState<Boolean>,
) {
    val viewModel = koinViewModel<EditCommandViewModel>()
    val scope = rememberCoroutineScope()
    val commandKey = viewModel.main.currentCommandKey.value.orEmpty()
    // Keyed on commandKey, so a different key starts with no form and no error instead of showing
    // the previous command's fields while the new one loads.
    val form = remember(commandKey) { mutableStateOf<CommandFormState?>(null) }
    val error = remember(commandKey) { mutableStateOf<String?>(null) }
    // These three flags are not keyed, so they keep their values across a key change: hidden
    // extras stay hidden, and a save in progress still blocks SAVE.
    val isSaving = remember { mutableStateOf(false) }
    val showExtras = remember { mutableStateOf(true) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    // Loads the command each time the sheet opens for a key.
    LaunchedEffect(commandKey) {
        try {
            // If this throws, form stays null, so the sheet shows only the error text, with no
            // spinner, no form and no SAVE row.
            form.value = CommandFormState(viewModel.getCommand(commandKey))
        } catch (e: Exception) {
            Timber.e(e)
            error.value = e.message ?: "The command could not be loaded"
        }
    }

    ModalBottomSheet(
        onDismissRequest = { scope.launch { closeEditCommandBottomSheet(open) } },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp),
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    ) {
        // The content takes at most 85% of the height the sheet offers, and the inner column
        // scrolls, so a long list of extras stays reachable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Edit command",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row {
                        // Only changes what CommandForm shows; the form object is not replaced, so
                        // values already entered are kept.
                        IconButton(onClick = { showExtras.value = !showExtras.value }) {
                            editCommandExtrasIcon()
                        }
                        // Only raises the flag; the deletion itself is started from the dialog
                        // composed below the sheet.
                        IconButton(onClick = { showDeleteDialog.value = true }) {
                            editCommandDeleteIcon()
                        }
                        IconButton(onClick = { scope.launch { closeEditCommandBottomSheet(open) } }) {
                            Icon(imageVector = Icons.Rounded.Close, contentDescription = "Close")
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Holds load, save, delete and empty-name errors alike; it is cleared only by a
                // successful save or by a new key.
                error.value?.let {
                    Text(text = it, color = PastelRed, fontSize = 15.sp)
                    Spacer(Modifier.height(10.dp))
                }
                val currentForm = form.value
                if (currentForm == null) {
                    // The spinner is shown only while there is neither a form nor an error, so a
                    // failed load does not spin forever.
                    if (error.value == null) {
                        Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else {
                    CommandForm(currentForm, showExtras = showExtras.value)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 15.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Makes the extras visible first, so an extra added while the list is
                        // hidden appears at once.
                        OutlinedButton(
                            onClick = {
                                showExtras.value = true
                                currentForm.addExtra()
                            },
                            shape = RoundedCornerShape(15.dp),
                            content = editCommandAddExtraLabel
                        )
                        // The name check comes before the isSaving check, so an empty name always
                        // gets its error. For example, "  " trims to empty, sets the message and
                        // saves nothing. isSaving then stops a repeat tap from starting a second
                        // save before the disabled button is drawn.
                        Button(
                            onClick = {
                                val name = currentForm.name.value.trim()
                                if (name.isEmpty()) {
                                    error.value = "A command needs a name"
                                    return@Button
                                }
                                if (isSaving.value) return@Button
                                isSaving.value = true
                                scope.launch {
                                    try {
                                        // saveCommand gets the key the command was loaded under,
                                        // not the edited name.
                                        viewModel.saveCommand(commandKey, currentForm.toCommandModel())
                                        // The shared key follows the new name. Since form, error
                                        // and the load effect are keyed on commandKey, a changed
                                        // name starts them over for that key while the sheet is
                                        // still composed.
                                        viewModel.main.currentCommandKey.value = name
                                        error.value = null
                                        // Closing is the last step, so a failed save leaves the
                                        // sheet open with the error and the user's edits in place.
                                        closeEditCommandBottomSheet(open)
                                    } catch (e: Exception) {
                                        Timber.e(e)
                                        error.value = e.message ?: "The command could not be saved"
                                    } finally {
                                        // Re-enables SAVE after both success and failure.
                                        isSaving.value = false
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !isSaving.value,
                            shape = RoundedCornerShape(15.dp),
                            content = editCommandSaveLabel
                        )
                    }
                }
            }
        }
    }

    // Composed outside ModalBottomSheet and driven only by showDeleteDialog; its title names the
    // loaded key, not an unsaved edited name.
    YesNoDialog(
        showDeleteDialog.value,
        "Delete the command $commandKey?",
        "This operation is not reversible.",
        {
            // The flag is lowered before the delete starts, so the dialog is gone while the
            // coroutine runs; the other two callbacks only lower it.
            showDeleteDialog.value = false
            scope.launch {
                try {
                    // Receives open, so closing after a delete happens there; on failure the sheet
                    // stays open and the error appears above the form.
                    deleteCommandAndClose(viewModel, commandKey, open)
                } catch (e: Exception) {
                    Timber.e(e)
                    error.value = e.message ?: "The command could not be deleted"
                }
            }
        },
        { showDeleteDialog.value = false },
        { showDeleteDialog.value = false }
    )
}

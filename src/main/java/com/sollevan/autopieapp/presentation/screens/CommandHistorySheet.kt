/*
 * Shows, in a bottom sheet, the past runs of the command currently selected in
 * ShareReceiverViewModel. CommandHistorySheet reads that command, gets a CommandHistoryViewModel
 * for its name, starts loading the history and the command details, and passes both as collected
 * State down to bottomSheetContent. That composable lists one card per history entry. Each card
 * opens that run's log or formatted output from cache files named by its processId, or reruns the
 * command through ShareReceiverViewModel. The caller owns the sheet's visibility through the
 * SheetState and the open flag, which dismissal sets to false.
 */
package com.sollevan.autopieapp.presentation.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.OutputPresentationActivity
import com.sollevan.OutputViewerActivity
import com.sollevan.autopieapp.data.CommandHistoryEntity
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.toInputs
import com.sollevan.autopieapp.presentation.elements.EmptyItemsBadge
import com.sollevan.autopieapp.presentation.elements.OutlinedButtonMedium
import com.sollevan.autopieapp.presentation.viewModels.CommandHistoryViewModel
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.ui.theme.GreenGrey60
import com.sollevan.ui.theme.PastelRed
import com.sollevan.utils.Utils
import java.io.File
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

/**
 * Hosts the history sheet for whichever command is selected; the caller supplies and keeps the
 * SheetState and open flag, and onDismiss runs only after the flag is cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommandHistorySheet(
    state : SheetState,
    open : MutableState<Boolean>,
    label : String? = null,
    onDismiss : () -> Unit = {},
    onClose : () -> Unit = {},
) {
    // This scope is bound to this composition, so the dismiss coroutine it launches is cancelled
    // if the sheet leaves composition first.
    val scope = rememberCoroutineScope()
    // Without a key this resolves to the ViewModel held by the current ViewModelStoreOwner, so it
    // is the same instance other composables in that owner get when they ask for it unkeyed,
    // including each history card.
    val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
    // With no selected command the function returns before the sheet is built, so nothing is shown
    // and no history is loaded.
    val command = shareReceiverViewModel.main.currentSelectedCommand.value ?: return
    // Keying the ViewModel by command name gives each command its own instance, so one command's
    // history never appears under another's title.
    val commandHistoryViewModel = koinViewModel<CommandHistoryViewModel>(key = command.name)
    // These State objects update as the ViewModel's flows emit, so the list and the details
    // refresh on their own once loading finishes.
    val commandsHistoryState = commandHistoryViewModel.commandsHistoryResult.collectAsState()
    val commandDetailsState = commandHistoryViewModel.commandDetails.collectAsState()

    // Reruns whenever the selected command name changes, reloading both the history list and the
    // command details for the new name.
    LaunchedEffect(command.name) {
        // Both loads run one after the other inside the effect's coroutine, which is cancelled
        // when the name changes or the sheet is removed.
        commandHistoryViewModel.getCommandHistory(command.name)
        commandHistoryViewModel.getCommand(command.name)
    }

    // Dismissing flips the shared open flag and tells the caller; the caller decides whether the
    // sheet stays composed.
    ModalBottomSheet(
        onDismissRequest = { scope.launch { open.value = false; onDismiss() } },
        sheetState = state,
        shape = RoundedCornerShape(
            topStart = 15.dp,
            topEnd = 15.dp
        ),
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    ) {
        // The State holders are passed instead of their values so that their values are read
        // inside the sheet content, keeping recomposition on each update within that content.
        bottomSheetContent(
            command = command,
            history = commandsHistoryState,
            details = commandDetailsState
        )
    }
}

/**
 * Lays out the command title, a History heading and then either the history list or an empty
 * badge, reading the passed States each time it recomposes.
 */
@Composable
private fun bottomSheetContent(
    command: CommandModel,
    history: State<List<CommandHistoryEntity>>,
    details: State<CommandModel?>,
) {
    // The 700dp ceiling gives the LazyColumn a bounded height, so long histories scroll inside the
    // sheet instead of growing past it; 100dp keeps the empty badge from collapsing the sheet.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp, max = 700.dp)
            .wrapContentHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.padding(15.dp)) {
            Spacer(modifier = Modifier.height(10.dp))


            // The title comes from the selected command, not from the loaded details, so it shows
            // at once, before the details arrive.
            Text(
                text = command.name,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )

            Spacer(modifier = Modifier.height(17.dp))

            Text(
                text = "History",
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )

            Spacer(modifier = Modifier.height(20.dp))
            // An empty list shows the badge instead of the list.
            if(history.value.isNotEmpty())
            // This LazyColumn is the whole body of the unbraced if, and the else below pairs with
            // that if.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each entry's id is its list key, so ids must be unique or LazyColumn throws; the
                // same id is also what the card passes to Utils.timeAgo.
                items(
                    items = history.value,
                    key = { item -> item.id }
                ) {
                    // Every card receives the same command details; they may be null until loaded,
                    // which the card's buttons handle.
                    CommandHistoryCardWrapper(
                        commandHistory = it,
                        command = details.value
                    )
                }
            }
            else{
                EmptyItemsBadge(Icons.Default.ClearAll, "There is no history here yet.")
            }
        }
    }
}


/**
 * Frames one history entry in a card and chooses between a spinner and the entry's content.
 */
@Composable
fun CommandHistoryCardWrapper(commandHistory: CommandHistoryEntity,command: CommandModel?){
    // Inside the keyed items block this remembered flag belongs to one entry id, so it stays with
    // that entry when the list reorders.
    val isLoading = remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {},
                onLongClick = {}
            ),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp).copy(alpha = 0.55f)
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
                    // While the flag is true the spinner takes the place of the whole card
                    // content; the flag starts out false.
                    if(isLoading.value) {
                            CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                    else{
                        CommandHistoryCard(
                            commandHistory = commandHistory,
                            command = command
                        )
                    }
        }
    }

}

/**
 * Shows one run: how long ago it happened, a log button tinted by success, a formatted output
 * button, the input link or file list, and a retry button.
 */
@Composable
fun CommandHistoryCard(commandHistory: CommandHistoryEntity,command: CommandModel?){
    // This resolves to the same unkeyed ShareReceiverViewModel that the sheet uses, so a retry
    // goes through the instance that holds the current selection.
    val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 15.dp, vertical = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The age label is computed from the entry id, so the id has to hold a time value
                // that Utils.timeAgo accepts.
                Text(
                    text = Utils.timeAgo(commandHistory.id),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Run logs are looked up by processId in the app cache; for example, processId 42
                // maps to cacheDir/42.log.
                OutlinedButton(
                    onClick = {
                            val logFile = File(context.cacheDir, "${commandHistory.processId}.log")
                            Timber.d("Logs file: ${logFile.absolutePath}")
                            val viewerIntent = Intent(Intent.ACTION_MAIN).apply {
                                // The explicit class picks the target activity, so ACTION_MAIN
                                // serves only as the intent action; the extra keys logFile and
                                // commandName must match the ones the viewer reads.
                                setClass(context, OutputViewerActivity::class.java)
                                putExtra("logFile", logFile.absolutePath)
                                // A missing command sends an empty name rather than leaving the
                                // extra out.
                                putExtra("commandName", command?.name ?: "")
                            }
                        context.startActivity(viewerIntent)
                    },
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // Green marks a successful run and red a failed one, taken from the stored
                    // success flag.
                    Icon(
                        imageVector = Icons.Default.Circle,
                        contentDescription = "Command Success or Failure",
                        modifier = Modifier.size(24.dp),
                        tint = if(commandHistory.success) GreenGrey60 else PastelRed
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "OPEN LOGS"
                    )
                }
            }

            // The formatted output sits beside the log with the .output suffix, and the viewer
            // title falls back to "Command" while the details are still null.
            OutlinedButton(
                onClick = {
                    val outputFile = File(context.cacheDir, "${commandHistory.processId}.output")
                    val commandName = command?.name ?: "Command"
                    context.startActivity(
                        OutputPresentationActivity.fileIntent(context, outputFile, commandName)
                    )
                },
                shape = RoundedCornerShape(10.dp)
            ) { Text(text = "OPEN PRETTY OUTPUT") }

            // Spacing between the output button and the input text below it.
            Spacer(modifier = Modifier.height(10.dp))

            // Prefer the recorded link, then the list of file URIs printed as text, and an empty
            // string when the run had neither.
            val link = commandHistory.currentLink
                ?: commandHistory.fileUris?.toString()
                ?: ""
            // At most four lines are drawn, so a long file list is cut off.
            Text(
                text = link,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines= 4
            )

            Spacer(modifier = Modifier.height(17.dp))

            // Retry does nothing until the command details have loaded; after that it reruns the
            // command with the stored link, the stored file URIs or an empty list, and the saved
            // extra inputs converted back with toInputs.
            OutlinedButtonMedium(text = "RETRY", onClick = {
                command?.let {
                    shareReceiverViewModel.onCommandClickWithExtras(
                        command = command,
                        inputText = commandHistory.currentLink,
                        fileUris = commandHistory.fileUris ?: emptyList(),
                        extraInputs = commandHistory.commandExtraInputs.map { it.toInputs() }
                    )
                }
            })
        }
    }
}

/*
 * Receives share and view intents, pulls out the shared text and file paths, and shows a modal
 * bottom sheet for picking one of the user's commands to run on them. Commands can be narrowed by
 * a search bar or by chips for the most used package names, and catalog search results are listed
 * below them. ShareReceiverActivity holds the current intent in Compose state together with a
 * version number. Each new intent re-extracts the inputs, tells ShareReceiverViewModel to abandon
 * the running invocation and rebuilds the sheet from scratch. Tapping a ShareCard either opens the
 * extras sheet, when required extras are unset, or invokes the command and then finishes the
 * activity.
 */
package com.sollevan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.ExtraFlags
import com.sollevan.autopieapp.data.ShareInputs
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.hasFlag
import com.sollevan.autopieapp.data.hasUnsetRequiredExtras
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.autopieapp.presentation.elements.AutoPieLogo
import com.sollevan.autopieapp.presentation.elements.SearchBar
import com.sollevan.autopieapp.presentation.screens.CloudCommandDetails
import com.sollevan.autopieapp.presentation.screens.CommandExtrasBottomSheet
import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.ui.theme.AutoPieTheme
import com.sollevan.utils.Utils
import com.sollevan.utils.getActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

/**
 * Entry point for incoming shares; it owns only the current request and leaves all command state
 * to ShareReceiverViewModel.
 */
class ShareReceiverActivity : ComponentActivity() {

    // holds both the new intent AND a counter that forces re-creation
    private data class ShareRequest(val intent: Intent?, val version: Int)
    /**
     * Backed by mutableStateOf, so every assignment recomposes the setContent lambda that reads
     * it; the launch intent gets version 0 and each later intent gets the next number.
     */
    private var shareRequest by mutableStateOf(ShareRequest(null, 0))


    /**
     * Runs once per activity instance, so later intents reach the UI only through onNewIntent
     * updating shareRequest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 1. Handle the initial launch
        shareRequest = ShareRequest(intent, 0)

        /**
         * The lambda reads shareRequest directly, so it is the recomposition scope that restarts
         * whenever onNewIntent replaces the request.
         */
        setContent {
            // 2. Extract the shared text and files of the current request
            val currentRequest = shareRequest
            val activeIntent = currentRequest.intent
            // Read again on every recomposition; null when there is no intent or it carries no
            // EXTRA_TEXT.
            val inputText     = activeIntent?.getStringExtra(Intent.EXTRA_TEXT)
            // Keyed on the intent object, so file extraction, its logging and the ClipData read
            // run once per request and not on every recomposition.
            val inputFiles     = remember(activeIntent) {
                extractInputFiles(currentRequest.intent, inputText)
            }

            // 3. Get the ViewModel
            val shareReceiverVM = koinViewModel<ShareReceiverViewModel>()

            // Keyed on the version, so the effect runs once for the launch request (and does
            // nothing) and once more after each onNewIntent bump, for example at versions 1 and 2
            // for a second and third share.
            LaunchedEffect(currentRequest.version) {
                // Only runs for requests that arrived after the first one.
                // It ensures the old sheet is cleared so the new data can take over.
                if (currentRequest.version > 0) {
                    shareReceiverVM.abandonCurrentInvocation()
                }
            }

            // 4. Apply unique key to the Theme/Sheet container
            AutoPieTheme {
                // Changing the key drops everything remembered inside the sheet (sheet states, the
                // extras flag, per-card loading flags), so a new request starts fresh; disposing
                // the old subtree also fires its DisposableEffect cleanup.
                key(currentRequest.version) {
                    ShareContextMenuBottomSheet(inputText, inputFiles)
                }
            }
        }
    }

    /**
     * When the running activity gets another intent, setIntent makes getIntent return it, and
     * raising the version by one starts the extract, abandon and rebuild chain in setContent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        shareRequest = ShareRequest(intent, shareRequest.version + 1)
    }


    /**
     * Turns the intent into a list of path strings: one Uri from "extra_file_uris" for ACTION_SEND
     * or ACTION_VIEW, a list for ACTION_SEND_MULTIPLE, an empty list for any other action or a
     * null intent. A Uri with path /storage/a.txt and fragment p2 becomes "/storage/a.txt#p2".
     */
    private fun extractInputFiles(intent: Intent?, inputText: String?): List<String> {

        // Logging happens before the null check, so a null intent still logs the text "null".
        Timber.d(intent.toString())
        Timber.d(intent?.extras.toString())
        Timber.d("View data: ${intent?.data}")

        if (intent == null) return emptyList();

        val fileList = arrayListOf<String>()

        when(intent.action) {
            Intent.ACTION_SEND, Intent.ACTION_VIEW -> {
                // The untyped getParcelableExtra overload is deprecated since Android 13 (API 33);
                // the suppression keeps the one call that works on every API level.
                @Suppress("DEPRECATION")
                val attachedFile: Uri? = intent.getParcelableExtra("extra_file_uris")
                Timber.d("${intent.action} PATH: $attachedFile")
                // Keep the fragment, if any, appended to the path
                attachedFile?.path?.let { attachedFilePath ->
                    fileList.add(
                        element = attachedFile.getFragment()?.let { "$attachedFilePath#$it"} ?: attachedFilePath
                    )
                }

                // Fall back to the paths in the intent's ClipData
                if (attachedFile == null && inputText == null) {
                    // ClipData is read only when there is neither the file extra nor EXTRA_TEXT; a
                    // share that carries text but no "extra_file_uris" therefore yields no files.
                    fileList.addAll(
                        Utils.getPathsFromClipData(applicationContext, intent)
                    )
                }
            }
            // Each Uri whose path is null is skipped, so the list can be shorter than the extra it
            // came from.
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val attachedFiles: ArrayList<Uri>? = intent.getParcelableArrayListExtra("extra_file_uris")
                Timber.d("ACTION_SEND_MULTIPLE PATH: $attachedFiles")

                attachedFiles?. let { files ->
                    files.forEach { fileUri ->
                        // Keep the fragment, if any, appended to the path
                        fileUri.path?.let { filePath ->
                            fileList.add(
                                element = fileUri.getFragment()?.let { "$filePath#$it"} ?: filePath
                            )
                        }
                    }
                }

                // Fall back to the paths in the intent's ClipData
                if (attachedFiles == null && inputText == null) {
                    // Same rule as the single-file case; a non-null but empty extra list also
                    // suppresses the ClipData fallback.
                    fileList.addAll(
                        Utils.getPathsFromClipData(applicationContext, intent)
                    )
                }

            }
        }
        Timber.d("Intent EXTRA_TEXT: $inputText")
        Timber.d("Intent FILES: $fileList")
        // The list may be empty; callers pass it on unchanged to the cards and the view model.
        return fileList
    }
}

/**
 * Builds the body of the share sheet: a lazy list with a header row, the search bar, the package
 * chips, the filtered commands, an optional loading row, the catalog results and a footer. It also
 * shows the extras sheet above it while the flag is set. State holders are passed instead of
 * values, so their reads happen here and recompose this body alone.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun bottomSheetContent(
    isShowCommandExtrasSheet: MutableState<Boolean>,
    extrasBottomSheetState: SheetState,
    bottomSheetState: SheetState,
    shareReceiverViewModel: ShareReceiverViewModel,
    activity: ComponentActivity?,
    mostUsedPackageNames: State<List<String>>,
    shareSheetItemsFiltered: State<List<CommandModel>>,
    text: String?,
    inputFiles: List<String>,
    repositorySearchResults: State<List<CloudCommandModel>>,
    repositoryInstalledCommandVersions: State<Map<String, String>>,
    cloudCommandsViewModel: CloudCommandsViewModel,
    shareSheetIsOpenCloudCommandDetails: MutableState<Boolean>
) {
    // Caps the content at three quarters of the available height, so the list scrolls instead of
    // filling the screen.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(.75f),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                item() {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AutoPieLogo()
                        Spacer(modifier = Modifier.height(15.dp))
                        // Abandons the current invocation before opening MainActivity; the share
                        // activity itself is left running.
                        Button(
                            onClick = {
                                shareReceiverViewModel.abandonCurrentInvocation()
                                val intent = Intent(
                                    activity,
                                    MainActivity::class.java
                                )
                                activity?.startActivity(intent)
                            },
                            shape = RoundedCornerShape(15.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent
                            ),
                            contentPadding = PaddingValues(10.dp)
                        ) {
                            OpenMainAppIcon()
                        }
                    }
                }
                item {
                    // The query text lives on shareReceiverViewModel.main, so doSearch reads
                    // whatever the bar currently holds.
                    SearchBar(
                        searchQuery = shareReceiverViewModel.main.shareReceiverSearchQuery,
                        placeholder = "Search your commands",
                        doSearch = {
                            shareReceiverViewModel.search(shareReceiverViewModel.main.shareReceiverSearchQuery.value)
                        }
                    )
                }
                item {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each chip writes its package name into the shared query before
                        // searching, so the search bar shows the same text that was searched for.
                        mostUsedPackageNames.value.map { packageName ->
                            AssistChip(
                                onClick = {
                                    shareReceiverViewModel.main.shareReceiverSearchQuery.value = packageName
                                    shareReceiverViewModel.search(packageName)
                                },
                                label = { Text(packageName) },
                                colors = AssistChipDefaults.assistChipColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(
                                        10.dp
                                    )
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    MaterialTheme.colorScheme.primary.copy(.2f)
                                )
                            )
                        }
                    }
                }

                // Items are keyed by name, or by the model itself when the name is null;
                // LazyColumn requires distinct keys, so names must be unique within the filtered
                // list.
                items(
                    items = shareSheetItemsFiltered.value,
                    key = { shareSheetItemFiltered ->
                        shareSheetItemFiltered.name ?: shareSheetItemFiltered
                    }
                ) { shareSheetItemFiltered ->
                    ShareCard(
                        shareSheetItemFiltered,
                        text,
                        inputFiles,
                        bottomSheetState
                    )
                }
                // The loading row sits after the user's own commands, so they stay visible while
                // the catalog search runs.
                if (shareReceiverViewModel.isRepositorySearchLoading.value) {
                    item {
                        RepositoryLoadingIndicator()
                    }
                }
                // The header and results appear only when there is at least one hit; the
                // "repository:" prefix keeps their keys apart from the command keys above.
                if (repositorySearchResults.value.isNotEmpty()) {
                    item {
                        RepositoryHeader()
                    }
                    items(
                        items = repositorySearchResults.value,
                        key = { "repository:${it.id}" }
                    ) { cloudCommand ->
                        RepositoryCommandItem(
                            cloudCommand,
                            repositoryInstalledCommandVersions,
                            cloudCommandsViewModel,
                            shareSheetIsOpenCloudCommandDetails
                        )
                    }
                }
                item {
                    CommandListFooter()
                }
            }
        }
    }
    // Shown only while currentExtrasDetails is non-null (see the LaunchedEffect in
    // ShareContextMenuBottomSheet); the share sheet's state is passed in as its parent.
    if (isShowCommandExtrasSheet.value) {
        CommandExtrasBottomSheet(
            sheetState = extrasBottomSheetState,
            isShow = isShowCommandExtrasSheet,
            parentSheetState = bottomSheetState,
            isShareSheet = true
        )
    }
}

/**
 * Wires the view model's flows into bottomSheetContent, loads commands when none are present, and
 * finishes the activity on a CloseShareSheet event or on dismissal. Its cleanup abandons the
 * invocation whenever this subtree leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareContextMenuBottomSheet(
    text: String?,
    inputFiles: List<String>,
    onDismiss: () -> Unit = {},
    onDone: () -> Unit = {}
) {
    // Both koinViewModel calls here and the one in ShareCard resolve against the composition's
    // ViewModelStoreOwner, which in this activity's content is the activity, so they share the
    // instance obtained in onCreate.
    val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
    val cloudCommandsViewModel = koinViewModel<CloudCommandsViewModel>()
    val shareItems = shareReceiverViewModel.shareItemsResult.collectAsState()
    val shareItemsFiltered = shareReceiverViewModel.filteredShareItemsResult.collectAsState()
    val shareReceiverRepositorySearchResults =
        shareReceiverViewModel.repositorySearchResults.collectAsState()
    val shareReceiverRepositoryInstalledVersions =
        shareReceiverViewModel.repositoryInstalledCommandVersions.collectAsState()
    val shareSheetMostUsedPackageNames =
        shareReceiverViewModel.mostUsedPackages.collectAsState()
    val context = LocalContext.current
    val activity = context.getActivity()

    // Runs its cleanup when the version key in onCreate changes or the content leaves; it hands
    // the activity to main.shareSheet, resets dialog state and abandons the invocation, in that
    // order.
    DisposableEffect(activity, shareReceiverViewModel) {
        onDispose {
            activity?.let { shareReceiverViewModel.main.shareSheet = it }
            shareReceiverViewModel.resetQuickCommandDialogState()
            shareReceiverViewModel.abandonCurrentInvocation()
        }
    }

    // Collects for as long as this composable stays composed and restarts when the text or files
    // change; only CloseShareSheet is acted on, and every other event is ignored.
    LaunchedEffect(text, inputFiles) {
        shareReceiverViewModel.main.eventFlow.collect { event ->
            when (event) {
                is ViewModelEvent.CloseShareSheet -> activity?.finish()
                else -> Unit
            }
        }
    }

    // Runs after every successful recomposition, so while the loaded list is still empty
    // getShareCommands is called again on each one.
    SideEffect {
        if (shareItems.value.isEmpty())
            shareReceiverViewModel.getShareCommands()
    }

    // Transitions to Hidden are refused wherever the sheet state consults confirmValueChange, so
    // dismissal is routed through onDismissRequest below.
    val bottomSheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { newValue -> newValue != SheetValue.Hidden })
    val scope = rememberCoroutineScope()
    val extrasBottomSheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { newValue -> newValue != SheetValue.Hidden })
    // Remembered inside the version key, so a new request always starts with the extras sheet
    // closed.
    val isShowCommandExtrasSheet = remember {
        mutableStateOf(false)
    }
    val bottomSheetStateCloudCommandDetails =
        rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shareSheetIsOpenCloudCommandDetails = remember { mutableStateOf(false) }

    // Mirrors the view model's currentExtrasDetails into the local flag: setting a details object
    // opens the extras sheet and clearing it closes it.
    LaunchedEffect(shareReceiverViewModel.currentExtrasDetails.value) {
        isShowCommandExtrasSheet.value = shareReceiverViewModel.currentExtrasDetails.value != null
    }


    // Order matters: the catalog search is cancelled and dialog state reset first, then the
    // suspending hide() animation runs, then the invocation is abandoned. The activity finishes
    // only if the sheet really ended up invisible.
    val onDismissRequest: () -> Unit = {
        scope.launch {
            shareReceiverViewModel.cancelRepositorySearch()
            shareReceiverViewModel.resetQuickCommandDialogState()
            bottomSheetState.hide()
            shareReceiverViewModel.abandonCurrentInvocation()
            if (!bottomSheetState.isVisible)
                activity?.finish()
        }
    }

    val shape = RoundedCornerShape(
        topStart = 15.dp,
        topEnd = 15.dp
    )

    // Default window properties for the modal sheet.
    val properties = ModalBottomSheetDefaults.properties()
    ModalBottomSheet(
        onDismissRequest = { onDismissRequest() },
        sheetState = bottomSheetState,
        shape = shape,
        properties = properties,
    ) {
        bottomSheetContent(
            isShowCommandExtrasSheet,
            extrasBottomSheetState,
            bottomSheetState,
            shareReceiverViewModel,
            activity,
            shareSheetMostUsedPackageNames,
            shareItemsFiltered,
            text,
            inputFiles,
            shareReceiverRepositorySearchResults,
            shareReceiverRepositoryInstalledVersions,
            cloudCommandsViewModel,
            shareSheetIsOpenCloudCommandDetails
        )
    }

    // Rendered beside the share sheet and not inside it; RepositoryCommandItem receives the same
    // flag and sets it to open the details.
    if(shareSheetIsOpenCloudCommandDetails.value) {
        CloudCommandDetails(state = bottomSheetStateCloudCommandDetails, open = shareSheetIsOpenCloudCommandDetails)
    }

}

/**
 * One command tile. A long press opens the extras sheet only for multi-stage commands or commands
 * with visible extras. A click prepares the command and opens extras when required ones are unset,
 * otherwise it invokes the command and finishes the activity 100 ms later.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ShareCard(
    card: CommandModel,
    shareText: String?,
    inputFiles: List<String>,
    sheetState: SheetState
) {
    val context = LocalContext.current
    val activity = context.getActivity()
    // Once set to true it is not cleared in this composable, so later clicks are ignored and the
    // spinner stays until the activity finishes or the version key rebuilds the sheet.
    val isLoading = remember { mutableStateOf(false) }

    val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
    // Extras and the multi-stage flag are checked on the first step when the card has steps, not
    // on the card itself.
    val entryCommand = firstStepOrSelf(card)
    // true when at least one extra is not an internal config extra
    val hasVisibleOptionalParams = entryCommand.extras?.any {
        // For example, extras whose flags all contain INTERNAL_CONFIG, or null extras, give false.
        !hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG)
    } ?: false

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp)
            .combinedClickable(
                onLongClick = {
                    Timber.d("LONG PRESS DETECTED")
                    if (entryCommand.multiStage == true || hasVisibleOptionalParams) {
                        // A long press passes the original card, while a click passes the prepared
                        // first step.
                        shareReceiverViewModel.openCommandExtras(
                            command = card,
                            shareInputs = ShareInputs(
                                inputText = shareText,
                                inputFiles = inputFiles
                            )
                        )
                    }
                },
                onClick = {
                    Timber.d("CLICK DETECTED")
                    if (isLoading.value) return@combinedClickable
                    val preparedCommand = shareReceiverViewModel.prepareCommand(card)
                        ?: return@combinedClickable
                    val commandToInvoke = firstStepOrSelf(preparedCommand)
                    if (commandToInvoke.hasUnsetRequiredExtras()) {
                        // Opens the extras sheet with the prepared first step, so its unset
                        // required extras can be filled in before running it.
                        shareReceiverViewModel.openCommandExtras(
                            command = commandToInvoke,
                            shareInputs = ShareInputs(
                                inputText = shareText,
                                inputFiles = inputFiles
                            )
                        )
                        // Returns before isLoading is set, so the card stays clickable after the
                        // extras sheet is closed.
                        return@combinedClickable
                    }
                    isLoading.value = true
                    shareReceiverViewModel.onCommandClick(
                        card = commandToInvoke,
                        inputFiles = inputFiles,
                        inputText = shareText,
                        onPostInvoke = {
                            shareReceiverViewModel.viewModelScope.launch {
                                // Launched in viewModelScope, so the 100 ms wait and finish() are
                                // not cancelled if this card leaves composition first.
                                delay(100)
                                activity?.finish()
                            }
                        }
                    )
                },
            ),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(
                2.dp
            )
        ),
        border = BorderStroke(
            1.dp, MaterialTheme.colorScheme.primary.copy(.10f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The spinner replaces the whole card body while the invocation is pending.
            if (isLoading.value) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                )
            } else {

                // The expand button opens extras with the original card; CommandCard shows it
                // under the same multi-stage or visible-extras rule that gates the long press.
                CommandCard(
                    card = card,
                    onExpandButtonClick = {
                        shareReceiverViewModel.openCommandExtras(
                            command = card,
                            shareInputs = ShareInputs(
                                inputText = shareText,
                                inputFiles = inputFiles
                            )
                        )
                    }
                )

            }
        }
    }
}

/**
 * Draws a command's title and a short preview of its command text, plus an expand icon when the
 * entry step is multi-stage or has extras that are not internal config.
 */
@Composable
fun CommandCard(card: CommandModel, onExpandButtonClick: () -> Unit) {
    val commandForDisplay = firstStepOrSelf(card)
    val hasVisibleOptionalParams = commandForDisplay.extras?.any {
        !hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG)
    } ?: false
    val showExpandOptions = hasVisibleOptionalParams || commandForDisplay.multiStage == true
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(15.dp),
        contentAlignment = Alignment.Center
    ) {
        if (showExpandOptions) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(15.dp))
                    .clickable {
                        onExpandButtonClick()
                    }
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Icon(
                    imageVector = Icons.Default.UnfoldMore,
                    contentDescription = "Show more options",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = card.name ?: "",
                    modifier = Modifier.fillMaxWidth(if (showExpandOptions) .9f else 1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Blank lines are dropped; if nothing is left, the step command ids are shown one per
            // line instead. For example "a\n\n b" shows as "a\n b", and a blank command with steps
            // X and Y shows "X\nY", cut to two lines.
            Text(
                text = commandForDisplay.command
                    .lines()
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
                    .ifBlank { card.steps.map { it.commandId }.joinToString("\n") },
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(.7f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2
            )
        }
    }
}

// Share sheet rows built from the pieces in ComposableSingletonsShareReceiverActivity.
@Composable
private fun RowScope.OpenMainAppIcon() = ComposableSingletonsShareReceiverActivity.openMainAppIcon(this)

/**
 * Added to the list only while isRepositorySearchLoading is true.
 */
@Composable
private fun LazyItemScope.RepositoryLoadingIndicator() = ComposableSingletonsShareReceiverActivity.loadingIndicatorItem(this)

/**
 * Placed directly above the catalog results, and only when there is at least one.
 */
@Composable
private fun LazyItemScope.RepositoryHeader() = ComposableSingletonsShareReceiverActivity.catalogHintItem(this)

/**
 * Always the last item of the list, after the commands and any catalog results.
 */
@Composable
private fun LazyItemScope.CommandListFooter() = ComposableSingletonsShareReceiverActivity.recipeTipBannerItem(this)

/**
 * One catalog hit: the card opens the sibling CloudCommandDetails sheet for it.
 */
@Composable
private fun LazyItemScope.RepositoryCommandItem(
    command: CloudCommandModel,
    installed: State<Map<String, String>>,
    viewModel: CloudCommandsViewModel,
    detailsOpen: MutableState<Boolean>
) = CloudCommandItemContent(this, 0, listOf(command), installed, viewModel, detailsOpen)

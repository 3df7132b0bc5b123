/*
 * Creates and remembers the bottom-sheet states and open flags for the main screen, and keeps the
 * flags in step with the view models. Two flags follow view-model values through keyed effects.
 * Five more are set by events collected from the main view model's event flow. Two other effects
 * watch the edit and add-share sheets: when either heads toward Hidden, a close-sheet hint is
 * scheduled, and it is cancelled if the sheet's flag has turned false by then. Everything is
 * returned as one AutoPieStates, so callers and these effects share the same MutableState objects.
 */
package com.sollevan

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.sollevan.autopieapp.domain.AppNotification
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.presentation.viewModels.OutputViewerViewModel
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.java.KoinJavaComponent
import timber.log.Timber

@Composable
fun rememberAutoPieStates(): AutoPieStates {
    // inject returns a lazy delegate resolved from Koin's global context on first access, whereas
    // the two view models below come from koinViewModel and are scoped to the current
    // ViewModelStoreOwner.
    val mainViewModel : MainViewModel by KoinJavaComponent.inject(MainViewModel::class.java)
    val shareReceiverViewModel : ShareReceiverViewModel = koinViewModel()
    val outputViewerViewModel: OutputViewerViewModel = koinViewModel()
    // The confirmValueChange lambda rejects any move to Hidden, so a dismiss gesture leaves this
    // sheet open. The same guard is used on the run-command, cloud, edit and history sheets, but
    // not on the init-package or command-details sheets.
    val addShareBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden })
    // rememberSaveable keeps this flag across configuration changes and saved-state restoration.
    // The run-command and output flags below use plain remember, so they reset to false when the
    // composition is recreated.
    val addShareBottomSheetStateOpen = rememberSaveable { mutableStateOf(false) }
    val initPackageCommandsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val initPackageCommandsSheetOpen = rememberSaveable { mutableStateOf(false) }
    val runCommandBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden })
    val runCommandBottomSheetOpen = remember { mutableStateOf(false) }

    val outputBottomSheetOpen = remember { mutableStateOf(false) }

    // Keyed on the current extras value, so the effect reruns on every change and the run-command
    // flag is true exactly while the value is non-null. For example, details arriving set it to
    // true and a later null sets it to false. This also restores the flag after recreation, even
    // though it is only remembered.
    LaunchedEffect(shareReceiverViewModel.currentExtrasDetails.value) {
        runCommandBottomSheetOpen.value = (shareReceiverViewModel.currentExtrasDetails.value != null)
    }

    // The output flag follows currentLogPath the same way: it is open while a path is set and
    // closed once the path is null.
    LaunchedEffect(outputViewerViewModel.currentLogPath.value) {
        outputBottomSheetOpen.value = (outputViewerViewModel.currentLogPath.value != null)
    }

    val cloudCommandDetailsBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden })
    val cloudCommandDetailsBottomSheetOpen = rememberSaveable { mutableStateOf(false) }

    val cloudPackageDetailsBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden })
    val cloudPackageDetailsBottomSheetOpen = rememberSaveable { mutableStateOf(false) }

    // Coroutines launched in this scope are not cancelled when a LaunchedEffect restarts, only
    // when this composable leaves the composition. That lets the delayed jobs below outlive a
    // change in targetValue.
    val composableScope = rememberCoroutineScope()
    val editCommandBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { state -> state != SheetValue.Hidden })
    val editCommandBottomSheetOpen = rememberSaveable { mutableStateOf(false) }
    val commandDetailsBottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val commandDetailsBottomSheetOpen = rememberSaveable { mutableStateOf(false) }

    val commandHistoryBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { state -> state != SheetValue.Hidden })
    val commandHistoryBottomSheetOpen = rememberSaveable { mutableStateOf(false) }

    // The first key is the MutableState object, not its value, so it never changes and the effect
    // reruns only when targetValue changes. When the target is Hidden, two timers start. At 600 ms
    // the close-sheet hint is shown. At 500 ms the flag is checked, and if it is false the hint
    // job is cancelled first. So the hint appears only if the sheet is still meant to be open.
    LaunchedEffect(editCommandBottomSheetOpen, editCommandBottomSheetState.targetValue) {
        var showInfoJob: Job? = null
        if (editCommandBottomSheetState.targetValue == SheetValue.Hidden) {
            // This coroutine reads showInfoJob only after its 500 ms delay, by which time the
            // assignment below has run, so the cancel reaches the hint job.
            composableScope.launch {
                delay(500)
                if (!editCommandBottomSheetOpen.value) {
                    showInfoJob?.cancel()
                    Timber.d("showInfoJob canceled")
                }
            }

            showInfoJob = composableScope.launch {
                delay(600)
                mainViewModel.showNotification(
                    AppNotification.ShowCloseSheetInfo
                )
            }
        }
    }

    // Same timing as the edit-sheet effect. If addShareBottomSheetStateOpen is false at 500 ms,
    // the hint due at 600 ms is cancelled; if it is still true, ShowCloseSheetInfo is shown.
    LaunchedEffect(addShareBottomSheetStateOpen, addShareBottomSheetState.targetValue) {
        var showInfoJob: Job? = null
        if (addShareBottomSheetState.targetValue == SheetValue.Hidden) {
            composableScope.launch {
                delay(500)
                if (!addShareBottomSheetStateOpen.value) {
                    showInfoJob?.cancel()
                    Timber.d("showInfoJob canceled")
                }
            }
            showInfoJob = composableScope.launch {
                delay(600)
                mainViewModel.showNotification(
                    AppNotification.ShowCloseSheetInfo
                )
            }
        }
    }

    // Keyed on Unit, so it starts once and collects for as long as this composable stays in the
    // composition. Each handled event only sets a flag to true, and event types not listed are
    // ignored.
    LaunchedEffect(Unit) {
        mainViewModel.eventFlow.collect { event ->
            when (event) {
                is ViewModelEvent.OpenEditCommandSheet -> {
                    editCommandBottomSheetOpen.value = true
                }
                is ViewModelEvent.OpenCommandDetails -> {
                    // Besides opening the sheet, the tapped card is stored as the main view
                    // model's current selected command.
                    commandDetailsBottomSheetOpen.value = true
                    mainViewModel.currentSelectedCommand.value = event.card
                }
                is ViewModelEvent.OpenCommandHistory -> {
                    commandHistoryBottomSheetOpen.value = true
                    // The history sheet also records the event's card as the current selected
                    // command, the same as the details branch.
                    mainViewModel.currentSelectedCommand.value = event.card
                }

                is ViewModelEvent.OpenCloudCommandDetails -> {
                    cloudCommandDetailsBottomSheetOpen.value = true
                }

                is ViewModelEvent.OpenCloudPackageDetails -> {
                    cloudPackageDetailsBottomSheetOpen.value = true
                }
                else -> Unit
            }
        }
    }

    // The same state objects are passed on rather than copied, so writes made through
    // AutoPieStates are seen by the effects above.
    return AutoPieStates(
        addShareBottomSheetState = addShareBottomSheetState,
        addShareBottomSheetStateOpen = addShareBottomSheetStateOpen,
        initPackageCommandsSheetState = initPackageCommandsSheetState,
        initPackageCommandsSheetOpen = initPackageCommandsSheetOpen,
        runCommandBottomSheetState = runCommandBottomSheetState,
        runCommandBottomSheetOpen = runCommandBottomSheetOpen,
        cloudCommandDetailsBottomSheetState = cloudCommandDetailsBottomSheetState,
        cloudCommandDetailsBottomSheetOpen = cloudCommandDetailsBottomSheetOpen,
        cloudPackageDetailsBottomSheetState = cloudPackageDetailsBottomSheetState,
        cloudPackageDetailsBottomSheetOpen = cloudPackageDetailsBottomSheetOpen,
        editCommandBottomSheetState = editCommandBottomSheetState,
        editCommandBottomSheetOpen = editCommandBottomSheetOpen,
        commandDetailsBottomSheetState = commandDetailsBottomSheetState,
        commandDetailsBottomSheetOpen = commandDetailsBottomSheetOpen,
        commandHistoryBottomSheetState = commandHistoryBottomSheetState,
        commandHistoryBottomSheetOpen = commandHistoryBottomSheetOpen
    )
}

/**
 * Sheet states and open flags of the main screen; MainActivity shows each sheet while its flag is
 * true.
 */
data class AutoPieStates(
    val addShareBottomSheetState: SheetState,
    val addShareBottomSheetStateOpen: MutableState<Boolean>,
    val initPackageCommandsSheetState: SheetState,
    val initPackageCommandsSheetOpen: MutableState<Boolean>,
    val runCommandBottomSheetState: SheetState,
    val runCommandBottomSheetOpen: MutableState<Boolean>,
    val cloudCommandDetailsBottomSheetState: SheetState,
    val cloudCommandDetailsBottomSheetOpen: MutableState<Boolean>,
    val cloudPackageDetailsBottomSheetState: SheetState,
    val cloudPackageDetailsBottomSheetOpen: MutableState<Boolean>,
    val editCommandBottomSheetState: SheetState,
    val editCommandBottomSheetOpen: MutableState<Boolean>,
    val commandDetailsBottomSheetState: SheetState,
    val commandDetailsBottomSheetOpen: MutableState<Boolean>,
    val commandHistoryBottomSheetState: SheetState,
    val commandHistoryBottomSheetOpen: MutableState<Boolean>
)

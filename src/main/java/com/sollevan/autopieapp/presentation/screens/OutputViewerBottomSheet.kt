/*
 * Shows a command's log output in a dark modal bottom sheet, reading the log text, command name
 * and current log path from OutputViewerViewModel resolved through Koin. The log text is collected
 * as Compose state, so each new value recomposes the body and restarts an effect that scrolls it
 * to the bottom. A checkbox switches the body between wrapped text and an unwrapped layout that
 * scrolls sideways. An optional parent sheet is hidden or shown to match this sheet's target
 * value. Dismissing runs a coroutine that finishes the activity, clears the log path, resets the
 * caller's open flag and calls onDismiss.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.presentation.viewModels.OutputViewerViewModel
import com.sollevan.utils.getActivity
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * parentSheetState may be null, in which case no other sheet is hidden or shown. The shown code
 * only ever writes false to open, and only on dismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OutputViewerBottomSheet(
    state: SheetState,
    open: MutableState<Boolean>,
    parentSheetState: SheetState? = null,
    title: String = "SHARE",
    onDismiss: () -> Unit = {},
    onAction: () -> Unit = {}
) {

    // The view model holds the log text, the command name and the current log path that decides
    // whether this sheet draws anything.
    val viewModel: OutputViewerViewModel = koinViewModel()
    // Used only to run the dismiss steps. The coroutine is cancelled if this composable leaves
    // composition before it runs.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The result may be null, since the dismiss handler calls finish through a safe call. In that
    // case no activity is finished.
    val activity = getActivity(context)

    // Hide the parent sheet while this one is expanded
    LaunchedEffect(state.targetValue) {
        // Keyed on targetValue, so the parent reacts as soon as this sheet starts moving, not
        // after it settles. Any target other than Expanded (hidden or partially expanded) shows
        // the parent again. With no parent sheet, both branches do nothing.
        if (state.targetValue == SheetValue.Expanded) {
            // hide and show are suspending, animated calls. If targetValue changes mid-animation,
            // this effect is cancelled and restarted with the new target.
            parentSheetState?.hide()
        } else {
            parentSheetState?.show()
        }
    }

    // Each emission recomposes this composable and, being the effect key below, triggers a new
    // scroll to the bottom.
    val logContent by viewModel.logContent.collectAsState()
    // Vertical scrolling covers the whole text, while the horizontal state is attached only while
    // word wrap is off.
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    // Word wrap starts on. remember keeps the choice across recompositions but not across
    // configuration changes.
    val isWordWrapEnabled = remember { mutableStateOf(true) }

    // Runs on every log update and jumps to the bottom so the newest output stays in view, even if
    // the user had scrolled up.
    LaunchedEffect(logContent) {
        // scrollTo jumps without animation. maxValue is 0 when the text fits on screen, so short
        // logs stay at the top.
        verticalScrollState.scrollTo(verticalScrollState.maxValue)
    }

    // The container color matches the inner box background, so sheet and content show as one
    // surface.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch {
                // Dismissing the sheet also finishes the hosting activity when one is found.
                // Clearing the path then hides the log body below.
                activity?.finish()
                viewModel.currentLogPath.value = null
                // Tells the caller the sheet has been dismissed, before onDismiss runs.
                open.value = false
                onDismiss()
            }
        },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = Color(0xFF090B0F)
    ) {
        // The box size does not depend on log length, so even a one-line log gets a tall sheet.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .background(Color(0xFF090B0F)),
            contentAlignment = Alignment.TopStart
        ) {
            // Log content is drawn only while a log path is set. Otherwise the sheet shows an
            // empty dark box at 88% of the available height.
            if (viewModel.currentLogPath.value != null) {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Header strip with a lighter background than the body, holding the title
                    // column and the word-wrap toggle.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF10141B))
                            .padding(horizontal = 18.dp, vertical = 12.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the title column all the width the toggle row
                            // leaves, so a long command name wraps instead of pushing the checkbox
                            // off screen.
                            Column(
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(
                                    text = viewModel.currentCommandName.value.run {
                                        // Any blank name, including whitespace only, falls back to
                                        // "Command". For example, "  " shows Command, while
                                        // "build" shows as is.
                                        if (isBlank()) "Command" else this
                                    },
                                    color = Color(0xFFF3F6FA),
                                    fontSize = 21.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 22.sp
                                )
                                Spacer(modifier = Modifier.height(5.dp))
                                Text(
                                    text = "Logs",
                                    color = Color(0xFF9EA7B3),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 20.sp,
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Toggling only flips the shared flag. Both the text's softWrap
                                // and the inner box modifier read it, so they switch together on
                                // the next recomposition.
                                Checkbox(
                                    checked = isWordWrapEnabled.value,
                                    onCheckedChange = { isWordWrapEnabled.value = it }
                                )
                                Spacer(modifier = Modifier.width(1.dp))
                                Text(
                                    text = "Word wrap",
                                    color = Color(0xFFD7DDE5),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }

                    }
                    // BoxWithConstraints supplies maxWidth for the unwrapped layout. Padding is
                    // applied after verticalScroll, so it scrolls with the text instead of staying
                    // fixed.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(verticalScrollState)
                            .padding(horizontal = 18.dp, vertical = 14.dp)
                    ) {
                        Box(
                            modifier = if (!isWordWrapEnabled.value) {
                                // With wrap off, the box is at least as wide as the viewport and
                                // grows to the longest line. horizontalScroll lets that wider
                                // content be panned.
                                Modifier
                                    .widthIn(min = maxWidth)
                                    .horizontalScroll(horizontalScrollState)
                            } else {
                                // With wrap on, the box fills the width and text breaks at the
                                // viewport edge. The horizontal scroll state stays remembered
                                // until wrap is turned off again.
                                Modifier.fillMaxWidth()
                            },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Lets the user select and copy log text.
                            SelectionContainer {
                                // Monospace text with a fixed 18sp line height keeps columns in
                                // log output aligned, most visibly when wrap is off.
                                Text(
                                    text = logContent,
                                    color = Color(0xFFE8EDF4),
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace,
                                    lineHeight = 18.sp,
                                    softWrap = isWordWrapEnabled.value,
                                )
                            }
                        }
                    }
                }

            }
        }

    }
}

/*
 * Shows a cloud package's Markdown description in a modal bottom sheet, with an install button
 * beneath it. CloudPackageDetails gets the view model from Koin, clears the view model's loading
 * flag whenever packId changes, and hosts the sheet. bottomSheetContent reads that loading flag
 * and selectedPackage to choose between a centered spinner and the description with its button.
 * The caller-owned open state is the shared switch: dismissing the sheet and pressing the button
 * both only ever write false to it.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.presentation.viewModels.CloudPackagesViewModel
import com.mikepenz.markdown.coil3.Coil3ImageTransformerImpl
import com.mikepenz.markdown.m3.Markdown
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

@Composable
fun CloudPackageDetails(
    state: SheetState,
    open: MutableState<Boolean>,
    packId: String? = null,
    onDismiss: () -> Unit = {},
    onClose: () -> Unit = {}
) {

    // Set up coroutine scope for performing asynchronous operations
    val scope = rememberCoroutineScope()
    val packagesViewModel: CloudPackagesViewModel = koinViewModel<CloudPackagesViewModel>()

    // Runs on first composition and again each time packId changes (for example from "a" to "b"),
    // resetting the loading flag so the description shows instead of the spinner.
    LaunchedEffect(packId) {
        packagesViewModel.isLoading().value = false
    }

    // Swiping away or tapping outside does not hide the sheet here; it only sets open to false,
    // and the caller's sheet state is passed through unchanged.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch { open.value = false }
        },
        sheetState = state,
        shape = RoundedCornerShape(
            topStart = 15.dp,
            topEnd = 15.dp,
        ),
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    ) {
        bottomSheetContent(packagesViewModel, open)
    }
}

@Composable
private fun bottomSheetContent(viewModel: CloudPackagesViewModel, open: MutableState<Boolean>) {
    // Height is 0.95 of the available space, so the sheet opens nearly full height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.95f),
        contentAlignment = Alignment.TopStart
    ) {
        // While the view model reports loading, only a centered spinner is drawn and the whole
        // description branch leaves composition.
        if (viewModel.isLoading().value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the scrolling description all height left over after the button
                // row, which keeps the button pinned at the bottom however long the text is.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(modifier = Modifier.height(100.dp))
                    // A missing selected package or a null description falls back to an empty
                    // string, so Markdown renders nothing rather than failing.
                    val content = viewModel.selectedPackage.value?.description ?: ""
                    Markdown(
                        content = content,
                        imageTransformer = Coil3ImageTransformerImpl
                    )
                }
                // This flag belongs to the button alone and is separate from the view model's
                // flag; it survives recomposition but starts again at false if this branch leaves
                // composition.
                val isLoading = remember {
                    mutableStateOf(false)
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Button(
                        onClick = remember(viewModel, open) {
                            {
                                // Launched in the viewModelScope of viewModel.main rather than a
                                // composition scope, so the delay and the close continue even if
                                // this content leaves composition. A press shows the spinner,
                                // waits 1000 ms, then sets open to false.
                                viewModel.main.viewModelScope.launch {
                                    try {
                                        // Show the progress indicator for a moment, then close the sheet
                                        isLoading.value = true
                                        delay(1000L)
                                        open.value = false
                                    } catch (e: Exception) {
                                        // Any exception, cancellation included, is logged and
                                        // swallowed, so open is left unchanged.
                                        Timber.e(e)
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .padding(vertical = 15.dp)
                            .height(52.dp)
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(20),
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // While the flag is set, a 24 dp spinner replaces the INSTALL label,
                            // keeping the button's size fixed.
                            if (isLoading.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color.Black.copy(alpha = .4f),
                                    strokeWidth = 3.dp
                                )
                            } else {
                                Text(
                                    "INSTALL",
                                    fontWeight = FontWeight.SemiBold,
                                    letterSpacing = 1.11.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

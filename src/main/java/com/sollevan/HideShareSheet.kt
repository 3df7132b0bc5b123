package com.sollevan

import androidx.activity.ComponentActivity
import androidx.compose.material3.SheetState
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

/**
 * Abandons the current invocation, hides the sheet and then finishes the activity.
 */
suspend fun hideShareSheet(
    shareReceiverViewModel: ShareReceiverViewModel,
    sheetState: SheetState,
    activity: ComponentActivity?,
) {
    shareReceiverViewModel.abandonCurrentInvocation()
    // hide() suspends through the animation; if it is cancelled, finish is never reached.
    sheetState.hide()
    activity?.finish()
}

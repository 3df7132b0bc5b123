/*
 * Shows a Material 3 modal bottom sheet whose visibility follows a shared MutableState<Boolean>
 * flag. The same flag is passed from the sheet through its content layout to CreateCommandScreen,
 * so both the sheet and the screen it hosts can set open to false.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sollevan.utils.getActivity
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddShareCommandBottomSheet(
    state: SheetState,
    open: MutableState<Boolean>,
    onDismiss: () -> Unit = {},
    onCancel: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val activity = context.getActivity()

    // A dismiss request, such as a swipe down or a tap outside the sheet, only sets open to false
    // inside a coroutine launched from the remembered scope.
    ModalBottomSheet(
        onDismissRequest = { scope.launch { open.value = false } },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp),
        containerColor = MaterialTheme.colorScheme.secondaryContainer,
        content = { bottomSheetContent(open) }
    )

}

@Composable
private fun bottomSheetContent(
    open: MutableState<Boolean>
) {
    // The content takes the full width and 75 percent of the height the sheet offers, and aligns
    // to the top start.
    Box(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.75f),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NewCommand(open)
        }
    }
}


/**
 * Passes the same open flag straight to CreateCommandScreen, which draws the sheet's body.
 */
@Composable
fun NewCommand(open: MutableState<Boolean>) {
    CreateCommandScreen(open)
}

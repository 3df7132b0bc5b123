/*
 * Wraps AlertDialog with a confirm and a cancel button and closes only through show. None of the
 * three callbacks hides it, so each must set the caller's flag to false.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Confirmation dialog; renders nothing while show is false. onDismiss is the outside tap or back
 * press, onCancel the "No" button.
 */
@Composable
fun YesNoDialog(
    show: Boolean,
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit
) {
    // Returning early drops the dialog from composition, which is what closes it.
    if (!show) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = { Text(text = text) },
        confirmButton = {
            TextButton(onClick = onConfirm, content = yesButtonLabelFirst)
        },
        dismissButton = {
            TextButton(onClick = onCancel, content = noButtonLabelFirst)
        }
    )
}

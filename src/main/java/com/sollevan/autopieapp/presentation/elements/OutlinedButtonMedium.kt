/*
 * A Material 3 OutlinedButton with 10 dp rounded corners and a plain text label; its size comes
 * from the label and the caller's modifier.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OutlinedButtonMedium(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp)
    ) {
        Text(text = text)
    }
}

/*
 * Draws the app wordmark as a single bold, letter-spaced Text built from an annotated string whose
 * second word takes the theme's primary color.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

@Composable
fun AutoPieLogo() {
    val str = buildAnnotatedString {
        append("auto")
        // The span style applies only to the text appended inside this block, so "auto" keeps the
        // Text's default color.
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
            append("pie")
        }
    }
    Text(
        text = str,
        fontSize = 33.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (1.6).sp
    )
}

/*
 * Holds top-level RowScope lambdas that render plain "No" and "Yes" button labels.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val noButtonLabelFirst: @Composable RowScope.() -> Unit = { Text(text = "No") }

val yesButtonLabelFirst: @Composable RowScope.() -> Unit = { Text(text = "Yes") }

/**
 * These repeat the first pair as separate instances.
 */
val noButtonLabelSecond: @Composable RowScope.() -> Unit = { Text(text = "No") }

val yesButtonLabelSecond: @Composable RowScope.() -> Unit = { Text(text = "Yes") }

/*
 * Shows the installed screen by passing the given inner padding straight through to
 * CloudCommandsPage.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

@Composable
fun InstalledScreen(innerPadding: PaddingValues) {
    CloudCommandsPage(innerPadding)
}

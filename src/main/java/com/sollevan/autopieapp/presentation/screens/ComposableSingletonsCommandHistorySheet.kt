/*
 * Holds one reusable button content lambda that draws the fixed text OPEN OUTPUT inside a row.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val openOutputButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("OPEN OUTPUT")
    }

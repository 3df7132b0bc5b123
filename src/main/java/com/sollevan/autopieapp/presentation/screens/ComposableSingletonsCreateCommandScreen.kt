/*
 * Provides two row-scoped button labels, for adding an extra and for creating. Both share one
 * look: semibold text with 1.11 sp letter spacing.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Its text and style match editCommandAddExtraLabel, but it is a separate value, so a change to
 * one does not reach the other.
 */
internal val createCommandAddExtraLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "ADD EXTRA",
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.11.sp,
            )
        }

internal val createCommandCreateLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "CREATE",
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.11.sp,
            )
        }

/*
 * Supplies the row-scoped button contents for editing a command: two 27 dp icons for delete and
 * extras, and two text labels, save and add extra. The labels use the same semibold, 1.11 sp
 * letter-spaced style as the create screen's labels.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The delete button shows only an icon, so the Delete description is what assistive tools
 * announce. The 27 dp size replaces the standard 24 dp icon size.
 */
internal val editCommandDeleteIcon: @Composable (RowScope.() -> Unit) = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete",
                modifier = Modifier.size(27.dp),
            )
        }

/**
 * Draws the AddCircle image under the label Extras, at the same 27 dp as the delete icon so both
 * actions in the row match.
 */
internal val editCommandExtrasIcon: @Composable (RowScope.() -> Unit) = {
            // Extras Icon
            Icon(
                imageVector = Icons.Default.AddCircle,
                contentDescription = "Extras",
                modifier = Modifier.size(27.dp),
            )
        }

internal val editCommandSaveLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "SAVE",
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.11.sp,
            )
        }

/**
 * Duplicates createCommandAddExtraLabel in text and style. A change to one must be repeated in the
 * other to keep the two screens alike.
 */
internal val editCommandAddExtraLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "ADD EXTRA",
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.11.sp,
            )
        }

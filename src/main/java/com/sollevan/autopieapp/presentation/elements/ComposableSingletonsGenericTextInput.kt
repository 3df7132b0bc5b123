/*
 * Holds three prebuilt composable lambdas, each drawing a rounded Material icon at 25 dp, for file
 * or folder picking. Each is a top-level val, so its lambda is created once and that same instance
 * is handed to every caller.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilePresent
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The tint is read from MaterialTheme when composed, so it follows the active color scheme.
 */
val filePickerIconFirst: @Composable () -> Unit = { Icon(
    imageVector = Icons.Rounded.FilePresent,
    contentDescription = "File Picker",
    modifier = Modifier.size(25.dp),
    tint = MaterialTheme.colorScheme.onSurface) }

/**
 * Identical in output to filePickerIconFirst, but a separate instance.
 */
val filePickerIconSecond: @Composable () -> Unit = { Icon(
    imageVector = Icons.Rounded.FilePresent,
    contentDescription = "File Picker",
    modifier = Modifier.size(25.dp),
    tint = MaterialTheme.colorScheme.onSurface) }

/**
 * Uses the folder icon and a distinct content description for accessibility.
 */
val folderPickerIcon: @Composable () -> Unit = { Icon(
    imageVector = Icons.Rounded.Folder,
    contentDescription = "Folder Picker",
    modifier = Modifier.size(25.dp),
    tint = MaterialTheme.colorScheme.onSurface) }

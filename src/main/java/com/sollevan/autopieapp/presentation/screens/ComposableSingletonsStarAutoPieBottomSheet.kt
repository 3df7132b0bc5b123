/*
 * Supplies the two button labels of a prompt, an action and a not-now choice. Their text is looked
 * up from string resources at composition, so it follows the device locale. Both use the
 * labelLarge typography.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.sollevan.R

/**
 * The SemiBold weight on top of labelLarge makes this label stronger than the not-now label.
 */
internal val starAutoPieActionLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.star_autopie_action),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }

/**
 * The onSurfaceVariant color mutes this label beside the action label, which keeps the default
 * content color.
 */
internal val starAutoPieNotNowLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.star_autopie_not_now),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }

/*
 * Holds prebuilt composable lambdas for a row slot and for lazy-list items, each stored once in an
 * object field. None captures any outside state, so a single instance serves every composition.
 * Colors come from MaterialTheme when the lambda runs, so they follow whatever theme is current.
 */
package com.sollevan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.presentation.elements.RecipeCreationTipBanner

/**
 * Caches composable function instances in a singleton so they are not recreated on re-composition.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsShareReceiverActivity {
    /**
     * The RowScope receiver lets it fill a Row-based content slot; the 28dp size and onSurface
     * tint keep it visible on surface backgrounds, and the content description gives screen
     * readers a label.
     */
    val openMainAppIcon: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Settings,
                contentDescription = "Open the main app.",
                modifier = Modifier.Companion.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * Full width plus 30dp above and below gives the spinner a centered band at least 60dp tall,
     * so the item keeps a height while loading.
     */
    val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.Companion.fillMaxWidth().padding(vertical = 30.dp),
            contentAlignment = Alignment.Companion.Center,
        ) {
            CircularProgressIndicator(strokeWidth = 2.dp)
        }
    }

    /**
     * Alpha 0.75 keeps 75% of the theme's onPrimaryContainer opacity, so the hint reads as
     * secondary text.
     */
    val catalogHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Available from the command catalog",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Companion.SemiBold,
        )
    }

    /**
     * Footer item of the share list; it captures nothing.
     */
    val recipeTipBannerItem: @Composable LazyItemScope.() -> Unit = {
        RecipeCreationTipBanner()
    }
}

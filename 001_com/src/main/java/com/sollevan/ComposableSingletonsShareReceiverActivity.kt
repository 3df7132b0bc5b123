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
import androidx.compose.runtime.internal.composableLambdaInstance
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
     * 28.dp overrides the icon's default size. The non-null contentDescription gives screen
     * readers a label, and the onSurface tint is read from the current theme at composition time.
     */
    private val openMainAppIconLambda =
        composableLambdaInstance(
            1341733048,
            false,
        ) @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Outlined.Settings,
                contentDescription = "Open the main app.",
                modifier = Modifier.Companion.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * fillMaxWidth plus Center puts the spinner in the middle of the row, and the 30.dp vertical
     * padding makes the item taller than the spinner itself.
     */
    private var loadingIndicatorItemLambda = composableLambdaInstance(
        201211985,
        false,
    ) @Composable { _: LazyItemScope ->
        Box(
            modifier = Modifier.Companion.fillMaxWidth().padding(vertical = 30.dp),
            contentAlignment = Alignment.Companion.Center,
        ) {
            // A 2.dp stroke draws thinner than the Material default.
            CircularProgressIndicator(strokeWidth = 2.dp)
        }
    }

    /**
     * copy changes only alpha, so the theme color is kept but drawn at 75% opacity.
     */
    private var catalogHintItemLambda = composableLambdaInstance(
        1029270394,
        false,
    ) @Composable { _: LazyItemScope ->
        Text(
            text = "Available from the command catalog",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Companion.SemiBold,
        )
    }

    /**
     * Each key here must stay unique within this object so Compose can tell the cached groups
     * apart. false leaves the lambda untracked because it captures nothing.
     */
    private var recipeTipBannerItemLambda = composableLambdaInstance(
        -1527288909,
        false,
    ) @Composable { _: LazyItemScope ->
        RecipeCreationTipBanner()
    }

    /**
     * Composable lambda instance of the Settings icon inside the button that opens the main app.
     */
    val openMainAppIcon: @Composable RowScope.() -> Unit
        get() = openMainAppIconLambda as @Composable RowScope.() -> Unit

    /**
     * Composable lambda instance for a centered loading indicator list item.
     */
    val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit
        get() = loadingIndicatorItemLambda as @Composable LazyItemScope.() -> Unit

    /**
     * Composable lambda instance for the hint text saying the command is available from the catalog.
     */
    val catalogHintItem: @Composable LazyItemScope.() -> Unit
        get() = catalogHintItemLambda as @Composable LazyItemScope.() -> Unit

    /**
     * Composable lambda instance for the recipe creation tip banner list item.
     */
    val recipeTipBannerItem: @Composable LazyItemScope.() -> Unit
        get() = recipeTipBannerItemLambda as @Composable LazyItemScope.() -> Unit
}

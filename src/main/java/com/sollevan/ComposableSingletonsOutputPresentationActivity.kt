package com.sollevan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/**
 * Caches composable function instances in a singleton so they are not recreated on re-composition.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsOutputPresentationActivity {
    /**
     * Label of the Close button; the block captures nothing, so one instance serves every call.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    /**
     * The LazyItemScope receiver is ignored, so this item renders the same wherever it sits in the
     * list.
     */
    val emptyListLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Empty list"
        )
    }

    /**
     * Takes the Loading state only to match the loading slot's signature; the state is never read.
     */
    val asyncImageLoadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { _ ->
        Box(
            modifier = Modifier.Companion.padding(24.dp),
            contentAlignment = Alignment.Companion.TopStart
        ) {
            // With no progress value given, this spinner is indeterminate.
            CircularProgressIndicator()
        }
    }
}

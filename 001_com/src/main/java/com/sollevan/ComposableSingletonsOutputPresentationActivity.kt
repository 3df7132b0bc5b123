package com.sollevan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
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
     * The integer is the key Compose uses to identify this lambda's group, so each key must stay
     * distinct from the others here. false marks the lambda untracked, since the block captures
     * nothing that could change.
     */
    private val closeButtonLabelLambda = composableLambdaInstance(
        -1931907655,
        false
    ) @Composable { _: RowScope ->
        Text(
            text = "Close"
        )
    }

    /**
     * The LazyItemScope receiver is ignored, so this item renders the same wherever it sits in the
     * list.
     */
    private var emptyListLabelLambda = composableLambdaInstance(
        1579207403,
        false
    ) @Composable { _: LazyItemScope ->
        Text(
            text = "Empty list"
        )
    }

    /**
     * Takes the Loading state only to match the loading slot's signature; the state is never read.
     */
    private var asyncImageLoadingIndicatorLambda = composableLambdaInstance(
        -671041969,
        false
    ) @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
        Box(
            modifier = Modifier.Companion.padding(24.dp),
            contentAlignment = Alignment.Companion.TopStart
        ) {
            // With no progress value given, this spinner is indeterminate.
            CircularProgressIndicator()
        }
    }

    /**
     * Composable lambda instance for the "Close" button label.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit
        get() = closeButtonLabelLambda as @Composable RowScope.() -> Unit

    /**
     * Composable lambda instance for the "Empty list" list item.
     */
    val emptyListLabel: @Composable LazyItemScope.() -> Unit
        get() = emptyListLabelLambda as @Composable LazyItemScope.() -> Unit

    /**
     * Composable lambda instance for the progress indicator shown while an async image is loading.
     */
    val asyncImageLoadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit
        get() = asyncImageLoadingIndicatorLambda as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit
}

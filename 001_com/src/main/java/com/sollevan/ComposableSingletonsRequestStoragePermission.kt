package com.sollevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Caches composable function instances in a singleton so they are not recreated on re-composition.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsRequestStoragePermission {
    /**
     * Key and untracked flag follow the same rule as the other cached lambdas: a distinct key per
     * instance, and untracked because nothing is captured.
     */
    private val requestStoragePermissionLabelLambda = composableLambdaInstance(
        -871019318,
        false
    ) @Composable { _: RowScope ->
        Text(
            text = "Request Storage Permission"
        )
    }

    /**
     * The RowScope receiver goes unused; the text alone fills the button row.
     */
    private var requestManageStoragePermissionLabelLambda = composableLambdaInstance(
        -1315768264,
        false
    ) @Composable { _: RowScope ->
        Text(
            text = "Request Manage Storage Permission"
        )
    }

    /**
     * Composable lambda instance for the button label requesting the storage permission.
     */
    val requestStoragePermissionLabel: @Composable RowScope.() -> Unit
        get() = requestStoragePermissionLabelLambda as @Composable RowScope.() -> Unit

    /**
     * Composable lambda instance for the button label requesting the manage storage permission.
     */
    val requestManageStoragePermissionLabel: @Composable RowScope.() -> Unit
        get() = requestManageStoragePermissionLabelLambda as @Composable RowScope.() -> Unit
}

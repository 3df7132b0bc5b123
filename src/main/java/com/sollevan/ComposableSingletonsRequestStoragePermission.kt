package com.sollevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Caches composable function instances in a singleton so they are not recreated on re-composition.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsRequestStoragePermission {
    /**
     * Button label; nothing is captured, so one instance serves every call.
     */
    val requestStoragePermissionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Request Storage Permission"
        )
    }

    /**
     * The RowScope receiver goes unused; the text alone fills the button row.
     */
    val requestManageStoragePermissionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Request Manage Storage Permission"
        )
    }
}

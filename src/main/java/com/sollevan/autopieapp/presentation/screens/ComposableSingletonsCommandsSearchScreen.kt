/*
 * Keeps four composable lambdas as top-level values, so each is built once and every caller that
 * reads one gets the same instance. Together they cover a catalog refresh icon, a contribution
 * banner list item, and that banner's action button content and dismiss icon. Callers pass them
 * into content slots. Nothing here holds state or reads input.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda draws only an icon, so its content description is the only label screen readers get
 * from this slot.
 */
internal val refreshCatalogIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Refresh command catalog",
        )
    }

/**
 * The LazyItemScope receiver means this can only be passed where lazy list item content is
 * expected. It draws CommandsContributionBanner with its default arguments.
 */
internal val contributionBannerItem: @Composable (LazyItemScope.() -> Unit) = {
                CommandsContributionBanner()
            }

/**
 * A 6 dp spacer separates the text from the 18 dp trailing icon. The icon's description is null
 * because the text already names the action, so screen readers announce it once.
 */
internal val contributeOnGitHubButtonContent: @Composable (RowScope.() -> Unit) = {
                        Text(text = "Contribute on GitHub")
                        Spacer(modifier = Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }

/**
 * This is another icon-only slot, so the description is its only accessible label.
 */
internal val dismissContributionBannerIcon: @Composable (() -> Unit) = {
                            Icon(
                                imageVector = Icons.Rounded.Close,
                                contentDescription = "Dismiss contribution banner",
                            )
                        }

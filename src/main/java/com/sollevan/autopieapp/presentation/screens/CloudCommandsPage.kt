/*
 * Builds the catalog tab from CloudCommandsViewModel. Commands and installed versions are flows
 * collected into State here, while the banner flag, error and loading flag are read through
 * .value. List items come in a fixed order: header, banner, error, then the loading state, the
 * empty state or the commands. CommandsContributionBanner reads the same kind of view model to
 * dismiss the banner and opens the repository link through the platform URI handler.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.presentation.elements.EmptyItemsBadge
import com.sollevan.autopieapp.presentation.elements.LoadingBadge
import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel
import com.sollevan.ui.theme.PastelRed
import org.koin.androidx.compose.koinViewModel

/**
 * The command catalog (tab 1): header with refresh, the contribution banner until dismissed, and
 * the catalog commands sorted by the view model; a failed load shows its message above the list.
 */
@Composable
fun CloudCommandsPage(innerPadding: PaddingValues) {
    // Resolved for the ViewModelStoreOwner in scope, so cards and banners under the same owner get
    // this same instance.
    val viewModel = koinViewModel<CloudCommandsViewModel>()
    // collectAsState recomposes the page whenever the view model emits a new list.
    val commands = viewModel.cloudCommands.collectAsState()
    val installedCommandVersions = viewModel.installedCommandVersions.collectAsState()

    // Loads once per page visit; the catalog file is only downloaded again when it is stale.
    LaunchedEffect(Unit) {
        viewModel.loadCloudCommands()
    }

    // innerPadding from the caller keeps the list clear of the space the caller reserved.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        // contentPadding insets the list by 15 dp while items still scroll through it; spacedBy
        // sets the 15 dp gaps between items.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(all = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // The header is a list item, so it scrolls away with the commands.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Catalog",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 33.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // force = true, unlike the automatic load, asks for a new download even when
                    // the catalog is fresh.
                    IconButton(
                        onClick = { viewModel.loadCloudCommands(force = true) },
                        content = refreshCatalogIcon
                    )
                }
            }
            // Added only while the flag is true, so dismissing the banner drops this item from the
            // list.
            if (viewModel.showContributionBanner.value) {
                item(content = contributionBannerItem)
            }
            // An error adds a line instead of replacing the states below, so a failed load still
            // shows the loading, empty or list state after it.
            viewModel.catalogError.value?.let { error ->
                item {
                    Text(text = error, color = PastelRed, fontSize = 15.sp)
                }
            }
            // Loading takes priority, so even commands already loaded are hidden until it ends.
            if (viewModel.isLoading.value) {
                item { LoadingBadge() }
            } else if (commands.value.isEmpty()) {
                item { EmptyItemsBadge(Icons.Outlined.CloudOff, "The catalog is empty") }
            } else {
                // Keys tie item state to command ids and must be unique, since LazyColumn rejects
                // duplicates. A blank id falls back to its position, so the third item gets
                // "index:2".
                items(
                    commands.value.size,
                    key = { index -> commands.value[index].id.ifBlank { "index:$index" } }
                ) { index ->
                    CloudCommandsItemContent(index, commands.value, installedCommandVersions)
                }
            }
        }
    }
}

/**
 * Invites contributions to the catalog repository; the close icon dismisses it for good.
 */
@Composable
fun CommandsContributionBanner() {
    // Resolved for the ViewModelStoreOwner in scope, so under the catalog page's owner it is the
    // page's instance.
    val viewModel = koinViewModel<CloudCommandsViewModel>()
    // Read during composition, since CompositionLocals can't be read inside the click lambda.
    val uriHandler = LocalUriHandler.current
    // background takes the shape itself, so the fill is rounded without a clip.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceColorAtElevation(4.dp),
                RoundedCornerShape(15.dp)
            )
            .padding(15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) keeps the close icon at its natural size on the right while the title
            // wraps.
            Text(
                text = "Share your commands",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(
                onClick = CloudCommandsDismissBannerReference(viewModel),
                content = dismissContributionBannerIcon
            )
        }
        Text(
            text = "The catalog is a public repository. Add a command you wrote so others can install it.",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
            fontSize = 15.sp
        )
        Spacer(Modifier.height(10.dp))
        // The link opens through the URI handler captured above.
        Button(
            onClick = { uriHandler.openUri("https://github.com/example-dev/AutoPie") },
            shape = RoundedCornerShape(15.dp),
            content = contributeOnGitHubButtonContent
        )
    }
}

/*
 * Lists the packages held by CloudPackagesViewModel in a LazyColumn. The list has a header, an
 * optional error line, one card per loaded package, and a footer that either spins or offers the
 * next page. Pages are added only through loadMorePackages, which runs once when the screen first
 * finds the list empty and afterwards from the button. Tapping a card passes that package to
 * selectPackage.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.presentation.viewModels.CloudPackagesViewModel
import com.sollevan.ui.theme.PastelRed
import org.koin.androidx.compose.koinViewModel

/**
 * "Explore Packages": the packages the API lists, a page at a time ("LOAD MORE" while the server
 * has a next page). A tap opens the package's details sheet.
 */
@Composable
fun InstallNewPackage(innerPadding: PaddingValues) {
    val viewModel = koinViewModel<CloudPackagesViewModel>()
    // collectAsState turns the view model's packages flow into state, so each new page recomposes
    // the list.
    val packages = viewModel.packages.collectAsState()

    // The first page is loaded only when nothing is loaded yet.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once each time the screen enters composition. The empty
        // check keeps a return to the screen from fetching the first page again on top of pages
        // already held.
        if (packages.value.isEmpty()) viewModel.loadMorePackages()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            item(content = explorePackagesHeader)
            // The error gets its own item between the header and the cards, and it disappears once
            // packagesError holds null.
            viewModel.packagesError.value?.let { error ->
                item { Text(text = error, color = PastelRed, fontSize = 15.sp) }
            }
            // Items are counted by index and keyed by position, for example "package:3" for the
            // fourth card. The keys are therefore unique within one list length.
            items(
                packages.value.size,
                key = { index -> "package:$index" }
            ) { index ->
                val pack = packages.value[index]
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.selectPackage(pack) },
                    shape = RoundedCornerShape(15.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                ) {
                    Column(modifier = Modifier.padding(15.dp)) {
                        Text(text = pack.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        // A null or blank description leaves out both the spacer and the text, so
                        // the card shows only the name. Longer descriptions are cut to two lines
                        // with an ellipsis.
                        val description = pack.description.orEmpty()
                        if (description.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = description,
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                                fontSize = 15.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The loading check comes first, so LOAD MORE is replaced by the spinner
                    // during a fetch and cannot start a second one. Once hasMorePackages is false,
                    // the footer stays empty.
                    if (viewModel.isLoading().value) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    } else if (viewModel.hasMorePackages.value) {
                        OutlinedButton(
                            onClick = { viewModel.loadMorePackages() },
                            shape = RoundedCornerShape(15.dp)
                        ) {
                            Text("LOAD MORE")
                        }
                    }
                }
            }
        }
    }
}

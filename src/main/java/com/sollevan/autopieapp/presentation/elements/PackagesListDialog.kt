/*
 * Shows a dialog for picking an installed package by name and writes the choice into a
 * MutableState owned by the caller. PackagesListDialog gets an InstalledPackagesViewModel through
 * Koin and collects its filteredPackages flow. It lists each entry as a PackageCardSmall below a
 * search bar. The view model's search query and the caller's value are the shared state: the
 * search bar drives model.search, new filtered lists recompose the rows, and a tapped card sets
 * value before calling onDismissRequest.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sollevan.autopieapp.data.InstalledPackageModel
import com.sollevan.autopieapp.presentation.viewModels.InstalledPackagesViewModel
import com.sollevan.utils.getActivity
import org.koin.androidx.compose.koinViewModel

@Composable
fun PackagesListDialog(
    show: Boolean, title: String, value: MutableState<String>, onDismissRequest: () -> Unit
) {
    // The view model and the collected state are set up before the show check, so the filtered
    // list stays subscribed while the dialog is hidden.
    val model = koinViewModel<InstalledPackagesViewModel>()
    val filtered = model.filteredPackages.collectAsState()
    // Nothing is drawn while show is false; the dialog never hides itself, so the caller must set
    // show back to false in onDismissRequest.
    if (show) {
        Dialog(
            onDismissRequest = { onDismissRequest() },
            properties = DialogProperties(),
        ) {
            // This caps the dialog at 500 dp tall, and longer package lists scroll inside the
            // LazyColumn.
            Box(modifier = Modifier.height(500.dp)) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    LazyColumn(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(15.dp),
                    ) {
                        item {
                            Spacer(Modifier.height(15.dp))
                        }
                        item {
                            // The search runs with the query held in the view model's own
                            // searchQuery, not with a value passed back by the bar.
                            SearchBar(model.searchQuery,
                                "Search your packages",
                                doSearch = { model.search(model.searchQuery.value) })
                        }
                        // Reading filtered.value here makes the rows follow each new emission;
                        // with an empty list only the top spacer and the search bar appear.
                        val list = filtered.value
                        val count = list.size
                        // Rows are keyed by package path, so paths must be unique within the list
                        // because Compose rejects duplicate keys at runtime.
                        items(
                            count = count,
                            key = { index ->
                                list[index].path
                            },
                            contentType = {
                                null
                            },
                        ) { index ->
                            PackageCardSmall(list[index], value, onDismissRequest)
                        }
                        item {
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clicking the card copies the package name, not its path, into value and then calls
 * onDismissRequest, so the caller already holds the choice when it closes the dialog.
 */
@Composable
fun PackageCardSmall(
    model: InstalledPackageModel,
    value: MutableState<String>,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val activity = getActivity(context)

    val touched = remember { mutableStateOf(false) }

    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(67.dp),
        onClick = {
            value.value = model.name
            onDismissRequest()
        },
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(15.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = model.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(7.dp))
            }

        }
    }
}

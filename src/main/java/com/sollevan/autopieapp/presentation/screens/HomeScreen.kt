/*
 * Renders the home list of the user's commands, the tag chips, a repository catalog search section
 * and a tag-deletion dialog, all driven by CommandsListScreenViewModel resolved through Koin.
 * HomeScreen turns the view model's flows into Compose state and uses the loading flags, the query
 * and the result lists to decide which LazyColumn items appear. Typing a query or tapping a tag
 * chip writes searchCommandQuery and calls searchInCommands. Long-pressing a chip records the tag
 * and opens the YesNoDialog, whose confirm callback runs confirmDeleteUserTag in the view model's
 * scope. CommandCard draws one command and sends tap and long press to two view models.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.InstallDesktop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.HomeCommandPreview
import com.sollevan.autopieapp.data.homePreview
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.elements.SearchBar
import com.sollevan.autopieapp.presentation.elements.YesNoDialog
import com.sollevan.autopieapp.presentation.viewModels.CommandsListScreenViewModel
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.ui.theme.GreenGrey60
import com.sollevan.ui.theme.PastelBlue
import com.sollevan.ui.theme.PastelGreen
import com.sollevan.ui.theme.PastelPurple
import com.sollevan.ui.theme.Purple10
import com.sollevan.utils.getActivity
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

/**
 * innerPadding is applied once, to the outer Box, so both the list and the dialog sit inside the
 * scaffold area. onInstallClick is only forwarded to the install badge.
 */
@Composable
fun HomeScreen(
    innerPadding: PaddingValues,
    onInstallClick: () -> Unit = {},
){
    val model = koinViewModel<CommandsListScreenViewModel>()
    // collectAsState subscribes to the flow and recomposes this screen on every emission, so the
    // list, catalog and chips always show the latest values.
    val commands = model.filteredListOfCommands.collectAsState()
    val repositoryResults = model.repositorySearchResults.collectAsState()
    val mostUsedPackages = model.mostUsedPackages.collectAsState()
    // Both dialog states live in remember, so they survive recomposition but reset to their
    // initial values if the composable leaves the composition.
    val showDeleteDialog = remember { mutableStateOf(false)}
    // The value stays an empty string until a chip is long-pressed, and the dialog title
    // interpolates whatever it holds.
    val selectedTag = remember { mutableStateOf("") }

    Box(modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)) {
    // Items run in a fixed order: header, search bar, chips, then local results or their fallback,
    // then the catalog section, and always the tip banner last.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(all = 15.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)
    )
        {
            item {
                homeCommandsHeader()
            }
            item {
                SearchBar(
                    model.searchCommandQuery,
                    placeholder = "Search your commands"
                ){
                    // The trailing lambda reads the query state again instead of taking a
                    // parameter, so it searches with whatever SearchBar last wrote into
                    // searchCommandQuery.
                    model.searchInCommands(model.searchCommandQuery.value)
                }
            }
            item {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                )
                {
                    // This single interaction source is created once and shared by every chip
                    // overlay in the row.
                    val interactionSource = remember { MutableInteractionSource() }

                    // Each element is shown as a chip label and used as a query string. The chip's
                    // own onClick is empty because the overlay drawn on top receives the touches.
                    mostUsedPackages.value.forEach {
                       // The chip and a transparent overlay are stacked in one Box. The overlay
                       // uses matchParentSize to cover exactly the chip's bounds, and indication =
                       // null means it draws no press feedback of its own. A tap sets the query
                       // and searches for that tag. A long press stores the tag and opens the
                       // delete dialog.
                       Box {
                           AssistChip(
                               onClick = { },
                               label = {
                                   Text(
                                       it,
                                   )
                               },
                               colors = AssistChipDefaults.assistChipColors(
                                   containerColor = MaterialTheme.colorScheme
                                       .surfaceColorAtElevation(10.dp),
                               ),
                               border = BorderStroke(
                                   width = 1.dp,
                                   color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                               ),
                           )

                           // Overlay that handles tap and long press for the chip
                           Box(
                               modifier = Modifier
                                   .matchParentSize()
                                   .combinedClickable(
                                       interactionSource = interactionSource,
                                       indication = null,
                                       onLongClick = {
                                           Timber.d("LONG PRESS DETECTED")
                                           showDeleteDialog.value = true
                                           selectedTag.value = it
                                       },
                                       onClick = {
                                           model.searchCommandQuery.value = it
                                           model.searchInCommands(it)
                                       },
                                   )
                           )
                       }
                    }

                    // The add chip appears only for a non-blank query that is not already an exact
                    // entry in the list. For example, the query "git" with tags ["adb"] shows it,
                    // and tapping it passes "git" to addUserTag. The query "adb" hides it.
                    if (model.searchCommandQuery.value.isNotBlank() && !mostUsedPackages.value.contains(model.searchCommandQuery.value))
                    AssistChip(
                        onClick = {
                            model.addUserTag(model.searchCommandQuery.value)
                                  },
                        label = {
                            homeAddLabel()
                        },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = MaterialTheme.colorScheme
                                .surfaceColorAtElevation(10.dp),
                        ),
                        border = BorderStroke(
                            width = 1.dp,
                            color = PastelGreen
                        ),
                    )
                }
            }

            // While isLoading is true, the spinner replaces both the command cards and the install
            // badge.
            if (model.isLoading.value) {
                item {
                    homeLoadingBadgeItem()
                }
            } else{
                // LazyColumn needs unique item keys, so command names must be distinct within the
                // filtered list.
                if (commands.value.isNotEmpty()){
                    items(
                        commands.value,
                        key = { it.name },
                    ){ command ->
                        CommandCard(card = command, preview = model.main.homeCommandPreview)
                    }
                } else if (model.searchCommandQuery.value.isBlank()) {
                    // configUnavailable picks between the badge with an explanatory message and
                    // the plain badge.
                    if (model.configUnavailable.value){
                        item {
                            InstallNewCommandsBadge(onInstallClick,"Command config is unavailable")
                        }
                    } else {
                        item {
                            InstallNewCommandsBadge(onInstallClick)
                        }
                    }
                }
            }
            // The catalog section is considered only after the local load has finished and a query
            // is present. Inside it, the loading badge takes priority. If the search is done and
            // has no results, no catalog items are emitted at all.
            if (!model.isLoading.value && model.searchCommandQuery.value.isNotBlank()) {
                when {
                    model.isRepositorySearchLoading.value -> {
                        item {
                            homeCatalogLoadingBadgeItem()
                        }
                    }
                    repositoryResults.value.isNotEmpty() -> {
                        item {
                            homeCatalogHeader()
                        }
                        // The "repository:" prefix keeps these keys apart from the command-name
                        // keys above. For example, a command named "5" keys as "5", while
                        // repository id 5 keys as "repository:5".
                        items(
                            repositoryResults.value,
                            key = { "repository:${it.id}" },
                        ) { result ->
                            CloudCommandCard(command = result, installedCommandByVersion = null)
                        }
                    }
                }
            }
            // The tip banner is added regardless of the loading, search or result state.
            item {
                homeRecipeTipBannerItem()
            }
        }
    // The dialog sits outside the LazyColumn but inside the padded Box, and its visibility follows
    // showDeleteDialog. The first callback starts the deletion. The other two only hide the dialog
    // and leave selectedTag as it was.
    YesNoDialog(
        showDeleteDialog.value,
        "Are you sure you want to delete the tag -- ${selectedTag.value}",
        "This operation is not reversible.",
        {
            // The launch uses the view model's scope, so the coroutine is not tied to this
            // composition. The mutable states themselves are passed in, not their current values.
            model.viewModelScope.launch {
                confirmDeleteUserTag(model, selectedTag, showDeleteDialog)
            }
        },
        {
            showDeleteDialog.value = false
        },
        {
            showDeleteDialog.value = false
        }
    )
    }
}


/**
 * Fills a fixed 500dp-tall, full-width area and centers an icon, an optional message and an
 * install button in it. The button calls onInstallClick directly.
 */
@Composable
private fun InstallNewCommandsBadge(
    onInstallClick: () -> Unit,
    message: String? = null
){
    Box(modifier = Modifier.height(500.dp).fillMaxWidth(), contentAlignment = Alignment.Center){
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ){
            Icon(
                imageVector = Icons.Outlined.InstallDesktop,
                contentDescription = "Install commands",
                modifier = Modifier.padding(4.dp).size(100.dp),
                tint = Color.White.copy(alpha = 0.4f)
            )
            // With the default null message, both the text and its 15dp spacer are skipped, so
            // only the icon, the 18dp gap and the button remain.
            if (message != null) {
                Spacer(Modifier.height(15.dp))
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 15.7.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onInstallClick,
                shape = RoundedCornerShape(15.dp),
            ) {
                homeInstallNewLabel()
            }
        }
    }
}

/**
 * Draws one command as a fixed 120dp card. A tap dispatches OpenCommandDetails through model.main,
 * and a long press hands the command to ShareReceiverViewModel.openCommandExtras. preview defaults
 * to SUMMARY and is passed, possibly null, to homePreview.
 */
@Composable
fun CommandCard(
    card: CommandModel,
    preview: HomeCommandPreview? = HomeCommandPreview.SUMMARY,
) {
    val context = LocalContext.current
    getActivity(context)
    val isLoading = remember { mutableStateOf(false) }
    val model = koinViewModel<CommandsListScreenViewModel>()
    val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
    val elevation = CardDefaults.cardElevation(
        defaultElevation = 0.dp,
    )
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp)
            .combinedClickable(
                onClick = { model.main.dispatchEvent(ViewModelEvent.OpenCommandDetails(card)) },
                onLongClick = {
                    Timber.d("LONG PRESS DETECTED")
                    shareReceiverViewModel.openCommandExtras(card)
                },
            ),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme
                .surfaceColorAtElevation(2.dp),
        ),
        elevation = elevation,
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
        ),
    )
    {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // While isLoading is true, a small spinner replaces the badge and the text columns.
            if (isLoading.value) {
                CircularProgressIndicator(strokeWidth = 2.dp)
            } else {
                // A null type takes the same colour as SHARE, but the when below renders no label
                // for null.
                val color = when (card.type) {
                    CommandType.SHARE, null -> PastelPurple
                    CommandType.MANUAL -> PastelBlue
                    CommandType.FILE_OBSERVER -> Purple10
                    CommandType.CRON -> GreenGrey60
                }
                // The modifier order matters here. The first padding offsets the badge from the
                // card's top-end corner, clip and background paint the rounded pill, and the last
                // padding spaces the label inside the pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 10.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(color)
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                ) {
                    when (card.type){
                        CommandType.SHARE ->  Text(
                            text = "SHARE",
                            color = Color.Black,
                            fontSize = 13.3.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        CommandType.MANUAL ->  Text(
                            text = "MANUAL",
                            color = Color.Black,
                            fontSize = 13.3.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        CommandType.FILE_OBSERVER ->  Text(
                            text = "FILE OBSERVER",
                            color = Color.Black,
                            fontSize = 13.3.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        CommandType.CRON ->  Text(
                            text = "CRON",
                            color = Color.Black,
                            fontSize = 13.3.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        null -> {}
                    }
                }
                // The column fills the card inside a 15dp inset and centers the name and preview
                // vertically on the left side.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(15.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = card.name,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(10.dp))
                    // homePreview builds the text from the card according to the preview mode, and
                    // maxLines = 2 cuts longer previews to two lines so they fit the fixed card
                    // height.
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = homePreview(card, preview),
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(
                            alpha = 0.7f
                        ),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2
                    )
                }

            }
        }
    }
}

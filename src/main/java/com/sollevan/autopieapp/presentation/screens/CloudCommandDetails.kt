/*
 * Shows a modal bottom sheet for the cloud command currently selected in the shared
 * CloudCommandsViewModel, with its name, id, a compatibility warning, summary, metadata, tags,
 * README and changelog, and an install or update button. CloudCommandDetails gets the view model
 * from Koin, asks it to load documentation whenever the selected command's id changes, and hosts
 * the sheet. bottomSheetContent reads the loading flags, the selection and the documentation from
 * the view model, plus the map of installed versions passed down to it. The sheet is closed by
 * setting the shared open flag to false, either on dismissal or from the install callback.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.BuildConfig
import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel
import com.sollevan.autopieapp.presentation.viewModels.isCloudCommandUpdateAvailable
import com.mikepenz.markdown.coil3.Coil3ImageTransformerImpl
import com.mikepenz.markdown.m3.Markdown
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Uses the caller's SheetState and a shape rounded only at the top; the command shown comes from
 * the view model's selection.
 */
@Composable
fun CloudCommandDetails(
    state: SheetState,
    open: MutableState<Boolean>,
    commandId: String? = null,
    onDismiss: () -> Unit = {},
    onClose: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // koinViewModel resolves the view model for the current ViewModelStoreOwner, so a selection
    // made elsewhere on the same owner is the one shown here.
    val viewModel = koinViewModel<CloudCommandsViewModel>()

    // Reading the state's value during composition subscribes this composable, so it recomposes
    // when the selection changes.
    val selectedCommand = viewModel.selectedCommand.value
    val id = selectedCommand?.id
    // The flow is turned into Compose State and passed down as State rather than as a value, so
    // only the content that reads it recomposes when installed versions change.
    val installedVersions = viewModel.installedCommandVersions.collectAsState()

    // Keyed on the id, so documentation reloads only when a different command is selected; the
    // effect restarts on each key change, and a null id triggers no load.
    LaunchedEffect(id) {
        if (id != null) viewModel.loadSelectedCommandDocumentation()
    }

    val shape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)

    // Dismissal only sets open to false; the owner of that flag decides what happens next.
    ModalBottomSheet(
        onDismissRequest = { scope.launch { open.value = false } },
        sheetState = state,
        shape = shape,
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    ) {
        bottomSheetContent(viewModel, installedVersions, open)
    }
}

@Composable
private fun bottomSheetContent(
    viewModel: CloudCommandsViewModel,
    installedVersions: State<Map<String, String>>,
    open: MutableState<Boolean>
) {
    // 0.95 of the available height keeps the sheet close to full screen while leaving a strip
    // above it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.95f),
        contentAlignment = Alignment.TopStart
    ) {
        // While the main loading flag is set, a centred spinner replaces all content.
        if (viewModel.isLoading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Box is an inline lambda, so this return exits bottomSheetContent and none of the
            // details below are composed.
            return
        }

        val cmd = viewModel.selectedCommand.value
        val doc = viewModel.selectedCommandDocumentation.value
        // Null when there is no selection or the command's id is missing from the installed map,
        // meaning it is not installed.
        val installedVersion = cmd?.let { installedVersions.value[it.id] }
        // Can be true only for an installed command; the comparison itself is left to
        // isCloudCommandUpdateAvailable, and the result only changes the button label.
        val updateAvailable = cmd != null && installedVersion != null &&
                isCloudCommandUpdateAvailable(cmd.version, installedVersion)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp)
        ) {
            // weight(1f) gives the scrolling column all the height left over, which keeps the
            // button row pinned below it instead of scrolling away.
            Column(
                modifier = Modifier
                    .weight(1f, fill = true)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(100.dp))
                Text(
                    text = cmd?.name ?: "",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 29.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = cmd?.id ?: "",
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The warning appears only when the check returns exactly false; comparing with
                // false means a null result, if the type allows one, shows nothing.
                doc?.compatibility?.let { compatibility ->
                    if (compatibility.isCompatibleWith(BuildConfig.VERSION_NAME) == false) {
                        Spacer(Modifier.height(16.dp))
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                                Text(
                                    text = "Incompatible AutoPie version",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                // listOfNotNull drops missing bounds, so a command with only a
                                // minimum of 2.0 shows two lines: "Minimum: 2.0" and the installed
                                // app version.
                                val requirement = listOfNotNull(
                                    compatibility.autopieMinVersion?.let { "Minimum: $it" },
                                    compatibility.autopieMaxVersion?.let { "Maximum: $it" },
                                    "Installed: ${BuildConfig.VERSION_NAME}"
                                ).joinToString("\n")
                                Text(
                                    text = requirement,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))
                Text(
                    text = cmd?.summary ?: "",
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                    fontSize = 17.sp,
                    lineHeight = 24.sp,
                )

                Spacer(Modifier.height(22.dp))
                // Blank namespace or version values are left out, as is a null type; if every
                // entry is missing, the Text below is still composed with an empty string.
                val meta = listOfNotNull(
                    cmd?.namespace?.takeIf { it.isNotBlank() }?.let { "Namespace: $it" },
                    cmd?.type?.name?.let { "Type: $it" },
                    cmd?.version?.takeIf { it.isNotBlank() }?.let { "Version: $it" },
                ).joinToString("\n")
                Text(
                    text = meta,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp,
                )

                // Shown only when the list is non-empty; tags ["a", "b"] render as "#a  #b", with
                // two spaces between them.
                cmd?.tags?.takeIf { it.isNotEmpty() }?.let { tags ->
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = tags.joinToString("  ") { "#$it" },
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.58f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(Modifier.height(24.dp))

                // This flag covers only the documentation fetch, so the header and metadata above
                // stay visible while README and changelog load.
                if (viewModel.detailsLoading.value) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                } else {
                    // A null or blank README skips both its heading and its Markdown block.
                    doc?.readme?.takeIf { it.isNotBlank() }?.let { readme ->
                        Text(
                            "README",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        Spacer(Modifier.height(10.dp))
                        // Coil3ImageTransformerImpl lets the Markdown renderer load images
                        // referenced in the text.
                        Markdown(readme, imageTransformer = Coil3ImageTransformerImpl)
                    }
                    // The 28 dp gap sits inside this block, so no empty space is added when there
                    // is no changelog.
                    doc?.changelog?.takeIf { it.isNotBlank() }?.let { changelog ->
                        Spacer(Modifier.height(28.dp))
                        Text(
                            "CHANGELOG",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        Spacer(Modifier.height(10.dp))
                        Markdown(changelog, imageTransformer = Coil3ImageTransformerImpl)
                    }
                }
            }

            Row {
                // The view model runs the install and calls the lambda to close the sheet by
                // clearing open.
                Button(
                    onClick = { viewModel.installSelectedCommand { open.value = false } },
                    modifier = Modifier
                        .padding(vertical = 15.dp)
                        .height(52.dp)
                        .fillMaxWidth(),
                    enabled = !viewModel.installInProgress.value,
                    shape = RoundedCornerShape(20)
                ) {
                    Column {
                        // The spinner replaces the label for the same duration that the button is
                        // disabled.
                        if (viewModel.installInProgress.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.Black.copy(alpha = 0.4F),
                                strokeWidth = 3.dp
                            )
                        } else {
                            // The label reads UPDATE only for an installed command that has a
                            // newer version, and INSTALL in every other case.
                            Text(
                                if (updateAvailable) "UPDATE" else "INSTALL",
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

package com.sollevan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.presentation.elements.AppBottomBar
import com.sollevan.autopieapp.presentation.elements.AutoPiePrimaryButton
import com.sollevan.autopieapp.presentation.elements.OutlinedButtonMedium
import com.sollevan.autopieapp.presentation.screens.AddShareCommandBottomSheet
import com.sollevan.autopieapp.presentation.screens.CloudCommandDetails
import com.sollevan.autopieapp.presentation.screens.CloudPackageDetails
import com.sollevan.autopieapp.presentation.screens.CommandDetailsSheet
import com.sollevan.autopieapp.presentation.screens.CommandExtrasBottomSheet
import com.sollevan.autopieapp.presentation.screens.CommandHistorySheet
import com.sollevan.autopieapp.presentation.screens.EditCommandBottomSheet
import com.sollevan.autopieapp.presentation.screens.HomeScreen
import com.sollevan.autopieapp.presentation.screens.InstallNewPackage
import com.sollevan.autopieapp.presentation.screens.InstalledScreen
import com.sollevan.autopieapp.presentation.screens.SettingsScreen
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.presentation.viewModels.installCloudCommandsForKeywords
import com.sollevan.ui.theme.AutoPieTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

// Keywords offered on first start; installCloudCommandsForKeywords installs their packages and
// the catalog commands that match them.
private val INIT_PACKAGE_KEYWORDS = listOf("ffmpeg", "yt-dlp", "imagemagick", "openssh", "rsync")

// Tab 3 is the package list that Home's "Install New" opens; the bottom bar highlights no tab for it.
private const val INSTALL_NEW_PACKAGE_TAB = 3

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AutoPieTheme {
                MainScreen()
            }
        }
    }
}

/**
 * Bottom bar with Home (0), the command catalog (1) and Settings (2), the sheets that
 * rememberAutoPieStates opens on MainViewModel's events, and its notifications as snackbars.
 */
@Composable
private fun MainScreen() {
    val states = rememberAutoPieStates()
    val mainViewModel = remember { KoinJavaComponent.get<MainViewModel>(MainViewModel::class.java) }
    val selectedItem = rememberSaveable { mutableIntStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Each notification or error gets its own snackbar; SnackbarHostState shows them one at a time.
    LaunchedEffect(mainViewModel) {
        launch {
            mainViewModel.notifications.collect { notification ->
                launch { snackbarHostState.showSnackbar(notification.message) }
            }
        }
        mainViewModel.errors.collect { error ->
            launch { snackbarHostState.showSnackbar(error.message) }
        }
    }

    // First start: offer the keyword prompt until it has been answered once.
    LaunchedEffect(mainViewModel) {
        val handled = mainViewModel.appPreferences
            .getBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, false).first()
        if (!handled) states.initPackageCommandsSheetOpen.value = true
    }

    Scaffold(
        bottomBar = { AppBottomBar(selectedItem) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            // New commands are created from Home.
            if (selectedItem.intValue == 0) {
                FloatingActionButton(onClick = { states.addShareBottomSheetStateOpen.value = true }) {
                    Icon(imageVector = Icons.Rounded.Add, contentDescription = "New command")
                }
            }
        }
    ) { innerPadding ->
        when (selectedItem.intValue) {
            0 -> HomeScreen(innerPadding, onInstallClick = { selectedItem.intValue = INSTALL_NEW_PACKAGE_TAB })
            1 -> InstalledScreen(innerPadding)
            2 -> SettingsScreen(innerPadding)
            INSTALL_NEW_PACKAGE_TAB -> InstallNewPackage(innerPadding)
        }
    }

    if (states.addShareBottomSheetStateOpen.value) {
        AddShareCommandBottomSheet(states.addShareBottomSheetState, states.addShareBottomSheetStateOpen)
    }
    if (states.runCommandBottomSheetOpen.value) {
        CommandExtrasBottomSheet(sheetState = states.runCommandBottomSheetState, isShow = states.runCommandBottomSheetOpen)
    }
    if (states.cloudCommandDetailsBottomSheetOpen.value) {
        CloudCommandDetails(state = states.cloudCommandDetailsBottomSheetState, open = states.cloudCommandDetailsBottomSheetOpen)
    }
    if (states.cloudPackageDetailsBottomSheetOpen.value) {
        CloudPackageDetails(state = states.cloudPackageDetailsBottomSheetState, open = states.cloudPackageDetailsBottomSheetOpen)
    }
    if (states.editCommandBottomSheetOpen.value) {
        EditCommandBottomSheet(state = states.editCommandBottomSheetState, open = states.editCommandBottomSheetOpen)
    }
    if (states.commandDetailsBottomSheetOpen.value) {
        CommandDetailsSheet(state = states.commandDetailsBottomSheetState, open = states.commandDetailsBottomSheetOpen)
    }
    if (states.commandHistoryBottomSheetOpen.value) {
        CommandHistorySheet(state = states.commandHistoryBottomSheetState, open = states.commandHistoryBottomSheetOpen)
    }
    if (states.initPackageCommandsSheetOpen.value) {
        InitPackageCommandsSheet(states.initPackageCommandsSheetState, states.initPackageCommandsSheetOpen, mainViewModel)
    }
}

/**
 * First-run prompt: the chosen keywords go to installCloudCommandsForKeywords; "NOT NOW" answers
 * with none, which also marks the prompt handled. A swipe closes it without an answer.
 */
@Composable
private fun InitPackageCommandsSheet(
    state: SheetState,
    open: MutableState<Boolean>,
    mainViewModel: MainViewModel
) {
    val scope = rememberCoroutineScope()
    val selected = remember { mutableStateListOf<String>() }

    val answer: (List<String>) -> Unit = { keywords ->
        // Runs in the view model's scope, so closing the sheet does not cancel the install.
        mainViewModel.viewModelScope.launch(mainViewModel.dispatchers.io) {
            mainViewModel.installCloudCommandsForKeywords(keywords)
        }
        scope.launch {
            state.hide()
            open.value = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = { open.value = false },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(text = "Install tools and commands", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "Pick the tools you use. Their packages and the matching commands from the catalog are installed.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                fontSize = 15.sp
            )
            Spacer(Modifier.height(6.dp))
            INIT_PACKAGE_KEYWORDS.forEach { keyword ->
                val checked = keyword in selected
                val toggle = { if (checked) selected.remove(keyword) else selected.add(keyword) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { toggle() },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = checked, onCheckedChange = { toggle() })
                    Text(text = keyword, fontSize = 17.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            AutoPiePrimaryButton("INSTALL", onClick = { answer(selected.toList()) }, enabled = selected.isNotEmpty())
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                OutlinedButtonMedium(text = "NOT NOW", onClick = { answer(emptyList()) })
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/*
 * Builds the settings list and its restore dialog around a MainViewModel resolved from Koin. The
 * theme, dynamic colour and tag switches read AppPreferences flows into local switch states,
 * seeded by synchronous reads. A toggle flips its local state at once and writes the preference in
 * a coroutine. Config location, file logging, the MCP server and package restore go straight to
 * MainViewModel, whose restore plan, error and loading states drive RestorePackagesDialog. Fix
 * dependencies shows a toast and then runs AutoPieCoreService.installOtherPackages on the IO
 * dispatcher.
 */
package com.sollevan.autopieapp.presentation.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigLocation
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import com.sollevan.autopieapp.presentation.elements.GenericFormSwitch
import com.sollevan.autopieapp.presentation.elements.SettingsHeader
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.presentation.viewModels.stopMcpServerAndNotify
import com.sollevan.ui.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Settings (tab 2): header, theme, tags, config location, file logging, the MCP server while it
 * runs, and package maintenance (restore command packages, fix dependencies).
 */
@Composable
fun SettingsScreen(paddingValues: PaddingValues) {
    // Resolved lazily through KoinJavaComponent.inject, unlike the koinViewModel lookup the other
    // screens use.
    val mainViewModel: MainViewModel by KoinJavaComponent.inject(MainViewModel::class.java)
    val preferences = mainViewModel.appPreferences
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isSystemDark = isSystemInDarkTheme()

    // Each flow is remembered per preferences object, so collectAsState keeps one subscription
    // across recompositions. The synchronous read as the initial value makes the first frame
    // already show the stored setting.
    val storedTheme by remember(preferences) { preferences.getString(AppPreferences.CURRENT_THEME) }
        .collectAsState(initial = remember(preferences) { preferences.getStringSync(AppPreferences.CURRENT_THEME) })
    val dynamicColor by remember(preferences) { preferences.getBool(AppPreferences.DYNAMIC_COLOR_ENABLED, false) }
        .collectAsState(initial = remember(preferences) { preferences.getBoolSync(AppPreferences.DYNAMIC_COLOR_ENABLED, false) })
    val hideAutomaticTags by remember(preferences) { preferences.getBool(AppPreferences.HIDE_AUTOMATIC_TAGS, false) }
        .collectAsState(initial = remember(preferences) { preferences.getBoolSync(AppPreferences.HIDE_AUTOMATIC_TAGS, false) })

    // Derived on every recomposition from the stored string; the states below are keyed on it.
    val themeMode = ThemeMode.fromPreference(storedTheme)
    // The switches show the stored values; each change is written to the preferences, whose
    // flows then update these states.
    val useSystemTheme = remember(themeMode) { mutableStateOf(themeMode == ThemeMode.SYSTEM) }
    // Also keyed on isSystemDark, so in SYSTEM mode the switch follows the device. For example,
    // SYSTEM with a dark device gives true, and the switch turns off when the device goes light.
    val darkTheme = remember(themeMode, isSystemDark) {
        mutableStateOf(
            when (themeMode) {
                ThemeMode.SYSTEM -> isSystemDark
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
            }
        )
    }
    // The local copies let a switch move at once on tap. When the stored value changes, the new
    // key replaces the copy with the stored value.
    val dynamicColorState = remember(dynamicColor) { mutableStateOf(dynamicColor) }
    val hideAutomaticTagsState = remember(hideAutomaticTags) { mutableStateOf(hideAutomaticTags) }

    val switchModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { SettingsHeader() }

            item { SettingsSectionTitle("Appearance") }
            item {
                // The local state is set before the write is launched, so the switch does not wait
                // for the preference flow to come back.
                GenericFormSwitch("Use system theme", useSystemTheme, switchModifier) {
                    useSystemTheme.value = it
                    scope.launch { setThemeFromSystemToggle(it, isSystemDark, preferences) }
                }
            }
            item {
                GenericFormSwitch("Dark theme", darkTheme, switchModifier) {
                    darkTheme.value = it
                    scope.launch { setThemeFromDarkToggle(it, preferences) }
                }
            }
            item {
                GenericFormSwitch("Dynamic colour", dynamicColorState, switchModifier) {
                    dynamicColorState.value = it
                    scope.launch { setDynamicColorEnabled(it, preferences) }
                }
            }
            item {
                GenericFormSwitch("Hide automatic tags", hideAutomaticTagsState, switchModifier) {
                    hideAutomaticTagsState.value = it
                    scope.launch { setHideAutomaticTags(it, preferences) }
                }
            }

            item { SettingsSectionTitle("Config") }
            item {
                Column {
                    Text("Config location", fontSize = 16.4.sp, fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // One chip per AutoPieConfigLocation entry. The label when has no else
                        // branch, so a new entry will not compile until it is given a label here.
                        AutoPieConfigLocation.entries.forEach { location ->
                            FilterChip(
                                selected = mainViewModel.autoPieConfigLocation.value == location,
                                onClick = { mainViewModel.setAutoPieConfigLocation(location) },
                                label = {
                                    Text(
                                        when (location) {
                                            AutoPieConfigLocation.INTERNAL -> "App storage"
                                            AutoPieConfigLocation.SHARED -> "Documents"
                                        }
                                    )
                                }
                            )
                        }
                    }
                    // The path line is left out when the view model's path is blank.
                    SettingsHint(mainViewModel.autoPieConfigPath)
                }
            }
            item {
                Column {
                    // Bound directly to the view model's state, so it has no local copy like the
                    // theme switches; the change is applied by setFileLoggingEnabled.
                    GenericFormSwitch("File logging", mainViewModel.fileLoggingEnabled, switchModifier) {
                        mainViewModel.setFileLoggingEnabled(it)
                    }
                    SettingsHint(mainViewModel.fileLoggerPath)
                }
            }
            // The stop button exists only while mcpServerActive is true at composition time.
            if (mainViewModel.mcpServerActive) {
                item {
                    Button(onClick = { mainViewModel.stopMcpServerAndNotify() }, shape = RoundedCornerShape(15.dp)) {
                        Text("Stop MCP server")
                    }
                }
            }

            item { SettingsSectionTitle("Packages") }
            item {
                // The same CheckRestoredPackagesAction is used by the dialog's re-check button, so
                // both start one shared check whose states feed RestorePackagesDialog.
                ListItem(
                    headlineContent = restoreCommandPackagesLabel,
                    supportingContent = {
                        Text("Update the catalog commands of your config and find the packages they miss")
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
                    modifier = Modifier.clickable(onClick = CheckRestoredPackagesAction(mainViewModel))
                )
            }
            item {
                // The toast is shown on the main thread before the work moves to Dispatchers.IO.
                // Nothing from installOtherPackages is reported back to this screen.
                Button(
                    onClick = {
                        Toast.makeText(context, "Installing the app's helper packages", Toast.LENGTH_SHORT).show()
                        scope.launch(Dispatchers.IO) { AutoPieCoreService.installOtherPackages() }
                    },
                    shape = RoundedCornerShape(15.dp),
                    content = fixDependenciesLabel
                )
            }
        }
    }

    // Composed after the list on every pass; it draws nothing until the view model has a plan, an
    // error or a running check.
    RestorePackagesDialog(mainViewModel)
}

/**
 * Shows the restore check while it runs, its error, or its plan, with install / re-check / close.
 */
@Composable
private fun RestorePackagesDialog(mainViewModel: MainViewModel) {
    val plan = mainViewModel.restorePackagesPlan.value
    val error = mainViewModel.restorePackagesError.value
    val loading = mainViewModel.restorePackagesLoading.value
    // With no plan, no error and no check running, there is nothing to show, so no dialog is
    // composed.
    if (plan == null && error == null && !loading) return

    AlertDialog(
        onDismissRequest = DismissRestorePackagesAction(mainViewModel),
        title = restoreCommandPackagesLabel,
        text = {
            when {
                // The loading branch comes first, so a re-check hides the old error or plan behind
                // the spinner, and an error outranks a plan.
                loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

                error != null -> Text(error)
                plan != null -> {
                    val lines = mutableListOf<String>()
                    // For example, a plan with 5 catalog ids, 3 replaced commands and missingPkg
                    // ["p1"] shows "Catalog commands: 5, updated: 3" and then "Missing packages:
                    // p1".
                    lines += "Catalog commands: ${plan.catalogRecipeIds.size}, updated: ${plan.replacedCommandsCount}"
                    if (plan.failedRecipeIds.isNotEmpty()) {
                        lines += "Not found in the catalog: ${plan.failedRecipeIds.joinToString(", ")}"
                    }
                    // When only one kind of package is missing, listOfNotNull drops the other
                    // line, so no empty heading is shown.
                    lines += if (plan.missingPkg.isEmpty() && plan.missingPip.isEmpty()) {
                        "No packages are missing."
                    } else {
                        listOfNotNull(
                            plan.missingPkg.takeIf { it.isNotEmpty() }?.let { "Missing packages: ${it.joinToString(", ")}" },
                            plan.missingPip.takeIf { it.isNotEmpty() }?.let { "Missing Python packages: ${it.joinToString(", ")}" },
                        ).joinToString("\n")
                    }
                    Text(lines.joinToString("\n"))
                }
            }
        },
        confirmButton = {
            if (plan != null && !loading && (plan.missingPkg.isNotEmpty() || plan.missingPip.isNotEmpty())) {
                // Offered only for a finished plan that lists missing system or Python packages; a
                // plan with nothing missing has no confirm button.
                TextButton(onClick = InstallRestoredPackagesAction(mainViewModel), content = installMissingPackagesLabel)
            }
        },
        // Each button is its own item of the dialog's button row, which wraps them to new lines.
        dismissButton = {
            if (!loading) {
                // Re-check is hidden while a check runs, but Close stays available then.
                TextButton(onClick = CheckRestoredPackagesAction(mainViewModel), content = checkRetryPackagesLabel)
            }
            TextButton(onClick = DismissRestorePackagesAction(mainViewModel), content = settingsCloseLabel)
        }
    )
}

/**
 * Section heading in the primary colour; the top padding adds space above it on top of the list's
 * 10 dp item spacing.
 */
@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 10.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun SettingsHint(text: String) {
    // A blank hint draws nothing, so an unset path leaves no empty line in its column.
    if (text.isNotBlank()) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

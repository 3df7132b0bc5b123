/*
 * Shows the options of one pending command before it runs, reading the command, its share inputs
 * and a process id from ShareReceiverViewModel.currentExtrasDetails. CommandExtrasBottomSheet
 * builds state keyed on those details: the input text, the file list, the recorded extra inputs
 * and a loading flag. ExtraInput draws one control per visible extra. Each control writes its
 * value into the shared commandExtraInputs list on first composition and on every change, so that
 * list is what RUN passes to runCommandAndClose along with the text and files. The same content is
 * hosted in a ModalBottomSheet or, when there is no sheet state, in a Dialog.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.ExtraFlags
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.hasFlag
import com.sollevan.autopieapp.data.resolveMultiSelectableDefaults
import com.sollevan.autopieapp.presentation.elements.AutoPiePrimaryButton
import com.sollevan.autopieapp.presentation.elements.FlagSelector
import com.sollevan.autopieapp.presentation.elements.FolderPicker
import com.sollevan.autopieapp.presentation.elements.GenericFormSwitch
import com.sollevan.autopieapp.presentation.elements.GenericTextAndSelectorFormField
import com.sollevan.autopieapp.presentation.elements.GenericTextFormField
import com.sollevan.autopieapp.presentation.elements.OutlinedButtonMedium
import com.sollevan.autopieapp.presentation.elements.PasswordFormField
import com.sollevan.autopieapp.presentation.elements.SingleFilePicker
import com.sollevan.autopieapp.presentation.elements.toSliderValue
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.ui.theme.PastelRed
import com.sollevan.utils.getActivity
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import kotlin.random.Random

/**
 * Options sheet for the command in ShareReceiverViewModel.currentExtrasDetails: one input per
 * user-facing extra, the input text and files, RUN and CANCEL. Defaults and options may come from
 * the shell of the command's process (multi-stage steps). With a null sheetState it shows as a
 * dialog. callerPlatform "DIRECT_ICON" / "EXTERNAL_APP" finishes the activity on cancel.
 */
@Composable
fun CommandExtrasBottomSheet(
    sheetState: SheetState?,
    isShow: MutableState<Boolean>,
    parentSheetState: SheetState? = null,
    isShareSheet: Boolean = false,
    callerPlatform: String? = null,
) {
    val viewModel = koinViewModel<ShareReceiverViewModel>()
    // Nothing is drawn while no details are pending; details.second is the command and
    // details.third the share inputs.
    val details = viewModel.currentExtrasDetails.value ?: return
    // A multi-step command shows (and runs) its first step, which carries the remaining steps.
    val command = remember(details) { viewModel.prepareCommand(details.second)?.firstStepOrSelf() ?: details.second }
    val shareInputs = details.third
    val context = LocalContext.current
    val activity = context.getActivity()

    // Everything below is keyed on the details, so the next step of a chain starts from fresh state.
    val processId = remember(details) { shareInputs.processId ?: Random.nextInt(100000, 999999) }
    // Starts empty; each ExtraInput adds its entry from a LaunchedEffect on first composition, so
    // the list is only complete once every visible extra has composed.
    val commandExtraInputs = remember(details) { mutableStateOf(listOf<CommandExtraInput>()) }
    val freeTextInput = remember(details) { mutableStateOf(shareInputs.inputText ?: "") }
    // Files are edited as one comma-separated string.
    val filesText = remember(details) { mutableStateOf(shareInputs.inputFiles.orEmpty().joinToString(",")) }
    val inputFiles = remember(filesText) {
        // Splits the file string on commas, trims each part and drops empty parts, so " a.txt,
        // ,b.txt" gives [a.txt, b.txt]. Keyed on filesText, which is itself keyed on details, so a
        // new step gets a new derived list.
        derivedStateOf { filesText.value.split(",").map { it.trim() }.filter { it.isNotEmpty() } }
    }
    // Passed to runCommandAndClose; while it is true, the RUN button is replaced by a spinner, so
    // RUN cannot be pressed again.
    val isDetailLoading = remember(details) { mutableStateOf(false) }
    // Extras flagged INTERNAL_CONFIG get no control, and a null extras list gives no controls.
    val visibleExtras = command.extras.orEmpty().filter { !hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG) }
    // Only the share sheet and the shortcut activity exist for this sheet, so only they are finished
    // after a run; in the main app (and the browser) the sheet closes after a pause instead.
    val activeSheetState = if (isShareSheet || callerPlatform == "DIRECT_ICON") sheetState else null

    // Abandoning also clears currentExtrasDetails (and stops the shell of a chain step).
    val onCancel: () -> Unit = {
        abandonInvocation(viewModel, callerPlatform, activity)
        isShow.value = false
    }
    val onRun: () -> Unit = {
        // viewModelScope: a quick run's completion closes this sheet, which must not cancel the delayed finish.
        viewModel.viewModelScope.launch {
            // visibleButtons is read when RUN is pressed, so it reflects whether the realtime
            // extras process for this processId is open at that moment.
            runCommandAndClose(
                viewModel = viewModel,
                command = command,
                overrideFreeText = null,
                freeTextInput = freeTextInput,
                overrideFiles = null,
                inputFiles = inputFiles,
                commandExtraInputs = commandExtraInputs,
                processId = processId,
                visibleButtons = viewModel.isOpenRealtimeExtrasProcess(processId),
                callerPlatform = callerPlatform,
                activeSheetState = activeSheetState,
                activity = activity,
                isShow = isShow,
                isDetailLoading = isDetailLoading
            )
        }
    }

    // Shared body of the sheet and the dialog: a scrolling form above a fixed button row, capped
    // at 85 percent of the available height.
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .padding(horizontal = 15.dp)
        ) {
            // weight(1f) gives the scrolling part only the height left after the button row, so
            // CANCEL and RUN stay visible however many extras there are.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = command.name,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp
                )
                if (command.description.isNotBlank()) {
                    Text(
                        text = command.description,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                        fontSize = 15.sp
                    )
                }
                GenericTextFormField(
                    state = freeTextInput,
                    title = "Input",
                    placeholder = "Text or URL",
                    singleLine = false
                )
                // This field edits the same comma string that inputFiles splits.
                GenericTextAndSelectorFormField(
                    state = filesText,
                    title = "Files",
                    placeholder = "Paths, separated by ,"
                )
                // Keying on details as well as the extra's id and name discards the remembered
                // control state when the next step or another command arrives, even if an extra
                // with the same id appears again.
                visibleExtras.forEach { extra ->
                    key(details, extra.id, extra.name) {
                        ExtraInput(extra, viewModel, processId, commandExtraInputs)
                    }
                }
                Spacer(Modifier.height(5.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButtonMedium(text = "CANCEL", onClick = onCancel)
                if (isDetailLoading.value) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                    }
                } else {
                    AutoPiePrimaryButton(text = "RUN", onClick = onRun, modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // A null sheetState selects the Dialog. Both dismissals go through onCancel, so swiping the
    // sheet away or tapping outside the dialog abandons the invocation just like CANCEL.
    if (sheetState != null) {
        ModalBottomSheet(
            onDismissRequest = onCancel,
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            content = { content() }
        )
    } else {
        Dialog(onDismissRequest = onCancel) {
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Box(Modifier.padding(vertical = 15.dp)) { content() }
            }
        }
    }
}

/** One input for one extra, by its type; every change is recorded in commandExtraInputs. */
@Composable
private fun ExtraInput(
    extra: CommandExtra,
    viewModel: ShareReceiverViewModel,
    processId: Int,
    commandExtraInputs: MutableState<List<CommandExtraInput>>,
) {
    // A blank environment variable name counts as none.
    val shellEnv = extra.shellEnvironmentVariable?.takeIf { it.isNotBlank() }
    // The options are joined one per line and parsed by toSelectableOptions into a map whose
    // values are the shown labels; a null result becomes an empty map. The map is recomputed only
    // when the extra changes.
    val configuredOptions = remember(extra) {
        toSelectableOptions(extra.selectableOptions.joinToString("\n")).orEmpty()
    }
    // Type matching ignores case; any type not listed below falls into the text branch.
    when (extra.type.lowercase()) {
        "flag" -> {
            // The flag is recorded once on first composition and again on each toggle, so the run
            // sees it even if the user never touches it.
            val isChecked = remember { mutableStateOf(extra.defaultBoolean) }
            LaunchedEffect(Unit) { addFlagInput(extra, isChecked, commandExtraInputs) }
            FlagSelector(extra = extra, checked = isChecked.value, onCheckedChange = {
                isChecked.value = it
                addFlagInput(extra, isChecked, commandExtraInputs)
            })
        }

        "boolean" -> {
            val selected = remember {
                // Holds the boolean as the string "true" or "false"; a default that
                // toShellBooleanOrNull can read wins over defaultBoolean.
                mutableStateOf(toShellBooleanOrNull(extra.default) ?: extra.defaultBoolean.toString())
            }
            LaunchedEffect(Unit) {
                // The shell default is loaded before the value is recorded, so the first entry
                // already holds the loaded value rather than the configured one.
                loadBooleanDefault(shellEnv, extra, viewModel, processId, selected)
                addBooleanInput(extra, selected, commandExtraInputs)
            }
            // Rebuilt whenever the string changes, so a default loaded from the shell moves the
            // switch; the switch callback writes back through selected.
            val switchState = remember(selected.value) { mutableStateOf(selected.value == "true") }
            Column {
                GenericFormSwitch(
                    text = extra.name,
                    switchState = switchState,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    selected.value = it.toString()
                    addBooleanInput(extra, selected, commandExtraInputs)
                }
                ExtraDescription(extra)
            }
        }

        "slider" -> {
            // Integer display needs a whole min and max and, with steps, a whole interval. steps
            // splits the range into steps + 1 intervals, so min 0, max 10, steps 4 gives 2
            // (integer), while steps 3 gives 2.5 (decimal). With steps 0 the slider is continuous
            // and only the bounds are checked.
            val isIntegerSlider = extra.min % 1f == 0f && extra.max % 1f == 0f &&
                (extra.steps == 0 || ((extra.max - extra.min) / (extra.steps + 1)) % 1f == 0f)
            // When max is smaller than min, the upper bound is raised to min, so min 5 and max 2
            // give the range 5..5 instead of an invalid range.
            val range = extra.min..maxOf(extra.min, extra.max)
            val sliderConfiguration = remember { mutableStateOf(extra.default) }
            // Remembered without a key, so later changes to extra do not reset it. A non-numeric
            // default starts at min, and any start value is clamped into range.
            val sliderState = remember {
                SliderState(
                    value = (extra.default.toFloatOrNull() ?: extra.min).coerceIn(range),
                    steps = extra.steps,
                    valueRange = range
                )
            }
            // Assigned on every composition; the value is recorded only when a drag ends, not on
            // every move.
            sliderState.onValueChangeFinished = {
                addSliderInput(extra, sliderState, isIntegerSlider, commandExtraInputs)
            }
            LaunchedEffect(Unit) {
                loadSliderDefault(shellEnv, extra, viewModel, processId, sliderConfiguration)
                // A loaded default replaces the slider value only when it parses as a number, and
                // it is clamped into range; otherwise the configured start stays.
                sliderConfiguration.value.toFloatOrNull()?.let { sliderState.value = it.coerceIn(range) }
                addSliderInput(extra, sliderState, isIntegerSlider, commandExtraInputs)
            }
            Column {
                Text(
                    text = "${extra.name}: ${toSliderValue(sliderState.value, isIntegerSlider)}",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                ExtraDescription(extra)
                Slider(state = sliderState)
            }
        }

        "select", "button", "buttons" -> {
            // "button" and "buttons" show the options as chips and "select" shows them as a
            // dropdown; both record one chosen label.
            val isButton = extra.type.lowercase() != "select"
            val options = remember { mutableStateOf(configuredOptions) }
            val dropdownOpen = remember { mutableStateOf(false) }
            val fetchFailed = remember { mutableStateOf(false) }
            val selectedOption = remember {
                // The default is first looked up as a key of the options map and shown as its
                // label. Otherwise the default is used as is, and an empty default falls back to
                // the first label, or to an empty string when there are no options.
                mutableStateOf(configuredOptions[extra.default] ?: extra.default.ifEmpty {
                    configuredOptions.values.firstOrNull().orEmpty()
                })
            }
            // Options and the selection may be loaded from the shell first, so the recorded entry
            // uses whatever loadSelectableOptions left in selectedOption.
            LaunchedEffect(Unit) {
                loadSelectableOptions(
                    extra, shellEnv, viewModel, processId, configuredOptions,
                    dropdownOpen, selectedOption, isButton, fetchFailed, options
                )
                addSelectedOptionInput(extra, selectedOption, commandExtraInputs)
            }
            Column {
                ExtraTitle(extra)
                ExtraDescription(extra)
                Spacer(Modifier.height(8.dp))
                if (isButton) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        options.value.values.forEach { option ->
                            FilterChip(
                                selected = selectedOption.value == option,
                                onClick = {
                                    selectedOption.value = option
                                    addSelectedOptionInput(extra, selectedOption, commandExtraInputs)
                                },
                                label = { Text(option) }
                            )
                        }
                    }
                } else {
                    Box {
                        OutlinedButton(
                            onClick = { dropdownOpen.value = !fetchFailed.value },
                            shape = RoundedCornerShape(15.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // An empty selection shows the "Select" placeholder.
                            Text(selectedOption.value.ifEmpty { "Select" })
                        }
                        DropdownMenu(
                            expanded = dropdownOpen.value,
                            onDismissRequest = { dropdownOpen.value = false }
                        ) {
                            options.value.values.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        selectedOption.value = option
                                        dropdownOpen.value = false
                                        addSelectedOptionInput(extra, selectedOption, commandExtraInputs)
                                    }
                                )
                            }
                        }
                    }
                }
                FetchFailedHint(fetchFailed)
            }
        }

        "multiselect", "multi-select", "multi_select" -> {
            val options = remember { mutableStateOf(configuredOptions) }
            val expanded = remember { mutableStateOf(false) }
            val fetchFailed = remember { mutableStateOf(false) }
            val selectedOptions = remember {
                mutableStateOf(resolveMultiSelectableDefaults(extra.default, configuredOptions))
            }
            LaunchedEffect(Unit) {
                // Same order as the single select: options are fetched from the shell first, then
                // the set of chosen labels is recorded.
                fetchSelectableOptions(
                    extra, shellEnv, viewModel, processId, configuredOptions,
                    expanded, selectedOptions, fetchFailed, options
                )
                addMultiSelectInput(selectedOptions, extra, commandExtraInputs)
            }
            Column {
                ExtraTitle(extra)
                ExtraDescription(extra)
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    options.value.values.forEach { option ->
                        val isSelected = option in selectedOptions.value
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                selectedOptions.value =
                                    if (isSelected) selectedOptions.value - option else selectedOptions.value + option
                                addMultiSelectInput(selectedOptions, extra, commandExtraInputs)
                            },
                            label = { Text(option) }
                        )
                    }
                }
                FetchFailedHint(fetchFailed)
            }
        }

        else -> {
            // text, password, file and folder all edit one text value
            val textValue = remember { mutableStateOf(extra.default) }
            LaunchedEffect(Unit) {
                // The configured default is recorded first, so the extra has an entry even if
                // resolveTextInput takes a while or leaves the value unchanged.
                updateTextInput(textValue, extra, commandExtraInputs, extra.default)
                resolveTextInput(textValue, shellEnv, extra, viewModel, processId, commandExtraInputs)
            }
            // The branches differ only in the field shown. The file and folder pickers record the
            // picked path directly through updateTextInput, while typing goes through
            // textInputUpdater or passwordInputUpdater.
            when (extra.type.lowercase()) {
                "password" -> PasswordFormField(
                    state = textValue,
                    title = extra.name,
                    subtitle = extra.description,
                    onValueChange = passwordInputUpdater(textValue, extra, commandExtraInputs)
                )

                "file" -> GenericTextFormField(
                    state = textValue,
                    title = extra.name,
                    subtitle = extra.description,
                    onValueChange = textInputUpdater(textValue, extra, commandExtraInputs),
                    trailingIcon = {
                        SingleFilePicker { path -> updateTextInput(textValue, extra, commandExtraInputs, path) }
                    }
                )

                "folder" -> GenericTextFormField(
                    state = textValue,
                    title = extra.name,
                    subtitle = extra.description,
                    onValueChange = textInputUpdater(textValue, extra, commandExtraInputs),
                    trailingIcon = {
                        FolderPicker { path -> updateTextInput(textValue, extra, commandExtraInputs, path) }
                    }
                )

                else -> GenericTextFormField(
                    state = textValue,
                    title = extra.name,
                    subtitle = extra.description,
                    onValueChange = textInputUpdater(textValue, extra, commandExtraInputs)
                )
            }
        }
    }
}

@Composable
private fun ExtraTitle(extra: CommandExtra) {
    Text(text = extra.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ExtraDescription(extra: CommandExtra) {
    // A blank description takes no space.
    if (extra.description.isNotBlank()) {
        Text(text = extra.description, fontSize = 14.sp, fontWeight = FontWeight.Normal)
    }
}

@Composable
private fun FetchFailedHint(fetchFailed: MutableState<Boolean>) {
    // Shown whenever fetchFailed is true.
    if (fetchFailed.value) {
        Text(
            text = "Could not load the options from the shell.",
            color = PastelRed,
            fontSize = 13.sp
        )
    }
}

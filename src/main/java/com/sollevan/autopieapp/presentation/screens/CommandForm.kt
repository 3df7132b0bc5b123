/*
 * Holds an editable copy of a command and its extras as Compose state, and draws the fields that
 * edit it. CommandFormState and ExtraFormState copy their base model into mutable states, and the
 * CommandForm and ExtraForm composables bind fields directly to those states. toCommandModel and
 * toCommandExtra copy base again with the edited values, so fields the form never shows pass
 * through unchanged. Nothing is validated here beyond trimming and dropping blank entries.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.presentation.elements.FolderPicker
import com.sollevan.autopieapp.presentation.elements.GenericFormSwitch
import com.sollevan.autopieapp.presentation.elements.GenericTextFormField
import com.sollevan.autopieapp.presentation.elements.PackagesListDialog

/**
 * The types offered as chips. A base extra with any other type keeps it and shows no selected
 * chip; the type changes only when a chip is tapped.
 */
private val EXTRA_TYPES = listOf(
    "text", "password", "file", "folder", "flag", "boolean", "slider", "select", "multiselect"
)

/** Editable form of one command extra; other CommandExtra fields are kept from base. */
internal class ExtraFormState(val base: CommandExtra = CommandExtra()) {
    val name = mutableStateOf(base.name)
    // A blank type starts as "text".
    val type = mutableStateOf(base.type.ifBlank { "text" })
    val default = mutableStateOf(base.default)
    val description = mutableStateOf(base.description)
    // Options are edited as one comma-separated string and split back when saved.
    val options = mutableStateOf(base.selectableOptions.joinToString(","))
    val required = mutableStateOf(base.required)

    // A blank id is filled from the trimmed name, so new extras take their name as id, while
    // existing ids survive a rename. Options are split and trimmed, so "a, b,,c" gives [a, b, c].
    fun toCommandExtra(): CommandExtra = base.copy(
        id = base.id.ifBlank { name.value.trim() },
        name = name.value.trim(),
        type = type.value,
        default = default.value,
        description = description.value,
        selectableOptions = options.value.split(",").map { it.trim() }.filter { it.isNotEmpty() },
        required = required.value,
    )
}

/**
 * Editable form of a command, shared by the create screen and the edit sheet. Fields that the
 * form does not show are kept from base.
 */
internal class CommandFormState(val base: CommandModel = CommandModel(type = CommandType.SHARE)) {
    val name = mutableStateOf(base.name)
    val description = mutableStateOf(base.description)
    val exec = mutableStateOf(base.exec)
    val command = mutableStateOf(base.command)
    val path = mutableStateOf(base.path)
    /**
     * A null type in base becomes SHARE.
     */
    val type = mutableStateOf(base.type ?: CommandType.SHARE)
    /**
     * A null multiStage in base counts as false.
     */
    val multiStage = mutableStateOf(base.multiStage == true)
    /**
     * A snapshot list, so adding or removing an extra recomposes the form.
     */
    val extras = mutableStateListOf<ExtraFormState>().apply {
        addAll(base.extras.orEmpty().map { ExtraFormState(it) })
    }

    fun addExtra() {
        extras.add(ExtraFormState())
    }

    /**
     * Name, exec and path are trimmed, while the command text is kept as typed. Extras whose
     * trimmed name is blank are dropped, so an untouched new extra is not saved. The id defaults
     * to the base id, so an edit keeps it.
     */
    fun toCommandModel(id: String = base.id): CommandModel = base.copy(
        id = id,
        name = name.value.trim(),
        description = description.value,
        exec = exec.value.trim(),
        command = command.value,
        path = path.value.trim(),
        type = type.value,
        multiStage = multiStage.value,
        extras = extras.map { it.toCommandExtra() }.filter { it.name.isNotBlank() },
    )
}

/** The fields of CommandFormState; the package icon picks exec from the installed packages. */
@Composable
internal fun CommandForm(form: CommandFormState, showExtras: Boolean = true) {
    // Controls the installed-packages dialog opened from the executable field.
    val showPackages = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
        GenericTextFormField(state = form.name, title = "Name", placeholder = "My command")
        GenericTextFormField(
            state = form.description,
            title = "Description",
            placeholder = "What it does",
            singleLine = false
        )
        Column {
            Text(text = "Type", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // SHARE and MANUAL are always offered. The current type is appended and duplicates
            // removed, so a command of another type still shows its own chip.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                (listOf(CommandType.SHARE, CommandType.MANUAL) + form.type.value).distinct().forEach { type ->
                    FilterChip(
                        selected = form.type.value == type,
                        onClick = { form.type.value = type },
                        label = { Text(type.name) }
                    )
                }
            }
        }
        GenericTextFormField(
            state = form.exec,
            title = "Executable",
            subtitle = "A program in the shell, an installed package or an absolute path. Optional.",
            placeholder = "bash",
            trailingIcon = {
                IconButton(onClick = { showPackages.value = true }) {
                    Icon(imageVector = Icons.Rounded.Inventory2, contentDescription = "Installed packages")
                }
            }
        )
        GenericTextFormField(
            state = form.command,
            title = "Command",
            subtitle = "Runs with INPUT_TEXT, INPUT_URL, INPUT_FILE, INPUT_FILES and the extras in its environment.",
            placeholder = "echo \"\$INPUT_TEXT\"",
            singleLine = false,
            minLines = 3
        )
        GenericTextFormField(
            state = form.path,
            title = "Working directory",
            placeholder = "Optional",
            trailingIcon = {
                FolderPicker { form.path.value = it }
            }
        )
        GenericFormSwitch(
            text = "Multi-stage (steps share one shell)",
            switchState = form.multiStage,
            modifier = Modifier.fillMaxWidth()
        ) { form.multiStage.value = it }
        // Hidden extras are still kept in form.extras and saved by toCommandModel.
        if (showExtras) {
            // The removal lambda captures the index from this composition; the list recomposes
            // after each removal, so the next tap uses fresh indices.
            form.extras.forEachIndexed { index, extra ->
                ExtraForm(extra) { form.extras.removeAt(index) }
            }
        }
    }
    PackagesListDialog(
        show = showPackages.value,
        title = "Installed packages",
        value = form.exec,
        onDismissRequest = { showPackages.value = false }
    )
}

@Composable
private fun ExtraForm(extra: ExtraFormState, onRemove: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(15.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "Extra", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = onRemove) {
                Icon(imageVector = Icons.Rounded.Close, contentDescription = "Remove extra")
            }
        }
        GenericTextFormField(
            state = extra.name,
            title = "Variable name",
            placeholder = "QUALITY"
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EXTRA_TYPES.forEach { type ->
                FilterChip(
                    selected = extra.type.value == type,
                    onClick = { extra.type.value = type },
                    label = { Text(type) }
                )
            }
        }
        GenericTextFormField(state = extra.default, title = "Default", placeholder = "Optional, may use \$VARIABLES")
        GenericTextFormField(state = extra.description, title = "Description", placeholder = "Optional")
        // The options field shows only for these two types, but its text stays in state and is
        // still saved after the type changes.
        if (extra.type.value == "select" || extra.type.value == "multiselect") {
            GenericTextFormField(state = extra.options, title = "Options", placeholder = "a,b,c")
        }
        RequiredSwitch(extra.required)
    }
}

@Composable
private fun RequiredSwitch(required: MutableState<Boolean>) {
    GenericFormSwitch(
        text = "Required",
        switchState = required,
        modifier = Modifier.fillMaxWidth()
    ) { required.value = it }
}

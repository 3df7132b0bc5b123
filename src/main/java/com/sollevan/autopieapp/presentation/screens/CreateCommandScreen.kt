/*
 * Shows an empty CommandFormState through CommandForm, with a title row, an error line, an
 * add-extra button and a create button. Create trims and checks the name, then calls
 * CreateCommandViewModel.create in a composition coroutine, using an id from localCommandId.
 * Success clears the error and sets open to false; failure shows the exception message and keeps
 * the form.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.presentation.viewModels.CreateCommandViewModel
import com.sollevan.ui.theme.PastelRed
import com.sollevan.use_case.localCommandId
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

/**
 * New command form (in the add-command sheet): CREATE writes it to commands.json with a local id
 * and closes the sheet; the close icon leaves without creating.
 */
@Composable
fun CreateCommandScreen(open: MutableState<Boolean>) {
    val viewModel = koinViewModel<CreateCommandViewModel>()
    // Remembered without a key, so the entries survive recomposition but start empty each time the
    // screen enters composition.
    val form = remember { CommandFormState() }
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // Guards against a second create while one is running.
    val isSaving = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "New command",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // Leaves without creating; the form is dropped along with the composition.
            IconButton(onClick = { open.value = false }) {
                Icon(imageVector = Icons.Rounded.Close, contentDescription = "Close")
            }
        }
        Spacer(Modifier.height(10.dp))
        CommandForm(form)
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(text = it, color = PastelRed, fontSize = 15.sp)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedButton(
                onClick = { form.addExtra() },
                shape = RoundedCornerShape(15.dp),
                content = createCommandAddExtraLabel
            )
            // The name check runs before the saving guard, so an empty name always shows its
            // error. A second tap during a save is ignored both by the guard and by enabled.
            Button(
                onClick = {
                    val name = form.name.value.trim()
                    if (name.isEmpty()) {
                        error.value = "A command needs a name"
                        return@Button
                    }
                    if (isSaving.value) return@Button
                    isSaving.value = true
                    scope.launch {
                        try {
                            // The id is derived from the trimmed name by localCommandId.
                            viewModel.create(form.toCommandModel(id = localCommandId(name)))
                            error.value = null
                            // The sheet closes only after create returns without throwing.
                            open.value = false
                        } catch (e: Exception) {
                            Timber.e(e)
                            // An exception without a message gets a generic text, and the form
                            // stays open with its entries.
                            error.value = e.message ?: "The command could not be created"
                        } finally {
                            // Reset in finally so that a failed save can be retried.
                            isSaving.value = false
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !isSaving.value,
                shape = RoundedCornerShape(15.dp),
                content = createCommandCreateLabel
            )
        }
    }
}

/*
 * Renders one row of a lazy cloud-command list. It takes the command at the given index and looks
 * up its installed version by command id. On click, it passes both to the view model's selection
 * and then sets the details flag to true.
 */
package com.sollevan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.autopieapp.presentation.screens.CloudCommandCard
import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel

@Composable
fun CloudCommandItemContent(
    scope: LazyItemScope,
    index: Int,
    sorted: List<CloudCommandModel>,
    installed: State<Map<String, String>>,
    viewModel: CloudCommandsViewModel,
    detailsOpen: MutableState<Boolean>,
) {
    val command = sorted[index]
    // Null when the installed map has no entry for this command id.
    val installedVersion = installed.value[command.id]
    CloudCommandCard(
        command = command,
        installedVersion = installedVersion,
        onClick = {
            viewModel.selectCommand(command, installedVersion)
            detailsOpen.value = true
        },
    )
}

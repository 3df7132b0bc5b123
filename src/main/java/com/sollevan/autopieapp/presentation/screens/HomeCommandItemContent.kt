package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.presentation.viewModels.CommandsListScreenViewModel

/** Shows the home command at [index] using the home command preview setting. */
@Composable
fun LazyItemScope.HomeCommandItemContent(
    index: Int,
    items: List<CommandModel>,
    viewModel: CommandsListScreenViewModel,
) {
    // The preview setting is passed by position as CommandCard's second argument, so it must stay
    // there.
    CommandCard(
        card = items[index],
        viewModel.main.homeCommandPreview,
    )
}

package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.sollevan.autopieapp.domain.model.CloudCommandModel

/** Shows the cloud command at [index] together with its installed version, if any. */
@Composable
fun LazyItemScope.CloudCommandsItemContent(
    index: Int,
    items: List<CloudCommandModel>,
    installedCommandVersions: State<Map<String, String>>,
) {
    val item = items[index]
    // Reading the State value here makes this item recompose when the version map changes.
    val versions = installedCommandVersions.value
    // A command whose id is absent from the map gets a null installed version.
    CloudCommandCard(
        command = item,
        installedCommandByVersion = versions[item.id],
    )
}

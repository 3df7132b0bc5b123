package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.sollevan.autopieapp.domain.model.CloudCommandModel

/** Shows the cloud command at [index] on the home screen, without an installed version. */
@Composable
fun LazyItemScope.HomeCloudItemContent(
    index: Int,
    items: List<CloudCommandModel>,
) {
    // The installed version is always null here, unlike the cloud commands list, which looks it up
    // by id.
    CloudCommandCard(
        command = items[index],
        installedCommandByVersion = null,
    )
}

/*
 * Writes the chosen location into the supplied Compose state, then recomputes both displayed paths
 * from the path provider.
 */
package com.sollevan.autopieapp.presentation.viewModels

import androidx.compose.runtime.MutableState
import com.sollevan.autopieapp.data.preferences.AutoPieConfigLocation

internal fun MainViewModel.applyAutoPieConfigLocation(
    state: MutableState<AutoPieConfigLocation>,
    location: AutoPieConfigLocation,
) {
    state.value = location
    // Refresh the file-path displays for the newly selected location.
    autoPieConfigPath = autoPieConfigPathProvider.getTelbeVanDirectory(location).absolutePath
    // Unlike the directory above, the log file lookup takes no location.
    fileLoggerPath = autoPieConfigPathProvider.getLogFile().absolutePath
}

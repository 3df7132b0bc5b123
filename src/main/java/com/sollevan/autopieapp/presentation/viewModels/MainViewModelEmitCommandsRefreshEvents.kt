/*
 * Emits two events in order: a commands-list refresh, then a config-changed notice.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.domain.ViewModelEvent

internal suspend fun MainViewModel.emitCommandsRefreshEvents() {
    emitEvent(ViewModelEvent.RefreshCommandsList)
    emitEvent(ViewModelEvent.CommandsConfigChanged)
}

/*
 * Gives MainViewModel a restored-config check that suspends until checkRestoredPackages returns.
 */
package com.sollevan.autopieapp.presentation.viewModels

/**
 * Only delegates to checkRestoredPackages; nothing else is restored here.
 */
internal suspend fun MainViewModel.checkRestoredCommandsConfig() {
    checkRestoredPackages()
}

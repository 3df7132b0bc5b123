/*
 * Adapts the view model's install of restored packages into a () -> Unit callback that forwards
 * each call.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.presentation.viewModels.MainViewModel

internal class InstallRestoredPackagesAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.installRestoredPackages()
    }
}

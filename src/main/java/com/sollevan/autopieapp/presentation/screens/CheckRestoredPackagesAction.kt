/*
 * Adapts the view model's restored-package check into a () -> Unit callback that forwards each
 * call unchanged.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.presentation.viewModels.MainViewModel

internal class CheckRestoredPackagesAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.checkRestoredPackages()
    }
}

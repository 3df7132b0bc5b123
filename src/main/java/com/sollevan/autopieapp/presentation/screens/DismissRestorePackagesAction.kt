/*
 * Adapts the view model's dismissal of restorable packages into a () -> Unit callback that
 * forwards each call.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.presentation.viewModels.MainViewModel

internal class DismissRestorePackagesAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRestorePackages()
    }
}

package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel

/** Reference to [CloudCommandsViewModel.dismissContributionBanner] bound to a view model. */
internal class CloudCommandsDismissBannerReference(
    private val viewModel: CloudCommandsViewModel,
) : Function0<Unit> {
    /**
     * Holds the view model itself, so every call dismisses the banner on that same instance.
     */
    override fun invoke() {
        viewModel.dismissContributionBanner()
    }
}

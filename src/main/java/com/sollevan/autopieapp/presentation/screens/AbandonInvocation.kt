/*
 * Abandons the view model's current invocation and, for DIRECT_ICON or EXTERNAL_APP callers, also
 * finishes the hosting activity when one is given.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.activity.ComponentActivity

import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

internal fun abandonInvocation(
    viewModel: ShareReceiverViewModel,
    callerPlatform: String?,
    activity: ComponentActivity?
) {
    viewModel.abandonCurrentInvocation()
    if (callerPlatform == "DIRECT_ICON" || callerPlatform == "EXTERNAL_APP") {
        activity?.finish()
    }
}

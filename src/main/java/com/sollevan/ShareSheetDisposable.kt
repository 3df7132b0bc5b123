/*
 * Disposable effect result that tells the share receiver view model to abandon its current
 * invocation when the effect is disposed.
 */
package com.sollevan

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

class ShareSheetDisposable(
    private val activity: ComponentActivity?,
    private val shareReceiverViewModel: ShareReceiverViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Returns early during a configuration change, so the invocation is kept across activity
        // recreation.
        if (activity?.isChangingConfigurations == true) return
        shareReceiverViewModel.abandonCurrentInvocation()
    }
}

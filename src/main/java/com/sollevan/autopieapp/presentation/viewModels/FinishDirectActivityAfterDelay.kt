package com.sollevan.autopieapp.presentation.viewModels

import android.app.Activity

import kotlinx.coroutines.delay

/**
 * Clears the current extras and finishes the activity after a short delay.
 */
internal suspend fun ShareReceiverViewModel.finishDirectActivityAfterDelay(activity: Activity?) {
    // Waits one second before clearing extras; a null activity only clears them.
    delay(1000)
    currentExtrasDetails.value = null
    activity?.finish()
}

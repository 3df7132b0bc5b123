/*
 * Suspends for 900 milliseconds, logs a debug message, then finishes the activity if one is given.
 */
package com.sollevan

import androidx.activity.ComponentActivity
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import timber.log.Timber

suspend fun shareCardCloseEffect(activity: ComponentActivity?) {
    delay(900.milliseconds)
    Timber.d("CLOSING THE AUTOPIE COMMANDS SHEET.")
    // With a null activity, the delay and the log still happen.
    activity?.finish()
}

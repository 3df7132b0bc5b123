/*
 * Fixed errors as singleton Exception objects. message overrides Throwable's, so logs and UI read
 * the same text, and each object's stack trace comes from its first use.
 */
package com.sollevan.autopieapp.domain

/**
 * Errors the use cases throw and MainViewModel.showError shows; message is the user-facing text.
 */
sealed class ViewModelError(override val message: String) : Exception(message) {
    object CommandConfigUnavailable : ViewModelError("Command config is unavailable")
    object CommandNotFound : ViewModelError("Command not found")
    object CommandRepoUnavailable : ViewModelError("Command repository is unavailable")
    object TagNotDeletable : ViewModelError("Only tags you added can be deleted")
    object Unknown : ViewModelError("Something went wrong")
}

/*
 * Publishes a finished repository search into the view model's state and clears its loading flag.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.domain.model.CloudCommandModel

internal fun ShareReceiverViewModel.applyRepositorySearchResults(
    submittedQuery: String,
    installedVersions: Map<String, String>,
    results: List<CloudCommandModel>
) {
    // Stale responses are dropped: if the trimmed live query has changed since submission, nothing
    // is updated.
    if (main.shareReceiverSearchQuery.value.trim() != submittedQuery) return
    repositoryInstalledCommandVersions.value = installedVersions
    repositorySearchResults.value = results
    isRepositorySearchLoading.value = false
}

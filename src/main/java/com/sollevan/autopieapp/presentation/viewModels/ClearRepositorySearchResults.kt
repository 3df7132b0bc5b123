/*
 * Empties the repository search results and stops loading, but only when the trimmed current query
 * still equals the submitted one.
 */
package com.sollevan.autopieapp.presentation.viewModels

import kotlin.collections.emptyList

internal fun ShareReceiverViewModel.clearRepositorySearchResults(submittedQuery: String) {
    if (main.shareReceiverSearchQuery.value.trim() != submittedQuery) return
    repositorySearchResults.value = emptyList()
    isRepositorySearchLoading.value = false
}

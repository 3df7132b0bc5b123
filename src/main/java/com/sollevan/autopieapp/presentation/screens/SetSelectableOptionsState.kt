/*
 * Extension setters for a selectable extra's options state and fetch-failure state, each with a
 * plain-function twin that takes the state as a parameter.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.runtime.MutableState

/** Marks whether the last options fetch for a selectable extra failed. */
fun MutableState<Boolean>.setSelectableFetchFailed(failed: Boolean) {
    value = failed
}

@JvmName("setSelectableFetchFailedOf")
fun setSelectableFetchFailed(state: MutableState<Boolean>, failed: Boolean) {
    state.setSelectableFetchFailed(failed)
}

/** Replaces the options (value to shown label) of a selectable extra. */
fun MutableState<Map<String, String>>.setOptions(options: Map<String, String>) {
    value = options
}

@JvmName("setOptionsOf")
fun setOptions(state: MutableState<Map<String, String>>, options: Map<String, String>) {
    state.setOptions(options)
}

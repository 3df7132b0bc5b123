/*
 * Stores the given Boolean under the HIDE_AUTOMATIC_TAGS preference key, suspending while setBool
 * runs.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.data.preferences.AppPreferences

internal suspend fun setHideAutomaticTags(
    enabled: Boolean,
    preferences: AppPreferences
) {
    preferences.setBool(AppPreferences.HIDE_AUTOMATIC_TAGS, enabled)
}

/*
 * Stores the given Boolean under the DYNAMIC_COLOR_ENABLED preference key, suspending while
 * setBool runs.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.data.preferences.AppPreferences

internal suspend fun setDynamicColorEnabled(
    enabled: Boolean,
    preferences: AppPreferences
) {
    preferences.setBool(AppPreferences.DYNAMIC_COLOR_ENABLED, enabled)
}

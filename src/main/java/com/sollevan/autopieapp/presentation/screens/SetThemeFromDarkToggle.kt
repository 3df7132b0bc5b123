/*
 * Turns a dark-mode switch into a stored theme, writing the chosen ThemeMode's preferenceValue
 * string under CURRENT_THEME.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.ui.theme.ThemeMode

internal suspend fun setThemeFromDarkToggle(
    isDarkEnabled: Boolean,
    preferences: AppPreferences
) {
    // True gives DARK and false gives LIGHT, so this path never stores SYSTEM.
    val mode = if (isDarkEnabled) ThemeMode.DARK else ThemeMode.LIGHT
    preferences.setString(AppPreferences.CURRENT_THEME, mode.preferenceValue)
}

/*
 * Turns the follow-system switch into a stored theme, writing the chosen ThemeMode's
 * preferenceValue under CURRENT_THEME.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.ui.theme.ThemeMode

internal suspend fun setThemeFromSystemToggle(
    useSystemTheme: Boolean,
    isSystemInDarkTheme: Boolean,
    preferences: AppPreferences
) {
    // useSystemTheme is checked first, so (true, true) stores SYSTEM; when it is false, the
    // current system darkness is stored as a fixed DARK or LIGHT.
    val mode = when {
        useSystemTheme -> ThemeMode.SYSTEM
        isSystemInDarkTheme -> ThemeMode.DARK
        else -> ThemeMode.LIGHT
    }
    preferences.setString(AppPreferences.CURRENT_THEME, mode.preferenceValue)
}
